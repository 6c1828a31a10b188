/*
 * Runs a two-level filter picker for abstracts. The first level is a list of divisions (category
 * and type), and the second is a checklist of that division's options, each shown with a count of
 * matching abstracts. Two filter caches are kept: savedFilters holds what was last applied, and
 * currentFilters is the working copy that each tap edits. Apply saves the working copy and
 * rebuilds savedFilters from it, while a confirmed cancel rebuilds the working copy from
 * savedFilters. Setup runs in order: onCreateView loads list metrics, onActivityCreated reads the
 * options, and init prepares the panes and starts InitializeFiltersTask. That task reads colours
 * and caches and builds the first list off the UI thread, then wires the views on the UI thread.
 * Timed actions switch between division selection and filter selection as the user moves between
 * the two levels.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.fiber2017.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fragment that owns both list panes, the action-bar buttons and the two filter caches; its nested
 * tasks, adapters and listeners all read and write the fields below, so they must be set in the
 * lifecycle order described on each method.
 */
public class AbstractFilterSelectionFragment extends TimedFragment {
    public final static String TAG = "AbstractFilterSelectionFragment";
    public final static String CAPTION_CONTEXT = "Abstracts";
    boolean initialized = false;

    /**
     * Options bundle: the fragment arguments, or the parent activity's intent extras when the
     * arguments are empty; it is read again in InitializeFiltersTask for the auto-open option.
     */
    Bundle extras = null;

    /**
     * Set true in InitializeFiltersTask only when more than one division exists; it decides which
     * click listeners are attached and whether back with unapplied taps asks before closing the
     * fragment.
     */
    boolean isDualPane = false;
    boolean overrideSavedFilters = false;
    /**
     * Set by every option tap and reset by Apply, by either clear action, and by a confirmed
     * cancel of a sub-list; while it is true, leaving a list first shows a Yes/No dialog.
     */
    boolean filtersChanged = false;

    TextView clearAll;
    TextView clearFilterType;
    TextView apply;
    TextView cancelButton;

    /**
     * Taken from the "categories" and "types" extras when present, otherwise null; both are handed
     * to AbstractFilterCache.getCache when the caches are built.
     */
    List<String> preselectedCategories = null;
    List<String> preselectedTypes = null;

    /**
     * Filter-button colours resolved in InitializeFiltersTask; updateClearFilterButton uses the
     * plain pair when no filters are set and the active pair when any are.
     */
    int filterTextColor;
    int filterBackgroundColor;
    int filterTextActiveColor;
    int filterBackgroundActiveColor;

    /**
     * Localized in onActivityCreated and used as the display text of the division rows and in the
     * single-pane title.
     */
    String categoryLabel;
    String typeLabel;
    
    /**
     * Id of the division whose options are being edited; the option adapter, the option click
     * listener, the clear-division action and the filter timer all key on it, and it is reset to
     * null when the sub-list closes.
     */
    String currentDivision;
    String type; // may be null

    /**
     * savedFilters is replaced only by Apply, and currentFilters is rebuilt from savedFilters
     * whenever edits are discarded, so comparing the two gives the unapplied changes.
     */
    AbstractFilterCache savedFilters;
    AbstractFilterCache currentFilters;

    /**
     * Styling read in onCreateView from the "default" list metrics; initListPane uses the table
     * part for margins and background and the row part for the divider.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;

    Map<String, ThemeVariable> themeVariables;

    private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;
    /**
     * Theme image shown in each division row to mark that it opens a sub-list.
     */
    String disclosureIconPath;

    /**
     * The primary pane holds the division list in dual pane or the option list in single pane; the
     * secondary pane slides in with the option list of an opened division.
     */
    View primaryListPane;
    View secondaryListPane;
    View filterControls;

    /**
     * Drawn into each option row's arrow view; the visibility of that view is what marks an option
     * as selected.
     */
    Drawable checkmarkIcon;
    
    public AbstractFilterSelectionFragment() {
        // The tag is stored in the inherited fragmentTag field so the base class can identify this
        // fragment.
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the event_filter_list layout through the four-argument overload; the metric and
        // icon loads below must happen here because onCreateView runs before onActivityCreated,
        // where initListPane reads tableMetrics and rowMetrics.
        View view = onCreateView(inflater, container, savedInstanceState,
                R.layout.event_filter_list);
        if (!initialized) {
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");
            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
                    "img-list-item-disclosure");
            checkmarkIcon = getResources().getDrawable(
                    R.drawable.checked);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // grab extras
        extras = getArguments();
        // Extras are taken from the parent activity's intent only when the arguments bundle exists
        // but is empty. Whatever bundle there is then gives the options.
        if (extras != null && extras.isEmpty()) {
            Activity parent = activity.getParent();
            if (parent != null) {
                extras = parent.getIntent().getExtras();
            }
        }
        if (extras != null) {
            // A missing key yields false for overrideSaved and null for type, and the preselected
            // lists stay null unless their keys are present.
            overrideSavedFilters = extras.getBoolean("overrideSaved", false);
            type = extras.getString("type");

            if (extras.containsKey("categories")) {
                preselectedCategories = extras.getStringArrayList("categories");
            }
            if (extras.containsKey("types")) {
                preselectedTypes = extras.getStringArrayList("types");
            }
        }

        quickAccessBarVisible = false;

        // The labels are resolved before init so the background task can put them into Division
        // rows and titles.
        categoryLabel = SyncEngine.localizeString(activity, "Category");
        typeLabel = SyncEngine.localizeString(activity, "Type");
        
        // Must come last: InitializeFiltersTask reads type and the preselected lists gathered
        // above.
        init(); // start processing the data
    }

