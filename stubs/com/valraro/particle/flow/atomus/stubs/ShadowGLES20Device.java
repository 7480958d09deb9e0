package com.valraro.particle.flow.atomus.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GPU behind GLES20, which Robolectric does not have. On top of Robolectric's
 * names for shaders, programs, textures and framebuffers, it keeps what the device would hold:
 * each shader's source, the program in use and the vertex count of the last draw of each
 * primitive. It renders nothing.
 */
@Implements(value = GLES20.class, isInAndroidSdk = false)
public class ShadowGLES20Device extends ShadowGLES20 {
    public static final Map<Integer, String> shaderSources = new HashMap<>();
    public static final Map<Integer, Integer> drawnVertices = new HashMap<>();
    public static int programInUse;

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        shaderSources.put(shader, string);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        programInUse = program;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Unlike GLES20, this draws nothing and keeps only the count per mode, ignoring first.
        drawnVertices.put(mode, count);
    }
}
