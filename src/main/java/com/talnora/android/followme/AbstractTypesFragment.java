/*
 * Lists each distinct, non-empty abstract type that has at least one abstract not fully embargoed,
 * in HumanComparer order, and opens the abstracts list for the tapped type. The type is passed as
 * the type entry of the argument map given to handleAbstractsAction, the same kind of map a launch
 * link produces.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.fiber2017.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// A row per type of abstract; a row opens that type's abstracts.
public class AbstractTypesFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public AbstractTypesFragment() {
        fragmentTag = "AbstractTypesFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.plain_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Abstract Types");
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"));
        List<String> types = new ArrayList<String>();
        // The SQL binds nothing, so null is passed as the argument array.
        QueryResults r = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT type FROM abstracts WHERE type IS NOT NULL AND length(type) > 0 AND NOT (embargoType = 'all' AND isEmbargoed = 1)", null);
        while (r.moveToNext()) {
            types.add(r.getString(0));
        }
        // Uses the same comparer as the category sections.
        Collections.sort(types, HumanComparer.STRINGS);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, types));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> args = new HashMap<String, String>();
        // The row's item is the type string itself, since the ArrayAdapter holds the strings
        // directly.
        args.put("type", (String) parent.getItemAtPosition(position));
        addFragment(this, AbstractsListFragment.handleAbstractsAction(activity, args));
    }
}
