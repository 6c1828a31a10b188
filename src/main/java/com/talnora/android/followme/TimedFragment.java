package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapsaurus.paneslayout.FragmentLauncher;

import java.util.ArrayList;
import java.util.List;

// The base of every screen: its view, its place on the nav bar, and the time the user spends on it.
public class TimedFragment extends Fragment {
    protected Activity activity;
    protected View parentView;
    protected String fragmentTag;
    protected NavBar defaultBar;
    protected HelpManager helpManager;
    protected boolean quickAccessBarVisible = true;

    private String title;
    private List<View> menuItems;
    private String timedAction;
    private String timedId;
    private String timedSubId;
    private long timedStart;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        defaultBar = new NavBar(activity);
        helpManager = new HelpManager(activity);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        parentView = inflater.inflate(layoutId, container, false);
        return parentView;
    }

    public View findViewById(int id) {
        return parentView.findViewById(id);
    }

    public void setActionBarTitle(final String title) {
        this.title = title;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isResumed() && !isHidden()) {
                    defaultBar.setTitle(title);
                }
            }
        });
    }

    // The views that this screen puts on the right of the nav bar.
    protected void populateActionBarMenuItems(List<View> menuList) {
    }

    // Puts this screen's title and views on the nav bar in place of the last screen's.
    private void showOnNavBar() {
        if (menuItems == null) {
            menuItems = new ArrayList<View>();
            populateActionBarMenuItems(menuItems);
        }
        defaultBar.setTitle(title);
        defaultBar.getRightViews().removeAllViews();
        for (View v : menuItems) {
            defaultBar.addViewToRight(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showOnNavBar();
        timedStart = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTiming();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopTiming();
        } else {
            showOnNavBar();
            timedStart = System.currentTimeMillis();
        }
    }

    protected void setTimedAction(String action) {
        timedAction = action;
        timedStart = System.currentTimeMillis();
    }

    protected void setTimedId(String id) {
        timedId = id;
    }

    protected void setTimedSubId(String subId) {
        timedSubId = subId;
    }

    // Records the time spent on the timed action since it started.
    protected void stopTiming() {
        if (timedAction != null && timedStart > 0) {
            UserDatabase.logTiming(activity, timedAction, timedId, timedSubId, (System.currentTimeMillis() - timedStart) / 1000);
        }
        timedStart = 0;
    }

    // Leaves the screen: back to the one before it, or out of the activity on its first screen.
    public void onBackPressed(boolean hardwareBackPressed) {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            activity.finish();
        }
    }

    public void addFragment(Fragment from, TimedFragment next) {
        ((FragmentLauncher) activity).addFragment(from, next);
    }

    public boolean isCustomBackgroundEnabled() {
        return SyncEngine.getThemeVariables(activity).containsKey("custom-background-html");
    }
}
