// Stand-in for the panes library's PanesActivity, which no package registry serves: one content
// pane, each screen shown over the one it was opened from.
package com.mapsaurus.paneslayout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class PanesActivity extends FragmentActivity implements FragmentLauncher {
    protected static final int CONTENT_PANE = android.R.id.content;

    // Shows next in the content pane in place of the screens after prev, on the back stack; with
    // prev null, as the first screen.
    @Override
    public void addFragment(Fragment prev, Fragment next) {
        FragmentManager fm = getSupportFragmentManager();
        if (prev != null) {
            while (fm.findFragmentById(CONTENT_PANE) != prev && fm.popBackStackImmediate()) {
            }
        }
        FragmentTransaction t = fm.beginTransaction().add(CONTENT_PANE, next);
        if (prev != null) {
            t.hide(prev).addToBackStack(null);
        }
        t.commit();
    }
}
