/*
 * Hosts the particle GLSurfaceView and turns touches on the control layout into renderer input.
 * While any finger is down, the touched points become attraction centres. A third finger or a tap
 * on the mode label advances to the next selected mode, skipping MODE_AUTO_0. The mode is set on
 * the renderer before setRenderer, because the first surface change reads it. Back presses go
 * through RateBar, which either shows its dialog or lets the activity finish.
 */
package com.valraro.particle.flow.atomus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class ParticlesActivity extends AppCompatActivity implements View.OnTouchListener, View
        .OnClickListener {

    GLSurfaceView glSurfaceView;
    OpenGLRenderer openGLRenderer;
    private Random mRandom;
    private boolean mIsOnFocus;
    private int mModeRepeatCounter;
    private PlayMode mMode;
    /**
     * Holds 2 floats per pointer id, which leaves room for ids 0 through 9.
     */
    float[] oldXYTouch = new float[20];
    float pointRadius;
    boolean isClosedAds = false;
    private int mMonoColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!supportES2()) {
            Toast.makeText(ParticlesActivity.this, "OpenGL ES 2.0 is not supported",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_particles);
        mRandom = new Random();
        mMode = PlayMode.MODE_RELEASE_BROWNIAN_4;
        ((TextView) findViewById(R.id.mode_change_view)).setText(mMode.getModeStringValue());
        // A 15 dp radius converted to pixels for the current display density.
        pointRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        findViewById(R.id.start_again_button).setOnClickListener(this);
        findViewById(R.id.mode_change_view).setOnClickListener(this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        glSurfaceView.setEGLContextClientVersion(2);
        openGLRenderer = new OpenGLRenderer(this);
        // Must come before setRenderer, because the renderer's first onSurfaceChanged reads the
        // mode.
        openGLRenderer.setMode(mMode);
        glSurfaceView.setRenderer(openGLRenderer);
        findViewById(R.id.control_layout).setOnTouchListener(this);
    }

    private boolean supportES2() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means ES 2.0.
        return info.reqGlEsVersion >= 0x20000;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        final int pointIndex = event.getActionIndex();
        final int pointId = event.getPointerId(pointIndex);
        // Down, pointer-down, move and any other action keep attraction on; only UP and CANCEL
        // turn it off.
        boolean isGravity = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                oldXYTouch[2 * pointId] = event.getX(pointIndex);
                oldXYTouch[2 * pointId + 1] = event.getY(pointIndex);

                // On the third finger the selected mode advances and the label changes, but the
                // code below still sets MODE_ATTRACT_1 on the renderer. The new mode reaches the
                // renderer when the last finger lifts.
                if (pointerCount == 3) {
                    initNextMode();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                oldXYTouch[2 * pointId] = event.getX(pointIndex);
                oldXYTouch[2 * pointId + 1] = event.getY(pointIndex);
                break;

            // Lifting the last finger, or the system cancelling the gesture, restores the single
            // centre and the selected mode. While any finger is down, each touched point becomes an
            // attraction centre and the mode is MODE_ATTRACT_1.
            case MotionEvent.ACTION_UP:
                isGravity = false;
                break;

            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                isGravity = false;
                break;
            default:
                break;
        }
        if (isGravity) {
            // Sends every pointer in the event as an attraction centre, in view pixels; the
            // renderer flips y.
            float[] xyTouch = new float[pointerCount * 2];
            for (int i = 0; i < pointerCount; i++) {
                xyTouch[i * 2] = event.getX(i);
                xyTouch[i * 2 + 1] = event.getY(i);
            }
            openGLRenderer.setForceCentre(xyTouch);
            openGLRenderer.setMode(PlayMode.MODE_ATTRACT_1);
        } else {
            float[] xyTouch = new float[2];
            // Uses the renderer's framebuffer size, fixed at the first surface change, as the
            // centre.
            xyTouch[0] = openGLRenderer.getWidth() / 2f;
            xyTouch[1] = openGLRenderer.getHeight() / 2f;
            openGLRenderer.setForceCentre(xyTouch);
            openGLRenderer.setMode(mMode);
        }
        return true;
    }

    public void initNextMode() {
        mMode = getNextMode();
        openGLRenderer.setMode(mMode);
        ((TextView) findViewById(R.id.mode_change_view)).setText(mMode.getModeStringValue());
    }

    @Override
    public void onBackPressed() {
        // The activity finishes here only when no dialog is shown; otherwise the dialog's buttons
        // decide.
        RateBar rate = new RateBar(this);
        if (!rate.show()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsOnFocus = true;
        // This resumes GLSurfaceView's rendering thread. The renderer's own draw flag is separate,
        // and only the start-again button calls its onResume.
        glSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsOnFocus = false;
        glSurfaceView.onPause();
    }

    /**
     * Indexes values() with the mode's int value, which relies on the int values matching
     * declaration order. From mode 4 it wraps to 0, which is MODE_AUTO_0 and is skipped, so the
     * result is 1.
     */
    public PlayMode getNextMode() {
        int nextMode = mMode.getModeIntValue();
        int max = PlayMode.values().length;
        do {
            if (nextMode < max - 1) {
                nextMode++;
            } else {
                nextMode = 0;
            }
            if (PlayMode.values()[nextMode] == PlayMode.MODE_AUTO_0) {
                continue;
            }
            break;
        } while (true);
        return PlayMode.values()[nextMode];
    }

    /**
     * Retries until the mode differs from the current one and is not MODE_AUTO_0; from any
     * non-auto mode this leaves three candidates.
     */
    public PlayMode getRandomMode() {
        PlayMode playMode;
        do {
            playMode = PlayMode.values()[mRandom.nextInt(PlayMode.values().length)];
        } while (playMode == mMode || playMode == PlayMode.MODE_AUTO_0);
        return playMode;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_again_button: {
                // Turns renderer drawing back on and hides the button itself.
                openGLRenderer.onResume();
                view.setVisibility(View.GONE);
            }
            break;
            case R.id.mode_change_view:
                initNextMode();
                break;
            default:
                break;
        }

    }
}
