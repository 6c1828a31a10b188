/*
 * Starts the app on an abstracts screen, or on the unlock dialog while abstracts are locked,
 * building the screen's arguments from the launch link's query parameters. Back and the home
 * button are routed to the top fragment. onAbstractFiltersUpdated announces filter changes through
 * a local broadcast.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.mapsaurus.paneslayout.PanesActivity;

import java.util.HashMap;

// The launcher: opens the abstracts screen that the launching link asks for, such as
// followme://abstracts?type=Poster&categories=Oncology,Cardiology&autoOpenFilters=1
public class FMPanesActivity extends PanesActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragments, so adding the first screen
        // again would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        if (AbstractsListFragment.areAbstractsUnlocked(this)) {
            HashMap<String, String> args = new HashMap<String, String>();
            Uri data = getIntent().getData();
            // Each query parameter becomes an argument under its name; for a repeated name,
            // getQueryParameter gives the first value.
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    args.put(name, data.getQueryParameter(name));
                }
            }
            addFragment(null, AbstractsListFragment.handleAbstractsAction(this, args));
        } else {
            AbstractsListFragment.showUnlockDialog(this);
        }
    }

    @Override
    public void onBackPressed() {
        // A TimedFragment in the content pane handles Back itself; anything else gets the default
        // behaviour.
        Fragment top = getSupportFragmentManager().findFragmentById(CONTENT_PANE);
        if (top instanceof TimedFragment) {
            ((TimedFragment) top).onBackPressed(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sent through the local broadcast manager only, with the type as an extra.
     */
    public static void onAbstractFiltersUpdated(Context context, String type) {
        Intent intent = new Intent("abstractFilterUpdated");
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
