package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;

// Shows the app's help items; each item's text is a string resource named by its key.
public class HelpManager {
    private final Activity activity;

    public HelpManager(Activity activity) {
        this.activity = activity;
    }

    public void forceTrigger(String key) {
        int text = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        if (text != 0) {
            new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(SyncEngine.localizeString(activity, "OK"), null).show();
        }
    }
}
