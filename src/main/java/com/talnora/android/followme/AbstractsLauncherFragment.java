/*
 * Shows a two-row menu with localized labels, Types then Categories, and pushes the matching
 * screen when a row is tapped.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnora.android.followme.fiber2017.R;

import java.util.Arrays;

// Offers the abstracts by type and by category.
public class AbstractsLauncherFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public AbstractsLauncherFragment() {
        fragmentTag = "AbstractsLauncherFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.plain_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Abstracts Launcher");
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"));
        ListView lv = (ListView) findViewById(android.R.id.list);
        // The row order must match the position test in onItemClick, where row 0 opens the types
        // screen.
        lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList(
                SyncEngine.localizeString(activity, "Types"), SyncEngine.localizeString(activity, "Categories"))));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any position other than 0 opens the categories screen with no type argument, so that
        // screen covers every type.
        addFragment(this, position == 0 ? new AbstractTypesFragment() : new AbstractCategoriesFragment());
    }
}
