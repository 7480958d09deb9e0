/*
 * Simulates particles in a RenderScript kernel and draws each particle as a line segment into an
 * offscreen texture-backed framebuffer, which is then blitted to the screen. onSurfaceCreated
 * builds the shader program and picks a random starting hue. onSurfaceChanged sizes the particle
 * count and time step to the surface and creates the script allocations. onDrawFrame draws the
 * segments computed in the previous frame, dims the accumulated image, runs the kernel and copies
 * its output back into the vertex buffer for the next frame. setMode, setSpeedPercentage and
 * setForceCentre push input into the script; a mode must be set before the first surface change,
 * because that step reads it.
 */
package com.valraro.particle.flow.atomus;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES31;
import android.opengl.GLSurfaceView;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Direct float buffer that the a_Position attribute points to, set up once in
     * onSurfaceChanged. It holds 2 vertices of 2 floats per particle and is also reused for the 12
     * floats of the full-screen overlay.
     */
    private FloatBuffer mDrawBuffer;
    private int mProgramId;
    private int aPositionLocation;
    private int uColorLocation;
    /**
     * Two triangles, six xy vertices, that together cover all of clip space from -1 to 1.
     */
    private static final float[] overlayCoordinates = {
            -1f, -1f, -1f, 1f, 1f, 1f,
            1f, 1f, 1f, -1f, -1f, -1f,};
    private float width;
    private float height;
    private Context mContext;
    private PlayMode mMode;
    private RenderScript mRs;
    private ScriptC_engine2 mScript;
    private int color;
    private float[] hsv;
    /**
     * Start time of the current hue cycle; onDrawFrame resets it once COLOR_PERIOD has elapsed.
     */
    long mPeriodStartMillis;
    /**
     * Only the renderer's own onPause and onResume change this flag; while it is false,
     * onDrawFrame returns without drawing or advancing the simulation.
     */
    private boolean isAllowedToDraw;

    public OpenGLRenderer(Context context) {
        mContext = context;
        mRs = RenderScript.create(mContext);
        mScript = new ScriptC_engine2(mRs);
        isAllowedToDraw = true;
    }

    public void onPause() {
        isAllowedToDraw = false;
    }

    public void onResume() {
        isAllowedToDraw = true;
    }

    public void setMode(PlayMode mode) {
        // mModeAllocation is null until the first onSurfaceChanged, so before then only mMode is
        // stored and is pushed to the script when the allocation is created. The element type is
        // I32_2, so a two-int array is copied, with the second value left at 0.
        mMode = mode;
        if (mModeAllocation != null) {
            int[] array = new int[2];
            array[0] = mMode.getModeIntValue();
            mModeAllocation.copyFrom(array);
            mScript.set_mode(mModeAllocation);
        }
    }

    public PlayMode getMode() {
        return mMode;
    }

    public float getWidth() {
        // Returns the framebuffer size fixed at the first surface change, which can differ from
        // the latest surface size kept in width and height.
        return mFramebufferWidth;
    }

    public float getHeight() {
        return mFramebufferHeight;
    }

    /**
     * Milliseconds for one full turn of the rotation angle in MODE_RELEASE_ROTATE_2; COLOR_PERIOD
     * is the milliseconds for one full trip around the hue circle.
     */
    final float ROTATION_PERIOD = 10000f;
    private long mRotationLastMillis = 0;
    private long mLastMillis = 0;
    int COLOR_PERIOD = 12000;
    private int mSpeedPercentage = 100;

    public void setSpeedPercentage(int percentage) {
        // Read only in onSurfaceChanged, so a new percentage takes effect at the next surface
        // change.
        mSpeedPercentage = percentage;
    }

    private int mTargetTexture;
    private int mFramebuffer;
    private int mFramebufferWidth;
    private int mFramebufferHeight;

    /**
     * Allocates an empty RGBA texture of the given size, with null pixel data, for use as the
     * offscreen colour target. It unbinds the texture before returning so later texture calls
     * don't change it.
     */
    private int createTargetTexture(GL10 gl, int width, int height) {
        int texture;
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        texture = textures[0];

        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, null);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);

        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        return texture;
    }

    /**
     * Builds a framebuffer with a 16-bit depth renderbuffer and the given texture as colour
     * attachment 0. It unbinds the framebuffer at the end, so the default framebuffer stays bound
     * until onDrawFrame binds this one. An incomplete framebuffer ends the process.
     */
    private int createFrameBuffer(GL10 gl, int width, int height, int texture) {
        int depthBuffer;
        int[] buffer = new int[1];
        // RENDERBUFFER depth
        GLES31.glGenRenderbuffers(/* renderbuffer count */ 1, buffer, /* offset */ 0);
        depthBuffer = buffer[0];
        GLES31.glBindRenderbuffer(GLES31.GL_RENDERBUFFER, depthBuffer);
        GLES31.glRenderbufferStorage(GLES31.GL_RENDERBUFFER, GLES31.GL_DEPTH_COMPONENT16, width,
                height);
        GLES31.glBindRenderbuffer(GLES31.GL_RENDERBUFFER, 0);
        // FRAMEBUFFER
        GLES31.glGenFramebuffers(1, buffer, 0);
        GLES31.glBindFramebuffer(GLES31.GL_FRAMEBUFFER, buffer[0]);
        GLES20.glFramebufferTexture2D(GLES31.GL_FRAMEBUFFER, GLES31.GL_COLOR_ATTACHMENT0, GLES31
                .GL_TEXTURE_2D, texture, 0);
        GLES20.glFramebufferRenderbuffer(GLES31.GL_FRAMEBUFFER, GLES31.GL_DEPTH_ATTACHMENT, GLES31
                .GL_RENDERBUFFER, depthBuffer);
        GLES20.glFramebufferTexture2D(GLES31.GL_FRAMEBUFFER, GLES31.GL_COLOR_ATTACHMENT0,
                GLES31.GL_TEXTURE_2D, texture, 0);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            System.exit(0);
            throw new RuntimeException("Framebuffer is not complete: " + Integer
                    .toHexString(status));
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return buffer[0];
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        hsv = new float[3];
        // A new EGL context has lost the old texture and framebuffer, so the next surface change
        // builds them again.
        mFramebufferWidth = 0;
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // создаем шейдеры
        final int vertexShaderId = ShaderUtils.createShader(mContext, GLES20.GL_VERTEX_SHADER,
                R.raw.vertex_shader);
        final int fragmentShaderId = ShaderUtils.createShader(mContext, GLES20.GL_FRAGMENT_SHADER,
                R.raw.fragment_shader);
        // создаем программу с шейдеры и делаем ее активной
        mProgramId = ShaderUtils.createProgram(vertexShaderId, fragmentShaderId);

        GLES20.glUseProgram(mProgramId);

        Random random = new Random();
        // Backdates the hue cycle by a random 0 to 12000 ms, so each new surface starts at a
        // random hue; for example, an offset of 3000 ms starts the cycle at 90 degrees.
        long offset = (long) (random.nextFloat() * COLOR_PERIOD);
        mPeriodStartMillis = System.currentTimeMillis() - offset;
        Log.i("tags", " random part  " + offset);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The target texture and framebuffer are created at the first surface size of each EGL
        // context. Later size changes reuse them and keep the original blit size.
        if (mFramebufferWidth == 0) {
            mFramebufferWidth = width;
            mFramebufferHeight = height;
            mTargetTexture = createTargetTexture(gl, mFramebufferWidth, mFramebufferHeight);
            mFramebuffer = createFrameBuffer(gl, mFramebufferWidth, mFramebufferHeight,
                    mTargetTexture);
        }
        // particle count and time step scale with the screen size, from the base count each time
        PARTICLE_COUNT = ((int) ((width * 1L * height) * BASE_PARTICLE_COUNT / 2208000));
        // The time step grows with the screen diagonal; a diagonal of 2238 px gives 10. The speed
        // factor is 0.85 + 0.15*percentage/100, so 100% gives 1.0 and 0% gives 0.85.
        float timeStep = (float) ((10 * Math.sqrt(width * 1L * width + 1L * height * height))
                / 2238);
        mScript.set_dT(timeStep * ((0.15f * mSpeedPercentage / 100f) + 0.85f));

        // The size is PARTICLE_COUNT * 4 floats * 4 bytes, one two-vertex segment per particle. It
        // must also hold the overlay's 12 floats.
        mDrawBuffer = ByteBuffer.allocateDirect(PARTICLE_COUNT * 4 * 4).order(ByteOrder
                .nativeOrder()).asFloatBuffer();
        gl.glViewport(0, 0, width, height);
        uColorLocation = GLES20.glGetUniformLocation(mProgramId, "u_Color");
        GLES20.glUniform4f(uColorLocation, 0.0f, 0.0f, 1.0f, 1.0f);

        aPositionLocation = GLES20.glGetAttribLocation(mProgramId, "a_Position");
        // Each vertex is 2 tightly packed floats (stride 0), read from mDrawBuffer at draw time.
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mDrawBuffer);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        this.width = width;
        this.height = height;

        Random random = new Random();
        particleXY = new float[PARTICLE_COUNT * 2];

        // Twice the size of particleXY, because the kernel writes two xy points per particle into
        // scaled_position, whose length is PARTICLE_COUNT * 2 F32_2 elements.
        particleXY_ALL = new float[4 * PARTICLE_COUNT];
        float vel[] = new float[PARTICLE_COUNT * 2];
        for (int i = 0; i < PARTICLE_COUNT; ++i) {
            // Start positions are uniform over the surface in pixels, and every particle starts at
            // rest.
            particleXY[i * 2] = random.nextFloat() * this.width;
            particleXY[i * 2 + 1] = random.nextFloat() * this.height;
            vel[i * 2] = 0;
            vel[i * 2 + 1] = 0;
        }

        mScript.set_width(width);
        mScript.set_height(height);

        // The force centre starts at the middle of the current surface, and setForceCentre flips
        // its y value.
        setForceCentre(touchInitMode1());

        mPositionAllocation = Allocation.createSized(mRs, Element.F32_2(mRs), PARTICLE_COUNT);
        mPositionAllocation.copyFrom(particleXY);
        mScript.set_position(mPositionAllocation);

        Allocation allocScaled_position = Allocation.createSized(mRs, Element.F32_2(mRs),
                PARTICLE_COUNT * 2);
        mScript.set_scaled_position(allocScaled_position);

        {
            // The mode allocation is created here, so mMode must already be non-null at the first
            // surface change or getModeIntValue fails.
            mModeAllocation = Allocation.createSized(mRs, Element.I32_2(mRs), 1);
            int[] array = new int[2];
            array[0] = mMode.getModeIntValue();
            mModeAllocation.copyFrom(array);
            mScript.set_mode(mModeAllocation);
        }

        {
            mAdditionalBufferAllocation = Allocation.createSized(mRs, Element.F32(mRs), 1);
            mAdditionalBuffer = new float[1];
            // Starts at PI; in MODE_RELEASE_ROTATE_2, onDrawFrame overwrites this with the current
            // rotation angle every frame.
            mAdditionalBuffer[0] = (float) Math.PI;
            mAdditionalBufferAllocation.copyFrom(mAdditionalBuffer);
            mScript.set_additionalBuffer(mAdditionalBufferAllocation);
        }
        Allocation allocVel = Allocation.createSized(mRs, Element.F32_2(mRs), PARTICLE_COUNT);
        allocVel.copyFrom(vel);
        mScript.set_velocity(allocVel);

        // The kernel runs once for each element of this allocation, which holds the ids 0 to
        // PARTICLE_COUNT-1.
        mParticlesIdAllocation = Allocation.createSized(mRs, Element.U32(mRs), PARTICLE_COUNT);
        int[] particleIds = new int[PARTICLE_COUNT];
        for (int j = 0; j < PARTICLE_COUNT; j++)
            particleIds[j] = j;
        mParticlesIdAllocation.copyFrom(particleIds);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The last blend call wins, so additive ONE, ONE blending is the state left in place;
        // onDrawFrame sets it again per pass anyway.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glLineWidth(2f);
    }

    private Allocation mPositionAllocation, mAdditionalBufferAllocation;
    private Allocation mParticlesIdAllocation;
    float[] mAdditionalBuffer;
    static final int BASE_PARTICLE_COUNT = 7000;
    int PARTICLE_COUNT = BASE_PARTICLE_COUNT;
    private Allocation mModeAllocation;
    private float[] particleXY;
    private float[] particleXY_ALL;

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!isAllowedToDraw) {
            return;
        }

        // The interval is measured between successive calls. If it is under 25 ms, the thread
        // sleeps up to a 30 ms gap; for example, a 10 ms interval sleeps 20 ms.
        long frameMillis = System.currentTimeMillis() - mLastMillis;
        mLastMillis = System.currentTimeMillis();

        if (frameMillis < 25) {
            try {
                Thread.sleep(30 - frameMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mDrawBuffer.position(0);
        // All drawing goes into the offscreen texture, whose content carries over between frames,
        // so the line segments build up into trails.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        if (System.currentTimeMillis() - mPeriodStartMillis
                > COLOR_PERIOD) {
            mPeriodStartMillis = System.currentTimeMillis();
        }
        // Maps the time elapsed in the cycle to a hue from 0 to 360 using long integer division;
        // for example, 3000 ms of 12000 gives 90 degrees at full saturation and value.
        hsv[0] = (360L * (System.currentTimeMillis() - mPeriodStartMillis)) / COLOR_PERIOD;
        hsv[1] = 1;
        hsv[2] = 1;
        color = Color.HSVToColor(hsv);
        GLES20.glUniform4f(uColorLocation, Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, 0.8f);

        if (mMode == PlayMode.MODE_RELEASE_ROTATE_2) {
            if (System.currentTimeMillis() - mRotationLastMillis
                    > ROTATION_PERIOD) {
                mRotationLastMillis = System.currentTimeMillis();
            }
            // The angle grows linearly over ROTATION_PERIOD; for example, 2500 ms into the period
            // gives PI/2. It is copied into the script's buffer before the kernel runs this frame.
            mAdditionalBuffer[0] = (float) (2 * Math.PI
                    * (System.currentTimeMillis() - mRotationLastMillis) / ROTATION_PERIOD);
            mAdditionalBufferAllocation.copyFrom(mAdditionalBuffer);
            mScript.set_additionalBuffer(mAdditionalBufferAllocation);
        }
        // Draws the segments written to the buffer last frame, two vertices per particle.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, PARTICLE_COUNT * 2);
        mDrawBuffer.position(0);
        // Overwrites the start of the vertex buffer after the line draw has used it, so the
        // overlay quad can reuse the same attribute pointer.
        mDrawBuffer.put(overlayCoordinates);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Black at alpha 0.2 with ONE, ONE_MINUS_SRC_ALPHA blending dims what is already in the
        // texture, so older segments fade a little each frame.
        GLES20.glUniform4f(uColorLocation, 0.00f, 0.00f, 0.00f, 0.2f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        mDrawBuffer.position(0);
        // The kernel advances every particle and writes the segment endpoints into
        // scaled_position. Those are copied into the draw buffer here and drawn at the start of
        // the next frame.
        mScript.forEach_update_particle_kernel(mParticlesIdAllocation);
        mScript.get_scaled_position().copyTo(particleXY_ALL);

        mDrawBuffer.position(0);
        mDrawBuffer.put(particleXY_ALL);

        // Copies the offscreen texture to the screen at the framebuffer size fixed at the first
        // surface change. The next frame binds the offscreen framebuffer again before drawing.
        GLES20.glBindFramebuffer(GLES31.GL_READ_FRAMEBUFFER, mFramebuffer);
        GLES20.glBindFramebuffer(GLES31.GL_DRAW_FRAMEBUFFER, 0);
        GLES31.glBlitFramebuffer(
                0,
                0,
                mFramebufferWidth,
                mFramebufferHeight,
                0,
                0,
                mFramebufferWidth,
                mFramebufferHeight,
                GLES31.GL_COLOR_BUFFER_BIT,
                GLES31.GL_LINEAR);
    }

    /**
     * The single force centre at the middle of the screen.
     */
    public float[] touchInitMode1() {
        // Uses the width and height from the latest surface change; both are 0 before the first
        // one.
        float[] xy = new float[2];
        xy[0] = width / 2f;
        xy[1] = height / 2f;
        return xy;
    }

    /**
     * Converts view coordinates, where y grows downward, by replacing each y with height - y, and
     * sends the pairs to the script as a new F32_2 allocation with length/2 elements. For example,
     * with a height of 2000, a touch at (100, 300) becomes (100, 1700).
     */
    public void setForceCentre(final float[] xyTouch) {
        final float[] units = new float[xyTouch.length];
        for (int i = 0; i < xyTouch.length / 2; i++) {
            units[2 * i] = xyTouch[2 * i];
            units[2 * i + 1] = height - xyTouch[2 * i + 1];
        }
        Allocation touchesAllocation = Allocation.createSized(mRs,
                Element.F32_2(mRs), xyTouch.length / 2);
        touchesAllocation.copyFrom(units);
        mScript.set_touches(touchesAllocation);
    }
}
