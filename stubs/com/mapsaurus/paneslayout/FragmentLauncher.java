// Stand-in for the panes library's FragmentLauncher, which no package registry serves.
package com.mapsaurus.paneslayout;

import android.support.v4.app.Fragment;

public interface FragmentLauncher {
    void addFragment(Fragment prev, Fragment next);
}
