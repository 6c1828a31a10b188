/*
 * Shows a searchable list of conference abstracts, grouped by letter when long, and opens a detail
 * screen for the tapped one. The static handleAbstractsAction turns action arguments into the
 * fragment to show, and the newAbstractFiltering feature flag decides which. After the activity
 * exists, init reads the arguments and styling metrics and starts filterList. filterList runs
 * SearchAbstractsTask, which calls getAbstracts off the UI thread (direct SQL or the filter
 * cache), hands the rows to setupListAdapter to sort and group, and installs the result. Local
 * broadcasts either redraw rows or rerun the search and refresh the filter button; the type and
 * preselected lists set in init are shared by all of these paths.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.fiber2017.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * A list fragment that is also its own item-click listener; filter state lives in fields read by
 * the background search task.
 */
public class AbstractsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "AbstractsListFragment";
    private static final String CAPTION_CONTEXT = "Abstracts";
    /**
     * A result list longer than this many abstracts gets one section per initial letter; 25 or
     * fewer go into a single section with an empty header key, e.g. 26 results produce letter
     * sections.
     */
    private static final int HEADINGS_THRESHOLD = 25;
    
    /**
     * Set in init from the "default" list metrics; the table and row sub-objects hold padding,
     * background and separator styling.
     */
    JSONObject listMetrics, tableMetrics, rowMetrics;
    ImageView favoriteFilter;
    ImageView visitedFilter;
    /**
     * The search task most recently started by filterList; a running or pending one is cancelled
     * before a new one starts.
     */
    SearchAbstractsTask st;
    /**
     * Flipped by the action bar icons; either one being on forces the direct SQL path in
     * getAbstracts, and filterFavorites also changes the sort order in setupListAdapter.
     */
    boolean filterFavorites = false;
    boolean filterVisited = false;
    /**
     * Drawable ids for the inactive and active states of the two toggle icons.
     */
    int bookmarkIconDrawable = R.drawable.unfavorite_actionbar;
    int bookmarkIconActiveDrawable = R.drawable.favorite_actionbar;
    int visitedIconDrawable = R.drawable.unchecked_actionbar;
    int visitedIconActiveDrawable = R.drawable.checked_actionbar;
    /**
     * Abstract type taken from the "type" argument; null means the SQL search applies no type
     * condition, and the value "poster" (any case) adds the visited toggle.
     */
    String type = null;
    /**
     * Read from the "categories" and "types" arguments; they select the AbstractFilterCache and
     * are passed on to the filter screen.
     */
    List<String> preselectedCategories = null;
    List<String> preselectedTypes = null;
    /**
     * Makes the first filterList in init run at most once for this instance, even if init runs
     * again.
     */
    boolean initialized = false;
    boolean abstractFilterUpdated = false;
    Map<String, ThemeVariable> themeVariables;
    /**
     * Copy of the newAbstractFiltering flag taken in init; decides whether the filter button is
     * set up or the filter controls are hidden.
     */
    boolean filteringEnabled = false;
    /**
     * Tracks whether the filter controls are shown, so show and hide only animate on a real
     * change.
     */
    boolean filterButtonVisible = false;
    /**
     * Written by the background step of updateFilterButton and read afterwards on the UI thread to
     * pick the button colours.
     */
    boolean filtersActive = false;
    /**
     * Denominator shown in the filter button text, refreshed by updateTotalAbstractCount.
     */
    int totalAbstractsForOption = 0;
    /**
     * Button colours for the no-filter and active-filter states, set once in initFilterButton and
     * reused by updateFilterButton.
     */
    int filterTextColor;
    int filterBackgroundColor;
    int filterTextActiveColor;
    int filterBackgroundActiveColor;
    
    public AbstractsListFragment() {
        fragmentTag = TAG;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Saves the first visible row so the next SearchAbstractsTask can scroll back to it when
        // it installs a new adapter.
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
    }
    
    /**
     * Picks the fragment for an abstracts action. With new filtering on, it always returns this
     * fragment carrying the arguments. Otherwise, a given type opens that type's categories or its
     * list, and with no type the choice depends on how many visible types exist and whether any
     * categories exist.
     */
    public static TimedFragment handleAbstractsAction(Context context, HashMap<String, String> args) {
        boolean filteringEnabled = SyncEngine.isFeatureEnabled(context, "newAbstractFiltering", false);

        if (filteringEnabled) {
            TimedFragment frag;
            Bundle fragArgs = new Bundle();

            String type = null;
            if (args.containsKey("type")) {
                type = args.get("type");
                fragArgs.putString("type", type);
            }

            List<String> categories = null;
            if (args.containsKey("categories")) {
                categories = new ArrayList<String>();
                // Comma-separated values become list entries, e.g. "A,B" gives [A, B];
                // String.split drops trailing empty strings, so "A,B," gives the same list.
                String[] split = args.get("categories").split(",");
                for (String c : split)
                    categories.add(c);

                fragArgs.putStringArrayList("categories", (ArrayList<String>) categories);
            }

            List<String> types = null;
            if (args.containsKey("types")) {
                types = new ArrayList<String>();
                String[] split = args.get("types").split(",");
                for (String t : split)
                    types.add(t);

                fragArgs.putStringArrayList("types", (ArrayList<String>) types);
            }

            // Only the presence of the key matters; its value is ignored and stored as true.
            if (args.containsKey("autoOpenFilters")) {
                fragArgs.putBoolean("autoOpenFilters", true);
            }

            if (args.containsKey("autoOpenSubLevelFilter")) {
                fragArgs.putString("autoOpenSubLevelFilter", args.get("autoOpenSubLevelFilter"));
            }

            // Logs the type and preselection as a filter configuration before the fragment is
            // created.
            logAppliedConfiguration(context, type, categories, types);

            frag = new AbstractsListFragment();
            frag.setArguments(fragArgs);

            return frag;
        } else {
            // Without the new filtering, a given type opens its categories if it has any,
            // otherwise the list for that type.
            if (args.containsKey("type")) {
                TimedFragment frag;

                // Looks for at least one abstract of the given type that has a non-empty category
                // and is not hidden by an 'all' embargo; LIMIT 1 stops at the first match.
                if (FMDatabase.queryHasResults(context, "SELECT serverId FROM abstracts WHERE category IS NOT NULL AND length(category) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) AND type = ? LIMIT 1", new String[] { args.get("type") })) {
                    Bundle b = new Bundle();
                    b.putString("type", args.get("type"));
                    
                    frag = new AbstractCategoriesFragment();
                    frag.setArguments(b);
                } else {
                    Bundle b = new Bundle();
                    b.putString("type", args.get("type"));

                    frag = new AbstractsListFragment();
                    frag.setArguments(b);
                }

                return frag;
            }
            
            TimedFragment fragment;

            // Is there a type filter to display?
            QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT DISTINCT type FROM abstracts WHERE NOT (embargoType = 'all' AND isEmbargoed == 1)", null);
            // Throughout, rows with embargoType 'all' and isEmbargoed 1 count as hidden; r counts
            // the distinct visible types.
            boolean hasCategories = FMDatabase.getDatabase(context).queryHasResults("SELECT DISTINCT category FROM abstracts WHERE category IS NOT NULL AND length(category) > 0 AND NOT (embargoType = 'all' AND isEmbargoed == 1) LIMIT 1", null);
            // More than one distinct type with categories opens the launcher, more than one type
            // alone opens the type list, one type with categories opens the categories, and
            // otherwise the plain list opens with no arguments, so its type stays null.
            if (r.getCount() > 1 && hasCategories) { // both types and categories exist
                fragment = new AbstractsLauncherFragment();
            } else if (r.getCount() > 1) { 
                // several types, no categories
                fragment = new AbstractTypesFragment();
            } else if (hasCategories) {
                // single type with categories
                fragment = new AbstractCategoriesFragment();
            } else {
                // no categories at all
                fragment = new AbstractsListFragment();
            }

            return fragment;
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Uses the layout that has both the search box and the filter controls.
        return onCreateView(inflater, container, savedState, R.layout.generic_list_with_search_and_filter);
    }
    
    /**
     * Registers for list broadcasts before init starts the first search; the filter-update
     * broadcast is only listened for when new filtering is on.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setTimedAction(CAPTION_CONTEXT);
        
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("abstractUpdated"));
        if (SyncEngine.isFeatureEnabled(activity, "newAbstractFiltering", false)) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                    new IntentFilter("abstractFilterUpdated"));
        }

        init();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregister call removes the receiver for every filter it was registered with.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }
    
    @Override
    protected void populateActionBarMenuItems(List<View> menuList) {
        favoriteFilter = new ImageView(activity);
        favoriteFilter.setClickable(true);
        favoriteFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterFavorites = !filterFavorites;
                
                resetSearchText();
                filterList();
                
                toggleFavoritesFilter();
            }
        });

        menuList.add(favoriteFilter);
        
        // Sets the icon from the current flag, so a rebuilt menu keeps showing the active state.
        toggleFavoritesFilter();
        
        if (type != null && type.toLowerCase().equals("poster")) {
            visitedFilter = new ImageView(activity);
            visitedFilter.setClickable(true);
            visitedFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterVisited = !filterVisited;
                    
                    resetSearchText();
                    filterList();
                    
                    toggleVisitedFilter();
                }
            });

            menuList.add(visitedFilter);

            toggleVisitedFilter();
        }
    }
    
    /**
     * Only sets the icon to match filterFavorites; the click listener is what flips the flag.
     */
    private void toggleFavoritesFilter() {
        if (filterFavorites)
            favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconActiveDrawable));
        else 
            favoriteFilter.setImageDrawable(activity.getResources().getDrawable(bookmarkIconDrawable));
    }
    
    /**
     * Same as the favourites icon, for the visited flag; it is only called where visitedFilter has
     * been created.
     */
    private void toggleVisitedFilter() {
        if (filterVisited)
            visitedFilter.setImageDrawable(activity.getResources().getDrawable(visitedIconActiveDrawable));
        else 
            visitedFilter.setImageDrawable(activity.getResources().getDrawable(visitedIconDrawable));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter is the SeparatedListAdapter built by setupListAdapter; the clicked
        // abstract's serverId goes to the detail fragment as "id".
        Abstract absObj = (Abstract) parent.getAdapter().getItem(pos);

        Bundle b = new Bundle();
        b.putString("id", absObj.serverId);

        TimedFragment frag = new AbstractDetailFragment();
        frag.setArguments(b);

        addFragment(this, frag);
    }

    @Override
    public void filterList() {
        // A missing or finished task is replaced first. Any task still pending or running,
        // including one just created, is then cancelled and replaced, so each call executes a new
        // task. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older
        // search cannot overwrite a newer result.
        if (st == null || st.getStatus() == AsyncTask.Status.FINISHED) {
            st = new SearchAbstractsTask();
        }

        if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
            st.cancel(true);
            st = new SearchAbstractsTask();
        }

        st.execute();
    }
    
    @Override
    public void cancelSearch() {
        // Also cancels a pending or running search so its result is never installed.
        super.cancelSearch();

        if (st != null) {
            if (st.getStatus() == AsyncTask.Status.RUNNING || st.getStatus() == AsyncTask.Status.PENDING) {
                st.cancel(true);
            }
        }
    }
    
    // Redraws the list rows while keeping the scroll position.
    public void updateUI() {
        // invalidateViews redraws the visible rows from the current adapter without a new query,
        // so row contents refresh but the set of abstracts stays the same.
        ListView v = (ListView) parentView.findViewById(android.R.id.list);
        scrollPosition = v.getFirstVisiblePosition();
        v.invalidateViews();
        if (scrollPosition > 0)
            v.setSelectionFromTop(scrollPosition, 0);
    }
    
    /**
     * "abstractUpdated" only redraws rows. "abstractFilterUpdated" reruns the search and recounts
     * the button, but only when the broadcast type matches this list's type. Examples: list
     * "Poster" with extra "Oral" is ignored, list null with extra "Oral" is ignored, and list null
     * with no extra is handled.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("abstractUpdated")) {
                updateUI();
            } else if (intent.getAction().equals("abstractFilterUpdated")) {
                String type = intent.getStringExtra("type");
                if ((AbstractsListFragment.this.type != null && !AbstractsListFragment.this.type.equals("")) || type != null) {
                    if (AbstractsListFragment.this.type != null && AbstractsListFragment.this.type.equals(type)) {
                        abstractFilterUpdated = true;
                        filterList();
                        updateFilterButton();
                    }
                } else {
                    abstractFilterUpdated = true;
                    filterList();
                    updateFilterButton();
                }
            }
        }
    };
    
    /**
     * True unless the "abstracts" feature is locked.
     */
    public static boolean areAbstractsUnlocked(Context context) {
        return !SyncEngine.isFeatureLocked(context, "abstracts", false);
    }
    
    public static void showUnlockDialog(Activity activity) {
        SyncEngine.handleUnlock(activity, "abstracts", null);
    }
    
    /**
     * Takes the matching ids from the cache chosen by type and preselection and puts them into an
     * IN clause as SQL text rather than bound parameters. There is no ORDER BY here, so the order
     * comes from the sort in setupListAdapter.
     */
    private List<Abstract> getAbstractsFromCache(Context context, String type, List<String> categories, List<String> types) {
        AbstractFilterCache cache = AbstractFilterCache.getCache(context, type, categories, types);
        String abstractIds = QueryBuilder.paramsToString(cache.getMatchingAbstractIds(context));
        
        QueryBuilder b = new QueryBuilder("SELECT DISTINCT abstracts.serverId, abstracts.name, abstracts.alpha, abstracts.embargoDate, abstracts.embargoType, abstracts.sortText ");
        b.addFrom("abstracts");
        // Without filters, the ids are every abstract that this list covers.
        b.appendAnd("serverId IN (" + abstractIds + ")");
        
        List<Abstract> abstracts;
        
        try {
            // Columns are read in SELECT order. embargoDate is stored in seconds and scaled to
            // milliseconds, e.g. 60 becomes 60000 ms after the epoch.
            QueryResults q = FMDatabase.getDatabase(context).rawQuery(b.getQuery(), null);
            abstracts = new ArrayList<Abstract>();
            
            while (q.moveToNext()) {
                Abstract a = new Abstract();
                a.serverId = q.getString(0);
                a.name = q.getString(1);
                if (!q.isNull(2)) a.alpha = q.getString(2);
                if (!q.isNull(3)) a.embargoDate = new Date(q.getLong(3) * 1000);
                if (!q.isNull(4)) a.embargoType = q.getString(4);
                if (!q.isNull(5)) a.sortText = q.getString(5);
                abstracts.add(a);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            abstracts = new ArrayList<Abstract>();
        }
        
        return abstracts;
    }
    
    /**
     * Runs on the search task's background thread. The type parameter shadows the field, so the
     * SQL uses the value passed in by the task.
     */
    private List<Abstract> getAbstracts(Context context, String type, List<String> categories, List<String> types) {
        String searchText = getFilterText();

        // Typed text or a favourite or visited toggle always uses the direct SQL search, even with
        // new filtering on. The filter cache is used only when new filtering is on, the search box
        // is empty and no toggle is on.
        if ((searchText != null && searchText.length() >= 1) || filterFavorites || filterVisited || !SyncEngine.isFeatureEnabled(context, "newAbstractFiltering", false)) {

            // Parses the typed text; its terms are used below only when there is text.
            BooleanSearch bs = new BooleanSearch(context);
            bs.setSearchString(searchText);
            
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT abstracts.serverId, abstracts.name, abstracts.alpha, abstracts.embargoDate, abstracts.embargoType, abstracts.sortText ");
            b.addFrom("abstracts");
            
            // Feature flags decide which extra columns are searched; the author joins are added
            // only when speakers.name will be referenced.
            boolean searchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", false);
            boolean searchAbstracts = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", false);
            
            if (searchAuthor) {
                // Outer joins keep abstracts that have no authors; DISTINCT in the SELECT
                // collapses the repeated rows that several authors produce.
                b.addJoin("LEFT OUTER JOIN abstractAuthors ON abstracts.serverId = abstractAuthors.abstractId ");
                b.addJoin("LEFT OUTER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId ");
            }
            
            // Bound values in the order their placeholders are appended: abstract ids from the
            // user database first, then the type.
            List<String> filterParams = new ArrayList<String>();
            
            // Abstracts with an empty name and those hidden by an 'all' embargo are excluded on
            // this path.
            b.appendAnd("length(abstracts.name) > 0");
            b.appendAnd("NOT (abstracts.embargoType = 'all' AND abstracts.isEmbargoed == 1)");
            
            Cursor cursor = null;
            
            // Both toggles on keeps only abstracts that are tagged, with the tag not deleted, and
            // also have a visit row.
            if (filterVisited && filterFavorites) {
                try {
                    // Ids come from the separate user database, so they are bound as parameters
                    // instead of joined in SQL. With both toggles on, an abstract must have a tag
                    // that is not deleted and also a visit row.
                    cursor = UserDatabase.getDatabase(context).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId WHERE userAbstractTags.deleted IS NULL OR userAbstractTags.deleted = 0", null);

                    // One placeholder per cursor row, counted before the rows are read into
                    // filterParams.
                    b.appendAnd("abstracts.serverId IN (" + b.createQueryPlaceholders(cursor.getCount()) + ")");

                    while (cursor.moveToNext())
                        filterParams.add(cursor.getString(0));
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if (!filterVisited && filterFavorites) {
                try {
                    // Favourites only: every tag not marked deleted.
                    cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted IS NULL or deleted = 0", null);
                    b.appendAnd("abstracts.serverId IN (" + b.createQueryPlaceholders(cursor.getCount()) + ")");
                    
                    while (cursor.moveToNext())
                        filterParams.add(cursor.getString(0));
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if (filterVisited) {
                try {
                    // Visited only: every row in the visits table.
                    cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userAbstractVisits", null);
                    b.appendAnd("abstracts.serverId IN (" + b.createQueryPlaceholders(cursor.getCount()) + ")");

                    while (cursor.moveToNext())
                        filterParams.add(cursor.getString(0));
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            
            if (type != null) {
                b.appendAnd("type = ?");
                filterParams.add(type);
            }
            
            // The text condition is added only for non-empty text that yields at least one search
            // term.
            if (searchText != null && searchText.length() > 0) {
                if (bs.getSearchTerms().size() > 0) {
                    StringBuilder search = new StringBuilder();
                    
                    search.append("(");
                    // The template marks each LIKE pattern with [[@]] and is turned into the final
                    // condition by BooleanSearch.getQuery; IfNull turns a null column into '' so
                    // one null column does not spoil the OR.
                    search.append("IfNull(lower(abstracts.name), '') LIKE '%[[@]]%' OR IfNull(lower(abstracts.keywords), '') LIKE '%[[@]]%'");
                    
                    if (searchAuthor)
                        search.append(" OR IfNull(lower(abstracts.authors), '') LIKE '%[[@]]%'").append(" OR IfNull(lower(speakers.name), '') LIKE '%[[@]]%'");
                    if (searchAbstracts)
                        search.append(" OR IfNull(lower(abstracts.body), '') LIKE '%[[@]]%'");
                        
                    search.append(")");
                    
                    b.appendAnd(bs.getQuery(search.toString()));
                }
            }
            
            // SQL orders by sortText, falling back to name; setupListAdapter sorts the list again
            // anyway.
            b.addOrder("coalesce(upper(abstracts.sortText), upper(abstracts.name))");
            
            String[] params = new String[filterParams.size()];
            params = filterParams.toArray(params);
            
            List<Abstract> abstracts;
    
            try {
                QueryResults q = FMDatabase.getDatabase(context).rawQuery(b.getQuery(), params);
                abstracts = new ArrayList<Abstract>();
                
                while (q.moveToNext()) {
                    Abstract a = new Abstract();
                    a.serverId = q.getString(0);
                    a.name = q.getString(1);
                    if (!q.isNull(2)) a.alpha = q.getString(2);
                    if (!q.isNull(3)) a.embargoDate = new Date(q.getLong(3) * 1000);
                    if (!q.isNull(4)) a.embargoType = q.getString(4);
                    if (!q.isNull(5)) a.sortText = q.getString(5);
                    abstracts.add(a);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                abstracts = new ArrayList<Abstract>();
            }
            
            return abstracts;
        } else {
            return getAbstractsFromCache(context, type, categories, types);
        }
    }
    
    /**
     * Copies the input, sorts it, groups it by section key in a TreeMap and builds one
     * AbstractAdapter per section. With favourites on, abstracts that have a sortText come first,
     * ordered by uppercase sortText and then by name, and the rest follow by name. Example:
     * A(sortText "b"), B(none), C(sortText "a") sort to C, A, B. Otherwise everything is ordered
     * by name with HumanComparer.
     */
    private SeparatedListAdapter setupListAdapter(List<Abstract> abstracts) {
        SeparatedListAdapter sla = new SeparatedListAdapter(activity);
        TreeMap<String, List<Abstract>> sortedAbstracts = new TreeMap<String, List<Abstract>>();
        
        // Sort abstracts based on title
        ArrayList<Abstract> sortedAbstractsInput = new ArrayList<Abstract>();
        
        for (Abstract a : abstracts)
            sortedAbstractsInput.add(a);
        
        Collections.sort(sortedAbstractsInput, new Comparator<Abstract>() {
            @Override
            public int compare(Abstract o1, Abstract o2) {
                if (filterFavorites) {
                    if(o1.sortText != null && o2.sortText == null) {
                        return -1;
                        
                    } else if(o1.sortText == null && o2.sortText != null) {
                        return 1;
                    
                    } else if (o1.sortText != null && o2.sortText != null) {
                        int c = o1.sortText.toUpperCase().compareTo(o2.sortText.toUpperCase());
                        if(c == 0) {
                            return HumanComparer.compareStringTo(o1.name, o2.name);
                        }
                        
                        return c;
                    }
                }
                
                return HumanComparer.compareStringTo(o1.name, o2.name);
            }
        });
        
        // Decided once from the full result count, so a list either gets headings for every
        // section or none at all.
        boolean useHeadings = sortedAbstractsInput.size() > HEADINGS_THRESHOLD;
        
        for (Abstract a : sortedAbstractsInput) {
            // An abstract with a null or empty alpha goes into the section with an empty key.
            String headerName = (useHeadings && a.alpha != null && a.alpha.length() > 0 ? a.alpha.substring(0, 1).toUpperCase() : "");
            List<Abstract> group;
           
            if (!sortedAbstracts.containsKey(headerName)) {
                group = new ArrayList<Abstract>();
                sortedAbstracts.put(headerName, group);
            } else {
                group = sortedAbstracts.get(headerName);
            }
            
            group.add(a);
        }
        
        // Sections are added in ascending key order, so the empty key comes before the letters;
        // within a section the earlier sort order is kept.
        TreeSet<String> sections = new TreeSet<String>(sortedAbstracts.keySet());
        
        for(String s : sections)
            sla.addSection(s,  new AbstractAdapter(activity, this, sortedAbstracts.get(s)));
        
        return sla;
    }
    
    /**
     * Called from onActivityCreated. It loads metrics, theme and the flag, reads the arguments,
     * styles the list and search UI, sets up the filter button and then starts the first search
     * once.
     */
    private void init() {
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");
        themeVariables = SyncEngine.getThemeVariables(activity);

        filteringEnabled = SyncEngine.isFeatureEnabled(activity, "newAbstractFiltering", false);

        searchHelp.setVisibility(View.VISIBLE);
        searchHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });
        
        // Arguments may be absent, e.g. for the plain list created without any; then type and both
        // preselection lists stay null.
        Bundle args = getArguments();
        
        if (args != null) {
            type = args.getString("type");
            preselectedCategories = args.getStringArrayList("categories");
            preselectedTypes = args.getStringArrayList("types");

            // After 1500 ms on the main looper, opens the filter screen, passing the sub-level
            // filter from the arguments or null.
            if (args.getBoolean("autoOpenFilters")) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openFilters(args.getString("autoOpenSubLevelFilter"));
                    }
                }, 1500);
            }
        }

        String abstracts = SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts");
        setActionBarTitle(abstracts);
        setSearchBoxHint(abstracts);
        
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        
        // Table metrics are optional; their padding becomes top and bottom list margins and their
        // colour the list background.
        if (tableMetrics != null) {
            JSONObject padding = tableMetrics.optJSONObject("padding");
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
            lv.setLayoutParams(layout);

            lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
        }

        // The separator thickness is given in dp and converted to pixels for the divider.
        if (rowMetrics.has("separator")) {
            JSONObject separator = rowMetrics.optJSONObject("separator");
            lv.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
            lv.setDividerHeight(Graphics.dpToPx(activity, separator.optInt("thickness")));
        }

        lv.setOnItemClickListener(this);
        lv.setTextFilterEnabled(true);
        
        initSearchUI(listMetrics);

        initFilterButton();

        // Later init calls skip the search, so the list is not reloaded on each one.
        if (!initialized) {
            filterList();

            initialized = true;
        }
    }

    /**
     * With new filtering on, it sets the button colours from theme variables with fallbacks, and a
     * secondary theme colour replaces the fixed fallback background for both states. A worker
     * thread then posts to the UI thread, which adds a scroll listener, shows the button and
     * starts updateFilterButton. With the flag off, the filter controls are removed from the
     * layout.
     */
    public void initFilterButton() {
        if (filteringEnabled) {
            View v = findViewById(R.id.filter_button);
            TextView text = (TextView) v.findViewById(R.id.filter_button_text);
            ImageView icon = (ImageView) v.findViewById(R.id.filter_button_icon);

            // Separate text and background colours for the button with and without active filters.

            int fallbackColor = Color.parseColor("#006BBD");

            if (themeVariables != null) {
                if (themeVariables.containsKey("secondary-theme-color")) {
                    fallbackColor = Color.parseColor(themeVariables.get("secondary-theme-color").value);
                }

                if (themeVariables.containsKey("ev-no-filters-selected-text-color")) {
                    this.filterTextColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-text-color").value);
                } else {
                    this.filterTextColor = Color.WHITE;
                }

                if (themeVariables.containsKey("ev-no-filters-selected-bg-color")) {
                    this.filterBackgroundColor = Color.parseColor(themeVariables.get("ev-no-filters-selected-bg-color").value);
                } else {
                    this.filterBackgroundColor = fallbackColor;
                }

                if (themeVariables.containsKey("ev-filters-selected-text-color")) {
                    this.filterTextActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-text-color").value);
                } else {
                    this.filterTextActiveColor = Color.RED;
                }

                if (themeVariables.containsKey("ev-filters-selected-bg-color")) {
                    this.filterBackgroundActiveColor = Color.parseColor(themeVariables.get("ev-filters-selected-bg-color").value);
                } else {
                    this.filterBackgroundActiveColor = fallbackColor;
                }
            } else {
                this.filterTextColor = Color.WHITE;
                this.filterTextActiveColor = Color.RED;
                this.filterBackgroundColor = fallbackColor;
                this.filterBackgroundActiveColor = fallbackColor;
            }

            v.setBackgroundColor(this.filterBackgroundColor);
            Theming.applyViewColor(this.filterTextColor, text);
            Theming.applyViewColor(this.filterTextColor, icon);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFilters(null);
                }
            });

            Thread t = new Thread(new Runnable() {
                boolean visible = false;

                @Override
                public void run() {
                    visible = true;

                    // Posts only while the activity exists and is not finishing.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (visible) {
                                    ((ListView) parentView.findViewById(android.R.id.list)).setOnScrollListener(new AbsListView.OnScrollListener() {
                                        @Override
                                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                            // Shows the button when all rows, or all but one, fit
                                            // on screen or the list is at its top, and hides it
                                            // otherwise. Example: 10 rows with 9 visible shows it;
                                            // 30 rows with 8 visible shows it at first row 0 and
                                            // hides it at first row 5.
                                            if (visibleItemCount >= totalItemCount - 1) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showFilterButton();
                                                    }
                                                });
                                            } else {
                                                if (firstVisibleItem == 0) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showFilterButton();
                                                        }
                                                    });
                                                } else {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideFilterButton();
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                                            // ignore
                                        }
                                    });

                                    // Show again after a short delay
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            showFilterButton();
                                        }
                                    }, 100);

                                    // Shows the button at once; the delayed call after 100 ms acts
                                    // only if something hid it in between, since showFilterButton
                                    // does nothing when it is already visible.
                                    showFilterButton();
                                }

                                updateFilterButton();
                            }

                        });
                    }
                }
            });

            t.start();
        } else {
            findViewById(R.id.filter_controls).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the filter screen with the same type and preselection, so it works on the same
     * AbstractFilterCache this list reads, and logs the action. The screen is added only when the
     * activity is a FragmentLauncher.
     */
    protected void openFilters(String autoOpenSubLevelFilter) {
        Bundle b = new Bundle();

        if (type != null) {
            b.putString("type", type);
        }

        // The preselection goes along, so the filter screen edits the cache that this list reads.
        if (preselectedCategories != null) {
            b.putStringArrayList("categories", (ArrayList<String>) preselectedCategories);
        }

        if (preselectedTypes != null) {
            b.putStringArrayList("types", (ArrayList<String>) preselectedTypes);
        }

        if (autoOpenSubLevelFilter != null) {
            b.putString("autoOpenSubLevelFilter", autoOpenSubLevelFilter);
        }

        Fragment frag = new AbstractFilterSelectionFragment();
        frag.setArguments(b);

        UserDatabase.logAction(activity, "Abstracts - Opened Filters", type == null ? "Abstracts" : type);

        if (activity != null) {
            if (activity instanceof FragmentLauncher) {
                PanesActivity panesActivity = (PanesActivity) activity;
                panesActivity.addFragment(this, frag);
            }
        }
    }

    /**
     * Works out the button text and filter state off the UI thread, since the cache counts query
     * the database, and then applies text and colours on the UI thread.
     */
    protected void updateFilterButton() {
        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... voids) {
                updateTotalAbstractCount();

                String buttonText;
                AbstractFilterCache cache = AbstractFilterCache.getCache(activity, type, preselectedCategories, preselectedTypes);
                
                if (cache.hasFilters()) {
                    int count = cache.getMatchingAbstractIds(activity).size();

                    int activeFilters = cache.filterCount();
                    // The label is "Filter" only for exactly one active filter, and "Filters" for
                    // any other count, including zero.
                    String filtersLabel = activeFilters == 1 ? "Filter" : "Filters";
                    filtersLabel = SyncEngine.localizeString(activity, filtersLabel);

                    buttonText = SyncEngine.localizeString(activity, "abstractFilterButtonText", "%i Active %@: Displaying %i/%i %%Abstracts%%");
                    // %@ becomes the label, then the three %i markers are filled in order with the
                    // active filter count, the matching count and the total. Example: 2 filters,
                    // 14 matching and 40 total turn the default template's start into "2 Active
                    // Filters: Displaying 14/40".
                    buttonText = buttonText.replace("%@", filtersLabel).replaceFirst("%i", Integer.toString(activeFilters)).replaceFirst("%i", Integer.toString(count)).replaceFirst("%i", Integer.toString(totalAbstractsForOption));

                    filtersActive = true;
                } else {
                    buttonText = SyncEngine.localizeString(activity, "Tap To Filter %%Abstracts%%");

                    filtersActive = false;
                }

                return buttonText;
            }

            @Override
            public void onPostExecute(final String buttonText) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = findViewById(R.id.filter_button);
                        TextView text = (TextView) v.findViewById(R.id.filter_button_text);
                        text.setText(buttonText);
                        ImageView icon = (ImageView) v.findViewById(R.id.filter_button_icon);

                        if (filtersActive) {
                            Theming.applyViewColor(filterTextActiveColor, text);
                            Theming.applyViewColor(filterTextActiveColor, icon);
                            v.setBackgroundColor(filterBackgroundActiveColor);
                        } else {
                            Theming.applyViewColor(filterTextColor, text);
                            Theming.applyViewColor(filterTextColor, icon);
                            v.setBackgroundColor(filterBackgroundColor);
                        }
                    }
                });
            }

        }.execute();
    }

    protected void showFilterButton() {
        // The guard keeps repeated scroll events from restarting the slide-up animation.
        if (!filterButtonVisible) {
            View filterControls = findViewById(R.id.filter_controls);
            filterControls.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_up));
            filterControls.setVisibility(View.VISIBLE);
            filterButtonVisible = true;
        }
    }

    protected void hideFilterButton() {
        // Hides the controls and attaches the slide-down animation, only when they are currently
        // shown.
        if (filterButtonVisible) {
            View filterControls = findViewById(R.id.filter_controls);
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            filterControls.setVisibility(View.GONE);
            filterControls.setAnimation(anim);
            filterButtonVisible = false;
        }
    }

    protected void updateTotalAbstractCount() {
        // Total number of abstracts for this type and preselection
        AbstractFilterCache cache = AbstractFilterCache.getCache(activity, type, preselectedCategories, preselectedTypes);
        // The maximum id count for this type and preselection, used as the "of total" figure in
        // the button text.
        totalAbstractsForOption = cache.getMaxIdCount(activity);
    }

    /**
     * Shows progress, builds the adapter in the background (query, sort and grouping) and installs
     * it on the UI thread.
     */
    private class SearchAbstractsTask extends AsyncTask<Void, Void, SeparatedListAdapter> {
        @Override
        protected void onPreExecute() {
            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);

            // Non-empty search text is logged here on the UI thread; getAbstracts reads the filter
            // text again in the background.
            String searchText = etSearchText.getText().toString();
            if (searchText != null && !searchText.isEmpty()) {
                UserDatabase.logAction(activity, "LocalSearch", searchText, "Abstracts");
            }
        }
        
        @Override
        protected SeparatedListAdapter doInBackground(Void... params) {
            return setupListAdapter(getAbstracts(activity, type, preselectedCategories, preselectedTypes));
        }

        @Override
        public void onPostExecute(SeparatedListAdapter result) {
            setListAdapter(result);

            ListView lv = (ListView) parentView.findViewById(android.R.id.list);

            lv.setFastScrollEnabled(false);
            // Restores the position saved by onPause or updateUI once, then resets it so later
            // searches start at the top.
            if (scrollPosition > 0) {
                lv.setSelectionFromTop(scrollPosition, 0);
                scrollPosition = 0;
            }

            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a throwaway AbstractFilterCache from the type and preselection only to serialise it
     * for the action log; any exception is printed and swallowed, so logging cannot stop
     * handleAbstractsAction.
     */
    private static void logAppliedConfiguration(Context context, String type, List<String> categories, List<String> types) {
        try {
            AbstractFilterCache cache = new AbstractFilterCache("dummy");
            cache.type = type;

            if (categories != null && categories.size() > 0) {
                for (String c : categories) {
                    cache.addFilter("ABSTRACT_CATEGORY", c, false);
                }
            }

            if (types != null && types.size() > 0) {
                for (String t : types) {
                    cache.addFilter("ABSTRACT_TYPE", t, false);
                }
            }

            UserDatabase.logAction(context, "Abstracts - Applied Filter Configuration", CAPTION_CONTEXT, cache.getJson().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
