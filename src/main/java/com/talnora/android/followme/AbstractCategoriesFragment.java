/*
 * Lists the abstracts that are not fully embargoed, optionally only those of one type, under a
 * header per category. Rows from the conference database become Abstract objects bucketed by
 * category. Categories come out in HumanComparer order, each section is sorted by name, and
 * abstracts without a category go to a final Other section. Tapping a row opens the detail screen
 * with that abstract's serverId.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.fiber2017.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// The abstracts (of one type, where the argument "type" gives one) in a section per category.
public class AbstractCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public AbstractCategoriesFragment() {
        fragmentTag = "AbstractCategoriesFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.plain_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments or no type, every type is listed and the timed id is null.
        String type = getArguments() != null ? getArguments().getString("type") : null;
        setTimedAction("Abstract Categories");
        setTimedId(type);
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"));

        QueryBuilder b = new QueryBuilder("SELECT serverId, name, alpha, embargoDate, embargoType, sortText, category");
        b.addFrom("abstracts");
        // Leaves out abstracts whose whole content is embargoed; other embargo types still appear,
        // with a caption.
        b.appendAnd("NOT (embargoType = 'all' AND isEmbargoed = 1)");
        if (type != null) {
            b.appendAnd("type = ?");
        }
        // The type is bound only when its clause was added, so the placeholders and arguments stay
        // in step.
        QueryResults q = FMDatabase.getDatabase(activity).rawQuery(b.getQuery(), type != null ? new String[] { type } : null);
        // A TreeMap ordered by HumanComparer.STRINGS yields the sections in that order when
        // iterated below, and a category seen again reuses its list.
        Map<String, List<Abstract>> categories = new TreeMap<String, List<Abstract>>(HumanComparer.STRINGS);
        List<Abstract> other = new ArrayList<Abstract>();
        while (q.moveToNext()) {
            Abstract a = new Abstract();
            a.serverId = q.getString(0);
            a.name = q.getString(1);
            a.alpha = q.getString(2);
            // embargoDate is stored in seconds and Date wants milliseconds, hence the factor of
            // 1000; a NULL column leaves the date null, which embargoCaption treats as no embargo.
            if (!q.isNull(3)) a.embargoDate = new Date(q.getLong(3) * 1000);
            a.embargoType = q.getString(4);
            a.sortText = q.getString(5);
            String category = q.getString(6);
            // Both NULL and empty categories go to Other.
            if (category == null || category.isEmpty()) {
                other.add(a);
            } else {
                if (!categories.containsKey(category)) {
                    categories.put(category, new ArrayList<Abstract>());
                }
                categories.get(category).add(a);
            }
        }

        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        for (Map.Entry<String, List<Abstract>> e : categories.entrySet()) {
            adapter.addSection(e.getKey(), new AbstractAdapter(activity, this, sortByName(e.getValue())));
        }
        // Other is added only when it has rows, and always after the named categories.
        if (!other.isEmpty()) {
            adapter.addSection(SyncEngine.localizeString(activity, "Other"), new AbstractAdapter(activity, this, sortByName(other)));
        }
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    private static List<Abstract> sortByName(List<Abstract> abstracts) {
        // Sorts in place and returns the same list, so each section's list is reordered as it is
        // handed to its adapter.
        Collections.sort(abstracts, new Comparator<Abstract>() {
            @Override
            public int compare(Abstract one, Abstract two) {
                return HumanComparer.compareStringTo(one.name, two.name);
            }
        });
        return abstracts;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle b = new Bundle();
        // Only the serverId is passed; the detail screen reads everything else from the database.
        b.putString("id", ((Abstract) parent.getItemAtPosition(position)).serverId);
        TimedFragment frag = new AbstractDetailFragment();
        frag.setArguments(b);
        addFragment(this, frag);
    }
}