    @Override
    public void onResume() {
        super.onResume();

        // The base icon is disabled and the cancel button is placed on the right of the bar;
        // close() undoes both before leaving.
        defaultBar.setIconEnabled(false);
        defaultBar.addViewToRight(cancelButton);
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}

    // Log the users final filter settings when this activity closes.
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Only a non-empty final configuration is logged: the saved filters, not unapplied edits.
        // A failure while logging is printed and otherwise ignored, so it cannot break the destroy.
        if (savedFilters != null && savedFilters.hasFilters()) {
            try {
                JSONObject json = savedFilters.getJson();
                UserDatabase.logAction(activity,
                        "Abstracts - Applied Filter Configuration",
                        (type != null) ? type : "Abstracts", json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Back has three outcomes: return from the option sub-list to the division list, ask before
     * leaving when single pane has unapplied taps, or leave the fragment directly.
     */
    @Override
    public void onBackPressed(final boolean hardwareBackPressed) {
        // If we're viewing the secondary list, then pop back to the primary
        // list.
        if (secondaryListPane.getVisibility() == View.VISIBLE) {
            // With no unapplied taps the sub-list closes at once; otherwise Yes discards the edits
            // and closes it, and No dismisses the dialog and leaves the list and filters as they
            // are.
            if (!filtersChanged) {
                closeSubSelection();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(SyncEngine.localizeString(activity,
                        "Are you sure you want to cancel this selection?"));
                builder.setPositiveButton(
                        SyncEngine.localizeString(activity, "Yes"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Declining the change puts the working copy back to the saved
                                // filters, and refreshes the division list so its selected-count
                                // captions redraw.
                                currentFilters = new AbstractFilterCache(savedFilters);
                                filtersChanged = false;
                                invalidatePrimaryList();
                                dialog.dismiss();
                                closeSubSelection();

                            }
                        });
                builder.setNegativeButton(
                        SyncEngine.localizeString(activity, "No"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Do nothing.
                                dialog.dismiss();
                            }
                        });
                builder.setCancelable(true);
                builder.show();
            }
        } else if (!isDualPane && filtersChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(SyncEngine.localizeString(activity,
                    "Are you sure you want to cancel this selection?"));
            builder.setPositiveButton(
                    SyncEngine.localizeString(activity, "Yes"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            invalidatePrimaryList();
                            dialog.dismiss();
                            close(hardwareBackPressed);
                        }
                    });
            builder.setNegativeButton(SyncEngine.localizeString(activity, "No"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(true);
            builder.show();
        } else {
            // Reached at the division list in dual pane, or in single pane with no pending taps.
            close(hardwareBackPressed);
        }
        
        // Runs on every path, right after a dialog is shown when there is one, so the division
        // rows redraw their counts from currentFilters.
        invalidatePrimaryList();
    }
    
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        clearAll = new TextView(activity);
        clearAll.setText(SyncEngine.localizeString(activity, "Clear All"));
        Theming.applyNavBarTheme(activity, clearAll);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity);
                builder.setMessage(SyncEngine.localizeString(
                        activity,
                        "Are you sure you want to clear all selections?"));
                builder.setPositiveButton(
                        SyncEngine.localizeString(activity, "Yes"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // The dialog is dismissed before clearing so it does not stay open
                                // while the lists redraw and the background division update
                                // starts.
                                clearAllFilters();
                            }
                        });
                builder.setNegativeButton(
                        SyncEngine.localizeString(activity, "No"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Do nothing.
                                dialog.dismiss();
                            }
                        });
                builder.setCancelable(true);
                builder.show();
            }
        });
        menuItems.add(clearAll);
        clearAll.setVisibility(View.GONE);

        apply = new TextView(activity);
        apply.setText(SyncEngine.localizeString(activity, "Apply"));
        Theming.applyNavBarTheme(activity, apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply saves the working copy and then leaves the current list through
                // onBackPressed.
                applyFilters();
            }
        });
        menuItems.add(apply);
        apply.setVisibility(View.GONE);
    }

    // Runs on the UI thread.
    protected void init() {
        // initMenu must run first because the task's onPostExecute reads both panes and the cancel
        // button it prepares.
        initMenu();
        // Defer to execute filter retrieval in bg thread.
        new InitializeFiltersTask().execute();
    }
    
    /**
     * Undoes what onResume added to the action bar, then lets the base class carry out the back
     * navigation.
     */
    protected void close(boolean hardwareBackPressed) {
        defaultBar.setIconEnabled(true);
        defaultBar.removeViewFromRight(cancelButton);
        super.onBackPressed(hardwareBackPressed);
    }
    
    /**
     * Returns from an option sub-list to the division list: it swaps Apply back to Clear All,
     * slides the pane out, restores the title and button text, clears currentDivision, and
     * restarts timing as division selection.
     */
    protected void closeSubSelection() {
        clearAll.setVisibility(View.VISIBLE);
        apply.setVisibility(View.GONE);
        hideSecondaryList();
        cancelButton.setText(SyncEngine
                .localizeString(activity, "Close"));
        setActionBarTitle(SyncEngine.localizeString(activity,
                "Filter %%Abstracts%%"));
        currentDivision = null;
        stopTiming();
        startDivisionSelectionTimer();
    }

    /**
     * Empties both caches, stores the empty working copy, logs, redraws both lists, notifies the
     * panes activity, and rebuilds the division rows in the background; any exception is printed
     * and passed to FMApplication.handleSilentException.
     */
    protected void clearAllFilters() {
        try {
            // Reset the filter caches
            savedFilters.clearAllFilters();
            currentFilters.clearAllFilters();

            AbstractFilterCache.saveCache(activity, currentFilters);

            // The label is "Category" only when ABSTRACT_CATEGORY is open; any other value,
            // including null at the division list, logs "Type".
            String altCurrentDivision = "ABSTRACT_CATEGORY"
                    .equals(currentDivision) ? "Category"
                    : "Type";
            UserDatabase.logAction(activity, "Abstracts - Cleared All Filters",
                    (type != null) ? type : "Abstracts", altCurrentDivision);

            // Invalidate views
            ListView primaryList = (ListView) primaryListPane
                    .findViewById(R.id.filter_list);
            primaryList.invalidateViews();

            ListView filterList = (ListView) secondaryListPane
                    .findViewById(R.id.filter_list);
            filterList.invalidateViews();

            // Notify
            FMPanesActivity.onAbstractFiltersUpdated(activity, type);
            
            // Update the divisions
            new UpdateDivisionsTask().execute();

            filtersChanged = false;
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Clears only the open division in both caches, so the other division's selections survive;
     * the button label is then recounted for that division.
     */
    protected void clearDivisionFilters() {
        try {
            // Reset the filter cache
            savedFilters.clearFilters(currentDivision);
            currentFilters.clearFilters(currentDivision);

            AbstractFilterCache.saveCache(activity, currentFilters);

            String altCurrentDivision = "ABSTRACT_CATEGORY"
                    .equals(currentDivision) ? "Category"
                    : "Type";
            UserDatabase.logAction(activity,
                    "Abstracts - Cleared Filters",
                    (type != null) ? type : "Abstracts", altCurrentDivision);

            // Invalidate the list views
            invalidateVisibleList();

            // Notify
            FMPanesActivity.onAbstractFiltersUpdated(activity, type);

            // Update title
            updateClearFilterButton();

            filtersChanged = false;
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Stores the working copy and rebuilds savedFilters from it, so a later cancel reverts to
     * exactly these filters.
     */
    protected void applyFilters() {
        try {
            // Save the applied filters
            AbstractFilterCache.saveCache(activity, currentFilters);
            savedFilters = new AbstractFilterCache(currentFilters);

            // Log
            String altCurrentDivision = "ABSTRACT_CATEGORY"
                    .equals(currentDivision) ? "Category"
                    : "Type";
            UserDatabase.logAction(activity,
                    "Abstracts - Applied Filters",
                    (type != null) ? type : "Abstracts", altCurrentDivision);

            // Reset before the back call so onBackPressed takes the no-dialog path: in a sub-list
            // it closes straight to the division list, and in single pane it leaves the fragment.
            filtersChanged = false;

            // Exit
            onBackPressed(false);

            // Notify
            FMPanesActivity.onAbstractFiltersUpdated(activity, type);
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Finds and styles both panes each time it runs, but creates the cancel button only once, with
     * empty text and hidden until InitializeFiltersTask gives it a label.
     */
    protected void initMenu() {
        /*
         * initialize the list pane(s).
         */
        primaryListPane = findViewById(R.id.primary_filter_pane);
        initListPane(primaryListPane);

        secondaryListPane = findViewById(R.id.secondary_filter_pane);
        initListPane(secondaryListPane);

        /*
         * Cancel button: act like the back button
         */
        if (cancelButton == null) {
            cancelButton = new TextView(activity);
            cancelButton.setText("");
            cancelButton.setTextColor(Color.WHITE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The cancel button takes the same confirmation paths as the hardware back
                    // key, passing false to show that back was not pressed on the hardware.
                    onBackPressed(false);
                }
            });
            cancelButton.setVisibility(View.GONE);
        }
    }
    
    protected void initListPane(View listPane) {
        // When a custom background is enabled, the theme background is applied behind each pane.
        if (isCustomBackgroundEnabled()) {
            Theming.applyBackgroundWebView(activity, listPane);
        }

        ListView listView = (ListView) listPane.findViewById(R.id.filter_list);

        // Table styling is optional; with no table metrics the list keeps its layout defaults.
        if (tableMetrics != null) {
            JSONObject tablePadding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // optInt gives 0 for a missing key, so absent padding entries mean no margin.
            params.setMargins(0, tablePadding.optInt("top"), 0,
                    tablePadding.optInt("bottom"));
            listView.setLayoutParams(params);
            // background-color must be a string that Color.parseColor accepts, such as #RRGGBB, or
            // parseColor throws.
            listView.setBackgroundColor(Color.parseColor(tableMetrics
                    .optString("background-color")));
        }

        if (rowMetrics.has("separator")) {
            JSONObject rowSeparator = rowMetrics.optJSONObject("separator");
            // The separator colour follows the same parseColor rule, and its thickness is given in
            // dp and converted to pixels for the divider height.
            listView.setDivider(new ColorDrawable(Color.parseColor(rowSeparator
                    .optString("color"))));
            listView.setDividerHeight(Graphics.dpToPx(activity,
                    rowSeparator.optInt("thickness")));
        }
    }

    /**
     * invalidateViews makes each visible row run getView again, so captions and checkmarks follow
     * currentFilters without building a new adapter.
     */
    private void invalidatePrimaryList() {
        ListView primaryList = (ListView) primaryListPane
                .findViewById(R.id.filter_list);
        primaryList.invalidateViews();
    }

    /**
     * The secondary pane's visibility decides which list is on screen, matching the test used by
     * onBackPressed.
     */
    private void invalidateVisibleList() {
        ListView list;
        if (secondaryListPane.getVisibility() == View.VISIBLE) {
            list = (ListView) secondaryListPane.findViewById(R.id.filter_list);
        } else {
            list = (ListView) primaryListPane.findViewById(R.id.filter_list);
        }
        list.invalidateViews();
    }

    /**
     * Requires clearFilterType to be assigned, which onPostExecute of InitializeFiltersTask does
     * just before calling this; a tap does nothing while currentFilters has no filters.
     */
    protected void initClearFilterButton() {
        Theming.applyViewColor(filterTextColor, clearFilterType);
        clearFilterType.setBackgroundColor(filterBackgroundColor);
        clearFilterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFilters.hasFilters()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity);
                    builder.setMessage(SyncEngine.localizeString(
                            activity,
                            "Are you sure you want to clear all selections?"));
                    builder.setPositiveButton(
                            SyncEngine.localizeString(activity, "Yes"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Only the open division is cleared here, unlike the Clear All
                                    // button.
                                    clearDivisionFilters();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(
                            SyncEngine.localizeString(activity, "No"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Do nothing.
                                    dialog.dismiss();
                                }
                            });
                    builder.setCancelable(true);
                    builder.show();
                }
            }
        });
        updateClearFilterButton();
    }

    /**
     * Visibility, not the animation, is the state that other methods test; the animation only
     * plays the slide.
     */
    private void showSecondaryList() {
        Animation anim = AnimationUtils.loadAnimation(activity,
                R.anim.slide_from_right);
        secondaryListPane.setAnimation(anim);
        secondaryListPane.setVisibility(View.VISIBLE);
    }

    private void hideSecondaryList() {
        Animation anim = AnimationUtils.loadAnimation(activity,
                R.anim.slide_to_right);
        secondaryListPane.setAnimation(anim);
        secondaryListPane.setVisibility(View.GONE);
    }

    /**
     * Builds the label off the UI thread and applies it on the UI thread. The test uses
     * filterCount() on the whole cache, while the number shown is divisionAbstractCount for
     * currentDivision.
     */
    protected void updateClearFilterButton() {
        // In a background thread, update the label
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                String buttonLabel;
                if (currentFilters.filterCount() > 0) {
                    int count = currentFilters.divisionAbstractCount(activity,
                            currentDivision);
                    buttonLabel = SyncEngine.localizeString(activity,
                            "AbstractsFilterNumSelectedInTrack",
                            "%i %%Abstracts%% Selected - %%Tap to Clear%%");
                    // Only the first "%i" is replaced; for example, a count of 12 turns "%i
                    // %%Abstracts%% Selected - %%Tap to Clear%%" into "12 %%Abstracts%% Selected -
                    // %%Tap to Clear%%".
                    buttonLabel = buttonLabel.replaceFirst("%i",
                            Integer.toString(count));
                } else {
                    // With no filters at all the fixed text appears and the plain colours are used
                    // below.
                    buttonLabel = "Nothing Selected";
                }
                return buttonLabel;
            }

            @Override
            public void onPostExecute(final String buttonLabel) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearFilterType.setText(buttonLabel);
                        // The active or plain colours are chosen from filterCount() again at this
                        // point, not from the value used to build the label.
                        if (currentFilters.filterCount() > 0) {
                            Theming.applyViewColor(filterTextActiveColor,
                                    clearFilterType);
                            clearFilterType
                                    .setBackgroundColor(filterBackgroundActiveColor);
                        } else {
                            Theming.applyViewColor(filterTextColor,
                                    clearFilterType);
                            clearFilterType
                                    .setBackgroundColor(filterBackgroundColor);
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * The title template's %@ is replaced by the division's label; for example, with the default
     * "Filter  by %@" and the Category label this gives "Filter  by Category".
     */
    private void openDivision(Division division) {
        setActionBarTitle(SyncEngine
                .localizeString(activity, "AbstractFilterTitle",
                        "Filter  by %@", "Abstracts")
                .replace("%@", division.displayText));
        cancelButton
                .setText(SyncEngine.localizeString(activity, "Cancel"));
        // Set before the task starts, because the option adapter and the click listener read
        // currentDivision, not the id passed to the task.
        currentDivision = division.id;
        
        new LoadFiltersTask(division.id).execute();
    }

    /* ***********************************************************************
     * Nested Classes
     *********************************************************************** */

    private class InitializeFiltersTask extends
            AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... voids) {
            ListAdapter adapter = null;

            // Built-in fallback colour, replaced by secondary-theme-color when the theme defines
            // it; it serves as both background colours whenever their own keys are missing.
            int fallbackColor = Color.parseColor("#006BBD");
            // Grab the color from the theme
            themeVariables = SyncEngine.getThemeVariables(activity);
            if (themeVariables != null) {
                if (themeVariables.containsKey("secondary-theme-color")) {
                    fallbackColor = Color.parseColor(themeVariables.get(
                            "secondary-theme-color").value);
                }

                // Each of the four colours falls back on its own: the text colours to white and
                // red, the backgrounds to the fallback colour.
                if (themeVariables.containsKey("ev-no-filters-selected-text-color")) {
                    filterTextColor = Color.parseColor(themeVariables
                            .get("ev-no-filters-selected-text-color").value);
                } else {
                    filterTextColor = Color.WHITE;
                }
                if (themeVariables.containsKey("ev-no-filters-selected-bg-color")) {
                    filterBackgroundColor = Color.parseColor(themeVariables
                            .get("ev-no-filters-selected-bg-color").value);
                } else {
                    filterBackgroundColor = fallbackColor;
                }

                if (themeVariables.containsKey("ev-filters-selected-text-color")) {
                    filterTextActiveColor = Color.parseColor(themeVariables
                            .get("ev-filters-selected-text-color").value);
                } else {
                    filterTextActiveColor = Color.RED;
                }
                if (themeVariables.containsKey("ev-filters-selected-bg-color")) {
                    filterBackgroundActiveColor = Color
                            .parseColor(themeVariables
                                    .get("ev-filters-selected-bg-color").value);
                } else {
                    filterBackgroundActiveColor = fallbackColor;
                }
            } else {
                filterTextColor = Color.WHITE;
                filterTextActiveColor = Color.RED;
                filterBackgroundColor = fallbackColor;
                filterBackgroundActiveColor = fallbackColor;
            }

            // The stored cache for this type and preselection becomes savedFilters, and the
            // working copy is built from it, so taps change only currentFilters until Apply.
            savedFilters = AbstractFilterCache.getCache(activity, type,
                    preselectedCategories, preselectedTypes);
            currentFilters = new AbstractFilterCache(savedFilters);

            // Get the divisions for this filter config
            List<String> seedDivisions = currentFilters
                    .getAllDivisions(activity);

            // More than one division gives the division list, but a row is added only when its
            // division has unselected options; for example, if only categories remain, the list
            // has just the Category row.
            if (seedDivisions.size() > 1) {
                setActionBarTitle(SyncEngine.localizeString(activity,
                        "Abstracts", "Abstracts", "Abstracts"));

                // Create the list
                List<Division> divisions = new ArrayList<Division>();
                if (currentFilters
                        .unselectedCategories(
                                activity).size() > 0) {
                    divisions.add(new Division("ABSTRACT_CATEGORY",
                            categoryLabel));
                }
                if (currentFilters
                        .unselectedTypes(activity)
                        .size() > 0) {
                    divisions
                            .add(new Division("ABSTRACT_TYPE", typeLabel));
                }
                adapter = new DivisionListAdapter(activity, divisions);

                isDualPane = true;
            } else { // force single pane
                // Default to selecting the first available division
                currentDivision = seedDivisions.get(0);
                // The options and their database counts are built here, off the UI thread, before
                // the adapter is made.
                List<FilterOption> options = getFilters(currentDivision);

                // Create future title
                String filterTitle = SyncEngine.localizeString(activity,
                        "AbstractFilterTitle", "Filter by %@", "Abstracts")
                        .replace(
                                "%@",
                                (currentDivision
                                        .equals("ABSTRACT_CATEGORY")) ? categoryLabel
                                        : typeLabel);
                setActionBarTitle(filterTitle);

                // Create the list
                adapter = new FilterListAdapter(activity, options);
            }

            return adapter;
        }

        @Override
        public void onPostExecute(final ListAdapter adapter) {
            // The adapter from doInBackground goes into the primary pane in both layouts; only the
            // listeners and controls differ.
            ListView view = (ListView) primaryListPane
                    .findViewById(R.id.filter_list);
            view.setAdapter(adapter);

            if (isDualPane) {
                // Division taps open a sub-list in the secondary pane, and option taps there
                // toggle filters; the listeners stay attached to the ListViews when
                // UpdateDivisionsTask swaps adapters.
                view.setOnItemClickListener(new DivisionClickListener());

                ((ListView) secondaryListPane.findViewById(R.id.filter_list))
                        .setOnItemClickListener(new FilterClickListener());

                clearAll.setVisibility(View.VISIBLE);
                apply.setVisibility(View.GONE);

                filterControls = secondaryListPane
                        .findViewById(R.id.filter_controls);
                clearFilterType = (TextView) filterControls
                        .findViewById(R.id.filter_button);

                cancelButton.setText(SyncEngine.localizeString(activity, "Close"));
                initClearFilterButton();
                
                startDivisionSelectionTimer();
                
                // The autoOpenSubLevelFilter option opens a sub-list at once; "category" and
                // "type" are the recognised values, and any other value leaves the division list
                // showing.
                if (extras != null
                        && extras.containsKey("autoOpenSubLevelFilter")) {
                    String subLevel = extras.getString("autoOpenSubLevelFilter");
                    Division division = null;
                    if (subLevel.equals("category")) {
                        division = new Division(
                                "ABSTRACT_CATEGORY", categoryLabel);
                    } else if (subLevel.equals("type")) {
                        division = new Division("ABSTRACT_TYPE",
                                typeLabel);
                    }

                    if (division != null) {
                        openDivision(division);
                    }
                }
            } else { // single pane style display
                // In single pane the option list sits in the primary pane, so its controls and
                // Apply are shown there and timing starts as filter selection.
                view.setOnItemClickListener(new FilterClickListener());
                startFilterSelectionTimer();
                
                apply.setVisibility(View.VISIBLE);
                clearAll.setVisibility(View.GONE);

                filterControls = primaryListPane
                        .findViewById(R.id.filter_controls);
                filterControls.setVisibility(View.VISIBLE);
                clearFilterType = (TextView) filterControls
                        .findViewById(R.id.filter_button);

                cancelButton.setText(SyncEngine.localizeString(activity,
                        "Cancel"));
                initClearFilterButton();
            }

            // The cancel button becomes visible in both layouts, after its label has been set
            // above.
            cancelButton.setVisibility(View.VISIBLE);
            setActionBarTitle(SyncEngine.localizeString(activity,
                    "Filter %%Abstracts%%"));

        }
    }
    
    /**
     * Rebuilds the division rows after Clear All using the same rule as initial setup: a division
     * appears only if it has unselected options.
     */
    private class UpdateDivisionsTask extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... voids) {
            // Create the list
            List<Division> divisions = new ArrayList<Division>();
            if (currentFilters.unselectedCategories(activity).size() > 0) {
                divisions.add(new Division("ABSTRACT_CATEGORY",
                        SyncEngine.localizeString(activity, "Category",
                                "Category", "Abstracts")));
            }
            if (currentFilters.unselectedTypes(activity).size() > 0) {
                divisions
                        .add(new Division("ABSTRACT_TYPE", SyncEngine
                                .localizeString(activity, "Type",
                                        "Type", "Abstracts")));
            }
            return new DivisionListAdapter(activity, divisions);
        }

        @Override
        public void onPostExecute(final ListAdapter adapter) {
            // onPostExecute already runs on the UI thread, so the runnable runs at once and
            // installs the new adapter.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ((ListView) primaryListPane.findViewById(R.id.filter_list))
                            .setAdapter(adapter);
                }
            });
        }
    }

    /**
     * Division rows show "Filter by <label>" and, when that division has selected filters in
     * currentFilters, a caption counting them.
     */
    private class DivisionListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater inflater;

        List<Division> divisions;
        String abstractFilterTitle;
        String selectedFilterCount;

        public DivisionListAdapter(Context ctx,
                List<Division> divisions) {
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.divisions = divisions;

            // The localized templates are fetched once here; getView fetches them again only if
            // they are still null.
            if (abstractFilterTitle == null) {
                abstractFilterTitle = SyncEngine
                        .localizeString(activity, "AbstractFilterTitle",
                                "Filter by %@", "Abstracts");
            }
            if (selectedFilterCount == null) {
                selectedFilterCount = SyncEngine.localizeString(activity,
                        "selectedAbstractFilterCount", "%i %@ Selected");
            }
        }

        @Override
        public int getCount() {
            return divisions.size();
        }

        @Override
        public Object getItem(int position) {
            return divisions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (abstractFilterTitle == null) {
                abstractFilterTitle = SyncEngine
                        .localizeString(activity, "AbstractFilterTitle",
                                "Filter by %@", "Abstracts");
            }
            if (selectedFilterCount == null) {
                selectedFilterCount = SyncEngine.localizeString(activity,
                        "selectedAbstractFilterCount", "%i %@ Selected");
            }
            ListViewHolder viewHolder;
            // New rows are built through ListUtils with a view holder, and the disclosure icon is
            // loaded only then; recycled rows reuse the holder from the view's tag.
            if (convertView == null) {
                convertView = ListUtils.getListLayout(ctx);
                viewHolder = new ListViewHolder();
                viewHolder.listTitle = (TextView) convertView
                        .findViewById(R.id.list_complex_title);
                viewHolder.listCaption = (TextView) convertView
                        .findViewById(R.id.list_complex_caption);
                viewHolder.arrow = (ImageView) convertView
                        .findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath,
                        viewHolder.arrow, imageDisplayOptions);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) convertView.getTag();
            }

            // Set values
            Division division = divisions.get(position);

            String secondTitle = abstractFilterTitle.replace("%@",
                    division.displayText);

            viewHolder.listTitle.setText(secondTitle);
            // For example, with the default "%i %@ Selected" template, 3 filters give "3 Filters
            // Selected" and 1 gives "1 Filter Selected"; with 0 the caption is hidden.
            int filterCount = currentFilters.divisionFilterCount(division.id);
            if (filterCount > 0) {
                String filterWord = (filterCount == 1) ? "Filter" : "Filters";
                filterWord = SyncEngine.localizeString(activity, filterWord);
                String captionText = selectedFilterCount
                        .replace("%@", filterWord)
                        .replace("%i", Integer.toString(filterCount));
                viewHolder.listCaption.setText(captionText);
                viewHolder.listCaption.setVisibility(View.VISIBLE);
            } else {
                viewHolder.listCaption.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Opens the tapped division; the row item is the Division placed in the list by
     * DivisionListAdapter.
     */
    private class DivisionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            Division division = (Division) parent.getItemAtPosition(position);

            openDivision(division);
        }
    }

    /**
     * Toggles the tapped option in currentFilters under currentDivision, then updates only that
     * row's checkmark instead of redrawing the whole list.
     */
    private class FilterClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            FilterOption option = (FilterOption) parent.getAdapter().getItem(
                    position);
            String filter = option.id;
            // The tag is the ListViewHolder that FilterListAdapter set, so this listener works
            // only on lists backed by that adapter.
            ListViewHolder tag = (ListViewHolder) v.getTag();

            // Membership depends on the option id, whether it is a subfilter, and the open
            // division, so the same id under another division is a separate filter.
            if (currentFilters.containsFilter(currentDivision, filter,
                    option.isSubfilter)) {
                currentFilters.removeFilter(currentDivision, filter,
                        option.isSubfilter);
                tag.arrow.setVisibility(View.INVISIBLE);
            } else {
                currentFilters.addFilter(currentDivision, filter,
                        option.isSubfilter);
                tag.arrow.setVisibility(View.VISIBLE);
            }
            // The clear button's label and colours are recounted after every toggle.
            updateClearFilterButton();

            filtersChanged = true;
        }
    }

    private class LoadFiltersTask extends AsyncTask<Void, Void, ListAdapter> {
        /**
         * The division id is fixed when the task is created, so the query uses the division that
         * was open when it started.
         */
        String current;

        public LoadFiltersTask(String current) {
            this.current = current;
        }

        @Override
        protected ListAdapter doInBackground(Void... voids) {
            // The options and their counts are loaded off the UI thread.
            List<FilterOption> options = getFilters(this.current);

            return new FilterListAdapter(activity, options);
        }

        @Override
        public void onPostExecute(final ListAdapter adapter) {
            // These run before the runnable, which runs at once on the UI thread, so the
            // empty-list check in it can switch the timer back afterwards.
            stopTiming();
            startFilterSelectionTimer();

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ((ListView) secondaryListPane.findViewById(R.id.filter_list))
                            .setAdapter(adapter);
                    showSecondaryList();

                    // Opening a sub-list always shows the filter controls and Apply, and hides
                    // Clear All until closeSubSelection swaps them back.
                    filterControls.setVisibility(View.VISIBLE);
                    apply.setVisibility(View.VISIBLE);
                    clearAll.setVisibility(View.GONE);

                    updateClearFilterButton();

                    if (adapter.getCount() < 1) {
                        startDivisionSelectionTimer();
                    }
                }
            });
        }
    }

    /**
     * Option rows show the localized id, indented by four spaces for subfilters, followed by the
     * count in parentheses, with the checkmark visible when the option is in currentFilters.
     */
    private class FilterListAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater inflater;

        List<FilterOption> filterOptions;
        String abstractFilterTitle;
        String selectedAbstractFilterCount;

        public FilterListAdapter(Context ctx,
                List<FilterOption> filterOptions) {
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.filterOptions = filterOptions;
        }

        @Override
        public int getCount() {
            return filterOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return filterOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder viewHolder;
            if (convertView == null) {
                convertView = ListUtils.getListLayout(ctx);
                viewHolder = new ListViewHolder();
                viewHolder.listTitle = (TextView) convertView
                        .findViewById(R.id.list_complex_title);
                viewHolder.listCaption = (TextView) convertView
                        .findViewById(R.id.list_complex_caption);
                viewHolder.arrow = (ImageView) convertView
                        .findViewById(R.id.arrow);
                // The checkmark image is set once when a row is built; getView then only toggles
                // its visibility.
                viewHolder.arrow.setImageDrawable(checkmarkIcon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) convertView.getTag();
            }

            // Set values
            FilterOption filter = filterOptions.get(position);
            String title = SyncEngine.localizeString(activity, filter.id);
            // For example, a subcategory whose localized name is Imaging, with count 4, shows as "
            // Imaging (4)".
            title = (filter.isSubfilter) ? "    " + title : title;
            title += " (" + filter.count + ")";

            viewHolder.listTitle.setText(title);
            if (currentFilters.containsFilter(currentDivision, filter.id,
                    filter.isSubfilter)) {
                viewHolder.arrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.arrow.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * One row of an option list; a non-null parent marks a subcategory, and count starts at 0
     * until updateCounts fills it.
     */
    private class FilterOption implements Comparable<FilterOption> {
        public String id;
        public String parent;
        public boolean isSubfilter;
        public int count;

        public FilterOption(String id, String parent) {
            this.id = id;
            this.parent = parent;
            // Subfilter status is derived from the parent alone, so top-level options are always
            // created with a null parent.
            this.isSubfilter = (parent != null);
            count = 0;
        }

        @Override
        public int compareTo(FilterOption o) {
            return id.compareTo(o.id);
        }
    }

    /**
     * id is the key the filter caches use, such as ABSTRACT_CATEGORY or ABSTRACT_TYPE, and
     * displayText is the label shown in titles.
     */
    private class Division {
        public String id;
        public String displayText;

        public Division(String id, String displayText) {
            this.id = id;
            this.displayText = displayText;
        }
    }

    /* *************************************************************************
     * Queries and Helpers
     */

    protected List<FilterOption> getFilters(String current) {
        List<FilterOption> filterList = new ArrayList<FilterOption>();
        if (current.equals("ABSTRACT_CATEGORY")) {
            Map<String, Set<String>> categories = currentFilters
                    .unselectedCategories(activity);
            List<String> keys = new ArrayList<String>();
            keys.addAll(categories.keySet());
            // HumanComparer decides the order of the category keys and of each set of subcategory
            // keys.
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String one, String two) {
                    return HumanComparer.compareStringTo(one, two);
                }
            });
            for (String key : keys) {
                if (key.length() < 0) {
                    continue;
                }

                // add the category
                filterList.add(new FilterOption(key, null));

                // add the subcategories
                Set<String> subcategories = categories.get(key);
                // A category with a null or empty subcategory set appears as a single row with no
                // indented children.
                if (subcategories != null && subcategories.size() > 0) {
                    List<String> subKeys = new ArrayList<String>();
                    subKeys.addAll(subcategories);
                    Collections.sort(subKeys, new Comparator<String>() {
                        @Override
                        public int compare(String one, String two) {
                            return HumanComparer.compareStringTo(one, two);
                        }
                    });

                    for (String subkey : subKeys) {
                        if (subkey.length() > 0) {
                            filterList.add(new FilterOption(subkey, key));
                        }
                    }
                }
            }
        } else if (current.equals("ABSTRACT_TYPE")) {
            for (String filter : currentFilters.unselectedTypes(activity)) {
                filterList.add(new FilterOption(filter, null));
            }
        }

        updateCounts(current, filterList);

        return filterList;
    }

    /**
     * Collects every option id, fetches counts for the division, then stores each option's count.
     * Subfilters look up "<sub>_<parent>", matching the keys built in getCategoryCounts, and
     * options with no matching key keep 0.
     */
    protected void updateCounts(String current, List<FilterOption> filterList) {
        // Generate the list
        List<String> filters = new ArrayList<String>();
        for (FilterOption option : filterList) {
            filters.add(option.id);
        }

        Map<String, Integer> counts = new HashMap<String, Integer>();
        if ("ABSTRACT_CATEGORY".equals(current)) {
            counts = getCategoryCounts(filters);
        } else if ("ABSTRACT_TYPE".equals(current)) {
            counts = getTypeCounts(filters);
        }

        // Apply the counts
        for (FilterOption option : filterList) {
            String key = option.id;
            if (option.isSubfilter) {
                // For example, subcategory B under category A looks up "B_A", so the same
                // subcategory name under two parents is counted separately.
                key = key + "_" + option.parent;
            }
            if (counts.containsKey(key)) {
                option.count = counts.get(key);
            }
        }
    }

    /**
     * Counts the abstracts for each category and for each subcategory-and-category pair, skipping
     * rows with an empty or null category and rows where embargoType is 'all' and isEmbargoed is
     * 1.
     */
    protected Map<String, Integer> getCategoryCounts(List<String> filters) {
        Map<String, Integer> counts = new HashMap<String, Integer>();

        QueryBuilder query = new QueryBuilder(
                "SELECT category, subcategory");
        query.addFrom("abstracts");
        query.appendAnd("category <> ''");
        query.appendAnd("category IS NOT NULL");
        query.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        String qualifier = "";

        String params = QueryBuilder.paramsToString(filters);

        // With a non-empty list the rows are limited to those whose category or subCategory is
        // among the option ids, for example "category IN (...) OR subCategory IN (...)"; with an
        // empty list no limit is added.
        if (filters.size() > 0) {
            qualifier = "category IN (" + params + ")";
        }

        if (filters.size() > 0) {
            if (qualifier.length() > 0) {
                qualifier = qualifier + " OR ";
            }
            qualifier = qualifier + "subCategory IN ("
                    + QueryBuilder.paramsToString(filters) + ")";
        }

        if (qualifier.length() > 0) {
            query.appendAnd(qualifier);
        }

        // No bind arguments are passed, because the values are already written into the statement
        // text.
        QueryResults results = FMDatabase.getDatabase(activity).rawQuery(
                query.getQuery(), null);
        // Each row adds one to its category; if it has a non-empty subcategory it also adds one to
        // "<sub>_<category>". For example, rows (A,B), (A,null) and (A,B) give A=3 and B_A=2.
        while (results.moveToNext()) {
            String key = results.getString(0);
            int prev = (counts.containsKey(key)) ? counts.get(key) : 0;
            counts.put(key, prev + 1);

            if (results.isNull(1)) {
                continue;
            }

            key = results.getString(1);
            if (key.length() < 1) {
                continue;
            }

            key = key + "_" + results.getString(0);

            prev = (counts.containsKey(key)) ? counts.get(key) : 0;
            counts.put(key, prev + 1);
        }

        return counts;
    }

    /**
     * Counts the abstracts per type value, with the same embargo exclusion and empty or null
     * check, limited to the given type ids when the list is not empty.
     */
    protected Map<String, Integer> getTypeCounts(List<String> filters) {
        Map<String, Integer> counts = new HashMap<String, Integer>();

        // Create the query
        QueryBuilder query = new QueryBuilder("SELECT type");

        query.appendAnd("type <> ''");
        query.appendAnd("type IS NOT NULL");
        query.addFrom("abstracts");
        query.appendAnd("NOT (embargoType = 'all' AND isEmbargoed == 1)");

        String params = QueryBuilder.paramsToString(filters);
        if (filters.size() > 0) {
            query.appendAnd("type IN (" + params + ")");
        }

        QueryResults results = FMDatabase.getDatabase(activity).rawQuery(
                query.getQuery(), null);

        while (results.moveToNext()) {
            String key = results.getString(0);
            int prev = (counts.containsKey(key)) ? counts.get(key) : 0;
            counts.put(key, prev + 1);
        }
        return counts;
    }
    
    /**
     * Division-level timing uses the type, or "Abstracts" when there is none, as the id and has no
     * sub id.
     */
    protected void startDivisionSelectionTimer() {
        // turn on the timer
        setTimedAction("Abstracts - Filter Type Selection");
        String identifier = (type != null) ? type : "Abstracts";
        setTimedId(identifier);
        setTimedSubId(null);
    }

    /**
     * Filter-level timing uses currentDivision as the sub id, so it must be started after
     * currentDivision is set, as openDivision and the single-pane setup both do.
     */
    protected void startFilterSelectionTimer() {
        // turn on the timer
        setTimedAction("Abstracts - Filter Selection");
        String identifier = (type != null) ? type : "Abstracts";
        setTimedId(identifier);
        setTimedSubId(currentDivision);
    }
}
