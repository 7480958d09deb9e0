/*
 * Wraps a RenderScript script loaded from a raw resource and exposes its global variables and one
 * kernel to Java. Each setter writes the value into the script slot by index with setVar and then
 * stores it in a field, so the getters return the last value set from Java, not a value read back
 * from the script. The FieldID and KernelID methods refer to the same slot numbers, so script
 * groups can bind to those variables and to the kernel. Launching the kernel first checks that the
 * input allocation holds U32-compatible elements.
 */
package com.valraro.particle.flow.atomus;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_engine2 extends ScriptC {
    private static final String resourceName = "engine2";
    /**
     * Each index names a variable slot in the engine2 script and must match that script's slot
     * order, or a setter would write into a different variable.
     */
    private static final int additionalBufferIndex = 1;
    private static final int dTIndex = 6;
    private static final int heightIndex = 8;
    private static final int modeIndex = 0;
    private static final int positionIndex = 2;
    private static final int scaledPositionIndex = 4;
    private static final int touchesIndex = 5;
    private static final int velocityIndex = 3;
    private static final int widthIndex = 7;
    /**
     * Shared by createKernelID and forEach, so both refer to the same kernel slot.
     */
    private static final int updateParticleKernelIndex = 1;
    private FieldPacker fpAllocation;
    private FieldPacker fpF32;
    private FieldPacker fpI32;
    private Allocation additionalBuffer;
    private Element allocationElement;
    private float dT;
    private Element f32Element;
    private Element i32Element;
    private int height;
    private Element u32Element;
    private Allocation mode;
    private Allocation position;
    private Allocation scaledPosition;
    private Allocation touches;
    private Allocation velocity;
    private int width;

    public ScriptC_engine2(RenderScript renderScript) {
        // Finds the script through a raw resource named engine2 in the application's own package;
        // getIdentifier returns 0 when no such resource exists, and that 0 is passed on to the
        // other constructor.
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier(resourceName, "raw", renderScript.getApplicationContext().getPackageName()));
    }

    public ScriptC_engine2(RenderScript renderScript, Resources resources, int id) {
        super(renderScript, resources, id);
        // Of these elements, only u32Element is read in this class, by the element check before a
        // kernel launch.
        this.allocationElement = Element.ALLOCATION(renderScript);
        this.f32Element = Element.F32(renderScript);
        this.i32Element = Element.I32(renderScript);
        this.u32Element = Element.U32(renderScript);
    }

    /**
     * Each getter returns the copy cached by its setter, so it is null (or 0 for numbers) until
     * that setter has been called.
     */
    public Allocation get_additionalBuffer() {
        return this.additionalBuffer;
    }

    public FieldID getFieldID_additionalBuffer() {
        return createFieldID(additionalBufferIndex, null);
    }

    public float get_dT() {
        return this.dT;
    }

    public FieldID getFieldID_dT() {
        return createFieldID(dTIndex, null);
    }

    public int get_height() {
        return this.height;
    }

    public FieldID getFieldID_height() {
        return createFieldID(heightIndex, null);
    }

    public Allocation get_mode() {
        return this.mode;
    }

    public FieldID getFieldID_mode() {
        return createFieldID(modeIndex, null);
    }

    public Allocation get_position() {
        return this.position;
    }

    public FieldID getFieldID_position() {
        return createFieldID(positionIndex, null);
    }

    public Allocation get_scaled_position() {
        return this.scaledPosition;
    }

    public FieldID getFieldID_scaled_position() {
        return createFieldID(scaledPositionIndex, null);
    }

    public Allocation get_touches() {
        return this.touches;
    }

    public FieldID getFieldID_touches() {
        return createFieldID(touchesIndex, null);
    }

    public Allocation get_velocity() {
        return this.velocity;
    }

    public FieldID getFieldID_velocity() {
        return createFieldID(velocityIndex, null);
    }

    public int get_width() {
        return this.width;
    }

    public FieldID getFieldID_width() {
        return createFieldID(widthIndex, null);
    }

    public KernelID getKernelID_update_particle_kernel() {
        // 33 is the signature flag value passed through to the runtime unchanged.
        return createKernelID(updateParticleKernelIndex, 33, null, null);
    }

    /**
     * Passes no launch options, so the kernel runs over every cell of the allocation.
     */
    public void forEach_update_particle_kernel(Allocation allocation) {
        forEach_update_particle_kernel(allocation, null);
    }

    public void forEach_update_particle_kernel(Allocation allocation, LaunchOptions launchOptions) {
        // For example, an allocation of F32 elements fails this check and throws before any kernel
        // work is queued.
        if (!allocation.getType().getElement().isCompatible(this.u32Element)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        // The allocation is the only input; no output allocation and no user data are passed to
        // the kernel.
        forEach(updateParticleKernelIndex, allocation, null, null, launchOptions);
    }

    /**
     * The script is written before the field, so if setVar throws, the cached value stays as it
     * was; synchronized keeps each write-and-cache pair from interleaving with another setter on
     * the same object.
     */
    public synchronized void set_additionalBuffer(Allocation allocation) {
        setVar(additionalBufferIndex, allocation);
        this.additionalBuffer = allocation;
    }

    /**
     * dT is a float slot, while width and height below are int slots, so each uses the matching
     * setVar overload.
     */
    public synchronized void set_dT(float f) {
        setVar(dTIndex, f);
        this.dT = f;
    }

    public synchronized void set_height(int i) {
        setVar(heightIndex, i);
        this.height = i;
    }

    public synchronized void set_mode(Allocation allocation) {
        setVar(modeIndex, allocation);
        this.mode = allocation;
    }

    public synchronized void set_position(Allocation allocation) {
        setVar(positionIndex, allocation);
        this.position = allocation;
    }

    public synchronized void set_scaled_position(Allocation allocation) {
        setVar(scaledPositionIndex, allocation);
        this.scaledPosition = allocation;
    }

    public synchronized void set_touches(Allocation allocation) {
        setVar(touchesIndex, allocation);
        this.touches = allocation;
    }

    public synchronized void set_velocity(Allocation allocation) {
        setVar(velocityIndex, allocation);
        this.velocity = allocation;
    }

    public synchronized void set_width(int i) {
        setVar(widthIndex, i);
        this.width = i;
    }
}
