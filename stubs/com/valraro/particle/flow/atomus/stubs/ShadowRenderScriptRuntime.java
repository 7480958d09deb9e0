package com.valraro.particle.flow.atomus.stubs;

import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RenderScript runtime's allocation memory, which Robolectric does not run: each
 * allocation gets its own id and holds what copyFrom stores, so copyTo gives it back. Scripts run
 * no kernels here (their natives do nothing).
 */
@Implements(value = RenderScript.class, isInAndroidSdk = false)
public class ShadowRenderScriptRuntime extends ShadowRenderScript {
    private static final Map<Long, Object> allocationData = new HashMap<>();
    private static long lastAllocationId = 1;

    /**
     * Ignores the type, usage and pointer and reserves no memory, unlike the runtime, which
     * creates a typed allocation; storage appears here only on the first copyFrom.
     */
    @Implementation
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        return ++lastAllocationId;
    }

    @Implementation
    protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d,
            int sizeBytes, int dt, int mSize, boolean usePadding) {
        int length = sizeBytes / mSize;
        int start = off * length / count;
        Object data = allocationData.get(id);
        if (data == null || Array.getLength(data) < start + length) {
            Object grown = Array.newInstance(d.getClass().getComponentType(), start + length);
            if (data != null) {
                System.arraycopy(data, 0, grown, 0, Array.getLength(data));
            }
            data = grown;
            allocationData.put(id, data);
        }
        System.arraycopy(d, 0, data, start, length);
    }

    @Implementation
    protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize,
            boolean usePadding) {
        Object data = allocationData.get(id);
        if (data != null) {
            System.arraycopy(data, 0, d, 0, Math.min(Array.getLength(data), Array.getLength(d)));
        }
    }
}
