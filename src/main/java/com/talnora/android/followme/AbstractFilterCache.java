/*
 * Holds the user's chosen filters for one abstracts screen and turns them into queries against the
 * conference database. A cache is identified by the screen's fixed type, category list and type
 * list. getCache loads the filters from shared preferences under that key, and saveCache writes
 * them back as JSON. Each of the two divisions, categories and types, has plain filters plus
 * subfilters that match on subCategory. Every query method starts from covered, the abstracts the
 * screen shows at all, and narrows that set by the chosen filters.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnora.android.followme.DataClasses.QueryResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The user's filter choice for one abstracts configuration (type, preselected categories and
// preselected types), kept between runs.
public class AbstractFilterCache {
    /**
     * The divisions that copying, counting and saving loop over; filters stored under any other
     * division name are not copied, counted by filterCount or saved.
     */
    private static final String[] DIVISIONS = { "ABSTRACT_CATEGORY", "ABSTRACT_TYPE" };

    /**
     * Preference key, built by getCache from the screen's configuration.
     */
    private final String name;
    public String type;
    private List<String> categories;
    private List<String> types;
    /**
     * Maps each division to its chosen values; subfilters holds the chosen subcategories in the
     * same shape.
     */
    private final Map<String, Set<String>> filters = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> subfilters = new HashMap<String, Set<String>>();

    public AbstractFilterCache(String name) {
        this.name = name;
    }

    /**
     * The filter sets are copied into new sets, so editing the copy leaves other untouched, while
     * the category and type lists are shared references.
     */
    public AbstractFilterCache(AbstractFilterCache other) {
        this(other.name);
        type = other.type;
        categories = other.categories;
        types = other.types;
        for (String division : DIVISIONS) {
            filters(division, false).addAll(other.filters(division, false));
            filters(division, true).addAll(other.filters(division, true));
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("abstractFilters", Context.MODE_PRIVATE);
    }

    public static AbstractFilterCache getCache(Context context, String type, List<String> categories, List<String> types) {
        // The key comes from the lists' string forms: for type Poster, categories [A, B] and no
        // types it is Poster|[A, B]|null, so the same categories in another order get a separate
        // cache.
        AbstractFilterCache cache = new AbstractFilterCache(type + "|" + categories + "|" + types);
        cache.type = type;
        cache.categories = categories;
        cache.types = types;
        // If nothing is saved yet, the cache starts with no filters.
        String saved = preferences(context).getString(cache.name, null);
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                for (String division : DIVISIONS) {
                    JSONObject d = json.optJSONObject(division);
                    for (boolean isSubfilter : new boolean[] { false, true }) {
                        // A missing division reads as empty, but a division lacking its filters or
                        // subfilters array throws, and any filters read before that point stay in
                        // the cache.
                        JSONArray values = d == null ? new JSONArray() : d.getJSONArray(isSubfilter ? "subfilters" : "filters");
                        for (int i = 0; i < values.length(); i++) {
                            cache.addFilter(division, values.getString(i), isSubfilter);
                        }
                    }
                }
            } catch (JSONException e) {
                // A bad saved value is logged, and the cache is returned with whatever was read.
                FMApplication.handleSilentException(e);
            }
        }
        return cache;
    }

    public static void saveCache(Context context, AbstractFilterCache cache) {
        // apply writes in the background. The saved JSON includes type, but getCache takes type
        // from its argument instead.
        preferences(context).edit().putString(cache.name, cache.getJson().toString()).apply();
    }

    /**
     * Creates the set on first use, so callers never get null and even a read of an unseen
     * division leaves an empty sorted set behind.
     */
    private Set<String> filters(String division, boolean isSubfilter) {
        Map<String, Set<String>> map = isSubfilter ? subfilters : filters;
        if (!map.containsKey(division)) {
            map.put(division, new TreeSet<String>());
        }
        return map.get(division);
    }

    public void addFilter(String division, String filter, boolean isSubfilter) {
        filters(division, isSubfilter).add(filter);
    }

    public void removeFilter(String division, String filter, boolean isSubfilter) {
        filters(division, isSubfilter).remove(filter);
    }

    public boolean containsFilter(String division, String filter, boolean isSubfilter) {
        return filters(division, isSubfilter).contains(filter);
    }

    public void clearFilters(String division) {
        filters(division, false).clear();
        filters(division, true).clear();
    }

    public void clearAllFilters() {
        // Empties both maps; filters recreates empty sets on next use.
        filters.clear();
        subfilters.clear();
    }

    public int divisionFilterCount(String division) {
        return filters(division, false).size() + filters(division, true).size();
    }

    public int filterCount() {
        int count = 0;
        for (String division : DIVISIONS) {
            count += divisionFilterCount(division);
        }
        return count;
    }

    public boolean hasFilters() {
        return filterCount() > 0;
    }

    public JSONObject getJson() {
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("type", type);
        for (String division : DIVISIONS) {
            Map<String, Object> d = new HashMap<String, Object>();
            // Because the sets are TreeSets, the saved arrays come out sorted.
            d.put("filters", new JSONArray(filters(division, false)));
            d.put("subfilters", new JSONArray(filters(division, true)));
            json.put(division, new JSONObject(d));
        }
        return new JSONObject(json);
    }

    // The abstracts that this configuration covers, before any filter.
    private QueryBuilder covered(String select, List<String> params) {
        QueryBuilder q = new QueryBuilder(select);
        q.addFrom("abstracts");
        q.appendAnd("NOT (embargoType = 'all' AND isEmbargoed = 1)");
        if (type != null) {
            q.appendAnd("type = ?");
            params.add(type);
        }
        if (categories != null && !categories.isEmpty()) {
            q.appendAnd("category IN (" + QueryBuilder.createQueryPlaceholders(categories.size()) + ")");
            params.addAll(categories);
        }
        if (types != null && !types.isEmpty()) {
            q.appendAnd("type IN (" + QueryBuilder.createQueryPlaceholders(types.size()) + ")");
            params.addAll(types);
        }
        return q;
    }

    // Any one of the division's filters: a category filter on category, a subfilter on
    // subCategory, a type filter on type.
    private void matchDivision(QueryBuilder q, List<String> params, String division) {
        // For ABSTRACT_CATEGORY with filter Oncology and subfilter Lung, params gain Oncology then
        // Lung, and the clause matches abstracts in that category or in that subcategory; for
        // ABSTRACT_TYPE the plain filters are tested against type.
        Set<String> f = filters(division, false), sub = filters(division, true);
        q.appendAnd(("ABSTRACT_CATEGORY".equals(division) ? "category" : "type") + " IN (" + QueryBuilder.createQueryPlaceholders(f.size())
                + ") OR subCategory IN (" + QueryBuilder.createQueryPlaceholders(sub.size()) + ")");
        params.addAll(f);
        params.addAll(sub);
    }

    private static List<String[]> rows(Context context, QueryBuilder q, List<String> params) {
        List<String[]> rows = new ArrayList<String[]>();
        // Every column is read as a string; QueryResults closes itself once moveToNext runs past
        // the last row, so no close is needed here.
        QueryResults r = FMDatabase.getDatabase(context).rawQuery(q.getQuery(), params.toArray(new String[0]));
        while (r.moveToNext()) {
            String[] row = new String[r.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = r.getString(i);
            }
            rows.add(row);
        }
        return rows;
    }

    public int getMaxIdCount(Context context) {
        List<String> params = new ArrayList<String>();
        // The number of abstracts the screen covers with no filters applied.
        return rows(context, covered("SELECT serverId", params), params).size();
    }

    public List<String> getMatchingAbstractIds(Context context) {
        List<String> params = new ArrayList<String>();
        QueryBuilder q = covered("SELECT serverId", params);
        // A division with no filters adds no clause, so with no filters at all every covered id is
        // returned; each filtered division adds its own clause through appendAnd.
        for (String division : DIVISIONS) {
            if (divisionFilterCount(division) > 0) {
                matchDivision(q, params, division);
            }
        }
        List<String> ids = new ArrayList<String>();
        for (String[] row : rows(context, q, params)) {
            ids.add(row[0]);
        }
        return ids;
    }

    public int divisionAbstractCount(Context context, String division) {
        // With no filters in the division the count is 0, not the covered total.
        if (divisionFilterCount(division) == 0) {
            return 0;
        }
        List<String> params = new ArrayList<String>();
        QueryBuilder q = covered("SELECT serverId", params);
        matchDivision(q, params, division);
        return rows(context, q, params).size();
    }

    public Map<String, Set<String>> unselectedCategories(Context context) {
        Map<String, Set<String>> categoryMap = new HashMap<String, Set<String>>();
        List<String> params = new ArrayList<String>();
        QueryBuilder q = covered("SELECT DISTINCT category, subCategory", params);
        q.appendAnd("category IS NOT NULL AND category <> ''");
        for (String[] row : rows(context, q, params)) {
            // Skips categories that the configuration already lists.
            if (categories != null && categories.contains(row[0])) {
                continue;
            }
            // A category without subcategories still gets an entry, with an empty set.
            if (!categoryMap.containsKey(row[0])) {
                categoryMap.put(row[0], new TreeSet<String>());
            }
            if (row[1] != null && !row[1].isEmpty()) {
                categoryMap.get(row[0]).add(row[1]);
            }
        }
        return categoryMap;
    }

    public List<String> unselectedTypes(Context context) {
        List<String> typeList = new ArrayList<String>();
        List<String> params = new ArrayList<String>();
        QueryBuilder q = covered("SELECT DISTINCT type", params);
        q.appendAnd("type IS NOT NULL AND type <> ''");
        for (String[] row : rows(context, q, params)) {
            // The query already excludes NULL and empty types, so row[0] is non-null; the fixed
            // type and the listed types are left out.
            if (!row[0].equals(type) && (types == null || !types.contains(row[0]))) {
                typeList.add(row[0]);
            }
        }
        // Ordered by HumanComparer.STRINGS, like the other abstract lists.
        Collections.sort(typeList, HumanComparer.STRINGS);
        return typeList;
    }

    // The divisions that this configuration leaves open, whether or not they still have options:
    // a list of one type is filtered by category alone.
    public List<String> getAllDivisions(Context context) {
        List<String> divisions = new ArrayList<String>();
        divisions.add("ABSTRACT_CATEGORY");
        if (type == null) {
            divisions.add("ABSTRACT_TYPE");
        }
        return divisions;
    }
}
