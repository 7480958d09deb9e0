/*
 * Decides, on each back press, whether to show a dialog asking the user to rate the app, keeping a
 * request counter and a permission flag in the default shared preferences. show counts the request
 * and shows the dialog from the third request on, unless the rate or never button has cleared the
 * flag. The cancel button finishes the activity and leaves the flag set, so the dialog appears
 * again on the next back press.
 */
package com.valraro.particle.flow.atomus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class RateBar {
    private Activity activity;
    private static String DIALOG_OPEN_REQUEST_COUNT = "dialog.open.count";
    private static String DIALOG_IS_ALLOWED_TO_OPEN = "is.allowed.to.open.dialog";
    SharedPreferences sp;

    public RateBar(Activity activityWhereShow) {
        this.activity = activityWhereShow;
        sp = PreferenceManager.getDefaultSharedPreferences(activityWhereShow);
    }

    public boolean show() {
        // The count is read before the increment, so calls with a count of 0 and 1 return false
        // and the call with a count of 2 is the first to show the dialog.
        boolean isAllowed = sp.getBoolean(DIALOG_IS_ALLOWED_TO_OPEN, true);
        int count = sp.getInt(DIALOG_OPEN_REQUEST_COUNT, 0);
        // The counter stops at 10, which still satisfies count > 1, so once allowed the dialog
        // keeps appearing.
        if (count < 10) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(DIALOG_OPEN_REQUEST_COUNT, count + 1);
            editor.commit();
        }
        if (isAllowed && count > 1) {
            showDialog();
            return true;
        }
        return false;
    }

    private void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getResources().getString(R.string.rate_title));
        alertDialog.setMessage(activity.getResources().getString(R.string.rate_text));
        alertDialog.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The market scheme opens an installed store app; if no activity handles it, the
                // web store page is opened instead.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity
                                    .getPackageName())));
                }
                // After choosing to rate, the flag is cleared so show returns false from then on
                // and later back presses finish directly; this button does not finish the
                // activity.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(DIALOG_IS_ALLOWED_TO_OPEN, false);
                editor.commit();
            }
        });
        alertDialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        alertDialog.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clears the flag without finishing, so the next back press finishes the activity.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(DIALOG_IS_ALLOWED_TO_OPEN, false);
                editor.commit();
            }
        });
        alertDialog.show();
    }
}
