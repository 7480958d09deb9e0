/*
 * Checks ParticlesActivity's views, its OpenGL ES 2.0 check, and how touches and label taps set
 * the renderer's mode and touch points. Touch tests first run the renderer's surface callbacks so
 * its script exists, then read the touches and mode allocations back with OpenGLRendererTest's
 * helpers. Events are built by hand with MotionEvent.obtain.
 */
package com.valraro.particle.flow.atomus;

import static com.valraro.particle.flow.atomus.OpenGLRendererTest.HEIGHT;
import static com.valraro.particle.flow.atomus.OpenGLRendererTest.WIDTH;
import static com.valraro.particle.flow.atomus.OpenGLRendererTest.floats;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valraro.particle.flow.atomus.stubs.DeviceHost;
import com.valraro.particle.flow.atomus.stubs.ShadowGLES20Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParticlesActivityTest {

    @Test
    public void startsWithLabelRendererAndTouchTarget() {
        ParticlesActivity activity = DeviceHost.startWithGlEs2();
        assertFalse(activity.isFinishing());
        assertEquals("4", ((TextView) activity.findViewById(R.id.mode_change_view)).getText());
        GLSurfaceView view = (GLSurfaceView) activity.findViewById(R.id.gl_surface_view);
        // mRenderer is GLSurfaceView's private field; it must hold the activity's own renderer
        // instance.
        assertEquals(activity.openGLRenderer, ReflectionHelpers.getField(view, "mRenderer"));
        // The touch test calls onTouch directly, so only this check ties the activity to the
        // layout's touch dispatch.
        assertEquals(activity, shadowOf(activity.findViewById(R.id.control_layout))
                .getOnTouchListener());
    }

    @Test
    public void withoutGlEs2ShowsToastAndFinishes() {
        // Android runs no onStart or onResume after finish() in onCreate, so only create runs.
        ParticlesActivity activity = Robolectric.buildActivity(ParticlesActivity.class).create().get();
        assertEquals("OpenGL ES 2.0 is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * One pointer per x,y pair, with ids 0, 1, 2 in order; an odd last value is dropped by the
     * integer division. Times, meta state and flags are 0 and both precisions 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fingersBecomeCentresAndThirdFingerAdvancesMode() {
        ParticlesActivity activity = DeviceHost.startWithGlEs2();
        ScriptC_engine2 script = OpenGLRendererTest.script(
                OpenGLRendererTest.startSurface(activity.openGLRenderer));
        View layout = activity.findViewById(R.id.control_layout);
        TextView label = (TextView) activity.findViewById(R.id.mode_change_view);

        activity.onTouch(layout, touch(MotionEvent.ACTION_DOWN, 100, 200));
        // x is kept and y is flipped against HEIGHT: 200 becomes 920 - 200 = 720.
        assertArrayEquals(new float[]{100, HEIGHT - 200}, floats(script.get_touches(), 2), 0);
        // A held finger gives mode 1; lifting it restores the centre point and mode 4.
        assertEquals(1, OpenGLRendererTest.mode(script));
        activity.onTouch(layout, touch(MotionEvent.ACTION_UP, 100, 200));
        assertArrayEquals(new float[]{WIDTH / 2f, HEIGHT / 2f}, floats(script.get_touches(), 2), 0);
        assertEquals(4, OpenGLRendererTest.mode(script));

        // The pointer index goes in the action's index bits, so 1 << 8 marks the second finger and
        // 2 << 8 the third.
        int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int third = MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.onTouch(layout, touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.onTouch(layout, touch(second, 10, 20, 30, 40));
        // Two fingers leave the label at 4; the third steps it to 1 and sends all three points,
        // each y flipped.
        assertEquals("4", label.getText().toString());
        activity.onTouch(layout, touch(third, 10, 20, 30, 40, 50, 60));
        assertEquals("1", label.getText().toString());
        assertArrayEquals(new float[]{10, HEIGHT - 20, 30, HEIGHT - 40, 50, HEIGHT - 60},
                floats(script.get_touches(), 2), 0);
    }

    @Test
    public void labelTapsStepModesSkippingAuto() {
        ParticlesActivity activity = DeviceHost.startWithGlEs2();
        TextView label = (TextView) activity.findViewById(R.id.mode_change_view);
        // Clicks cycle 1 through 4 and never land on MODE_AUTO_0.
        PlayMode[] steps = {PlayMode.MODE_ATTRACT_1, PlayMode.MODE_RELEASE_ROTATE_2,
                PlayMode.MODE_RELEASE_STRAIGHT_3, PlayMode.MODE_RELEASE_BROWNIAN_4};
        for (PlayMode step : steps) {
            label.performClick();
            assertEquals(step.getModeStringValue(), label.getText().toString());
            assertEquals(step, activity.openGLRenderer.getMode());
        }
        // Fifty draws make a stray mode 4 or auto pick likely to show.
        for (int i = 0; i < 50; i++) {
            PlayMode random = activity.getRandomMode();
            assertNotEquals(PlayMode.MODE_RELEASE_BROWNIAN_4, random);
            assertNotEquals(PlayMode.MODE_AUTO_0, random);
        }
    }

    @Test
    public void startAgainResumesDrawingAndHides() {
        ParticlesActivity activity = DeviceHost.startWithGlEs2();
        OpenGLRenderer renderer = OpenGLRendererTest.startSurface(activity.openGLRenderer);
        renderer.onPause();
        View button = activity.findViewById(R.id.start_again_button);
        // Pausing the renderer must leave the start-again button visible.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(View.GONE, button.getVisibility());
        // The vertex map is static and kept from earlier frames, so it is cleared before the
        // resumed frame is checked.
        ShadowGLES20Device.drawnVertices.clear();
        renderer.onDrawFrame(OpenGLRendererTest.GL);
        assertFalse(ShadowGLES20Device.drawnVertices.isEmpty());
    }
}
