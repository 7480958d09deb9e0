/*
 * Checks the rate prompt on back presses. Each pressBack builds a fresh activity, so the press
 * count must outlive activities: the first two presses finish, the third shows a three-button
 * dialog instead. After never or rate a fourth press finishes again; after cancel it asks again.
 * Rate opens the store link, or the web page when no app handles it.
 */
package com.valraro.particle.flow.atomus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.valraro.particle.flow.atomus.stubs.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateBarTest {

    /**
     * Idling the main looper runs anything onBackPressed posted, such as showing the dialog,
     * before the caller checks.
     */
    private static ParticlesActivity pressBack() {
        ParticlesActivity activity = DeviceHost.startWithGlEs2();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses back three times: the first two finish, the third shows the dialog. */
    private static ParticlesActivity thirdBack() {
        assertTrue(pressBack().isFinishing());
        assertTrue(pressBack().isFinishing());
        ParticlesActivity activity = pressBack();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * AlertDialog delivers button clicks through a posted message, so the looper is idled for the
     * listener to run.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thirdBackAsksWithItsStringsAndNeverStopsPrompts() {
        ParticlesActivity activity = thirdBack();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.rate_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.rate_text), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.rate),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.cancel),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals(activity.getString(R.string.never),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Never keeps this activity open and ends prompting, so the next back just finishes.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(pressBack().isFinishing());
    }

    @Test
    public void cancelFinishesAndKeepsPrompting() {
        ParticlesActivity activity = thirdBack();
        // Cancel finishes this activity, yet the next back asks again.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertFalse(pressBack().isFinishing());
    }

    @Test
    public void rateOpensStorePageAndStopsPrompts() {
        ParticlesActivity activity = thirdBack();
        click(AlertDialog.BUTTON_POSITIVE);
        // The store link carries the app's package name as its id.
        assertEquals("market://details?id=com.valraro.particle.flow.atomus",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(pressBack().isFinishing());
    }

    @Test
    public void rateOpensWebPageWhenNoStoreAppAnswers() {
        String page = "http://play.google.com/store/apps/details?id=com.valraro.particle.flow.atomus";
        // With activity checks on, starting an intent nothing resolves fails; only the http page
        // has a resolver, so the market link must fail and the page be opened instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        ParticlesActivity activity = thirdBack();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
