/*
 * Drives OpenGLRenderer through its surface and frame callbacks in GL-thread order, at a 600x920
 * surface. The static helpers are shared with ParticlesActivityTest: startSurface brings a
 * renderer up, script reads its private mScript, and floats and mode copy script allocations back.
 * Results are read from the recording GLES20 shadow and from the script's globals.
 */
package com.valraro.particle.flow.atomus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.renderscript.Allocation;

import com.valraro.particle.flow.atomus.stubs.DeviceHost;
import com.valraro.particle.flow.atomus.stubs.ShadowGLES20Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/** Drives the renderer as the GL thread does, with a GL10 that does nothing. */
@RunWith(RobolectricTestRunner.class)
public class OpenGLRendererTest {
    static final int WIDTH = 600;
    static final int HEIGHT = 920;
    /**
     * Every GL10 call returns null and does nothing, so only GLES20 calls leave a trace; a GL10
     * method with a primitive return would throw NullPointerException on unboxing that null.
     */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> null);

    static OpenGLRenderer startSurface(OpenGLRenderer renderer) {
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, WIDTH, HEIGHT);
        return renderer;
    }

    static ScriptC_engine2 script(OpenGLRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "mScript");
    }

    /**
     * Sizes the array to perElement floats per cell along X, e.g. 1750 two-float positions give
     * 3500 floats, so copyTo fills it exactly.
     */
    static float[] floats(Allocation allocation, int perElement) {
        float[] values = new float[perElement * allocation.getType().getX()];
        allocation.copyTo(values);
        return values;
    }

    static int mode(ScriptC_engine2 script) {
        int[] mode = new int[2];
        script.get_mode().copyTo(mode);
        return mode[0];
    }

    @Test
    public void surfaceCreatedCompilesRawShadersAndUsesTheProgram() {
        OpenGLRenderer renderer = DeviceHost.startWithGlEs2().openGLRenderer;
        // The map is static and outlives each test, so it is cleared first to keep only this
        // call's sources.
        ShadowGLES20Device.shaderSources.clear();
        renderer.onSurfaceCreated(GL, null);
        int program = ReflectionHelpers.getField(renderer, "mProgramId");
        assertNotEquals(0, program);
        assertEquals(program, ShadowGLES20Device.programInUse);
        // Both shaders' sources are joined, so each check passes whichever shader holds the line,
        // but the \r\n ending must match exactly.
        String sources = String.join("", ShadowGLES20Device.shaderSources.values());
        assertTrue(sources.contains("attribute vec4 a_Position;\r\n"));
        assertTrue(sources.contains("uniform vec4 u_Color;\r\n"));
        // The colour period must have restarted within COLOR_PERIOD milliseconds before now.
        long phase = System.currentTimeMillis() - renderer.mPeriodStartMillis;
        assertTrue(phase >= 0 && phase <= renderer.COLOR_PERIOD);
    }

    @Test
    public void surfaceChangedScalesToScreenAndHandsStateToScript() {
        OpenGLRenderer renderer = startSurface(DeviceHost.startWithGlEs2().openGLRenderer);
        ScriptC_engine2 script = script(renderer);
        assertNotEquals(0, (int) ReflectionHelpers.getField(renderer, "mFramebuffer"));
        // Count scales with area: 7000 * 600 * 920 / 2208000 = 1750; the product 3864000000
        // exceeds int range, hence long.
        assertEquals(7000L * WIDTH * HEIGHT / 2208000, renderer.PARTICLE_COUNT);
        float[] positions = floats(script.get_position(), 2);
        assertEquals(2 * renderer.PARTICLE_COUNT, positions.length);
        float maxX = 0;
        for (int i = 0; i < positions.length; i += 2) {
            assertTrue(positions[i] >= 0 && positions[i] < WIDTH);
            assertTrue(positions[i + 1] >= 0 && positions[i + 1] < HEIGHT);
            maxX = Math.max(maxX, positions[i]);
        }
        // Some x past the middle shows the particles spread across the width.
        assertTrue(maxX > WIDTH / 2f);
        assertArrayEquals(new float[]{WIDTH / 2f, HEIGHT / 2f}, floats(script.get_touches(), 2), 0);
        assertEquals(4, mode(script));
        assertEquals(HEIGHT, script.get_height());
        float dT = script.get_dT();
        // dT follows the diagonal: hypot(600, 920) ≈ 1098.36, and 10 * 1098.36 / 2238 ≈ 4.91.
        assertEquals(10 * Math.hypot(WIDTH, HEIGHT) / 2238, dT, 1e-4);
        // Repeating onSurfaceChanged at the same size must not change the count.
        renderer.onSurfaceChanged(GL, WIDTH, HEIGHT);
        assertEquals(7000L * WIDTH * HEIGHT / 2208000, renderer.PARTICLE_COUNT);

        // Settings made before the surface exists must carry into startup: speed 0 gives 0.85 of
        // full-speed dT, about 4.17 here.
        OpenGLRenderer slow = new OpenGLRenderer(RuntimeEnvironment.getApplication());
        slow.setMode(PlayMode.MODE_RELEASE_BROWNIAN_4);
        slow.setSpeedPercentage(0);
        assertEquals(0.85f * dT, script(startSurface(slow)).get_dT(), 1e-4);
    }

    @Test
    public void frameWaitsForResumeTurnsAngleInMode2AndDrawsKernelSegments() {
        OpenGLRenderer renderer = startSurface(DeviceHost.startWithGlEs2().openGLRenderer);
        ScriptC_engine2 script = script(renderer);
        renderer.setMode(PlayMode.MODE_RELEASE_ROTATE_2);
        // A paused frame draws nothing, yet the mode 2 angle already reads π.
        renderer.onPause();
        ShadowGLES20Device.drawnVertices.clear();
        renderer.onDrawFrame(GL);
        assertTrue(ShadowGLES20Device.drawnVertices.isEmpty());
        assertEquals(Math.PI, floats(script.get_additionalBuffer(), 1)[0], 1e-6);

        renderer.onResume();
        // Four floats per particle, two 2-float line ends; only the first and last are non-zero,
        // so a shifted or short copy shows.
        float[] segments = new float[4 * renderer.PARTICLE_COUNT];
        segments[0] = 0.5f;
        segments[segments.length - 1] = -0.25f;
        script.get_scaled_position().copyFrom(segments);
        renderer.onDrawFrame(GL);
        float angle = floats(script.get_additionalBuffer(), 1)[0];
        renderer.onDrawFrame(GL);
        assertTrue(floats(script.get_additionalBuffer(), 1)[0] > angle);
        // Two line vertices per particle, 3500 here; the six triangle vertices come from a
        // separate draw.
        assertEquals(2 * renderer.PARTICLE_COUNT,
                (int) ShadowGLES20Device.drawnVertices.get(GLES20.GL_LINES));
        assertEquals(6, (int) ShadowGLES20Device.drawnVertices.get(GLES20.GL_TRIANGLES));
        float[] drawn = new float[segments.length];
        ((FloatBuffer) ReflectionHelpers.getField(renderer, "mDrawBuffer")).get(0, drawn);
        assertArrayEquals(segments, drawn, 0);
    }
}
