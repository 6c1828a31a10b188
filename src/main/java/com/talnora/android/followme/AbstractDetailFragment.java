/*
 * Shows one abstract, found by the serverId in its arguments, and keeps two per-user flags for it
 * in the user database. onActivityCreated reads the abstract and remembers its type;
 * populateActionBarMenuItems then builds the favourite button and, for posters, the visited
 * button. Each toggle writes to the user database and then calls changed, which logs the action,
 * redraws the icons from the database and broadcasts abstractUpdated.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.fiber2017.R;

import java.util.Date;
import java.util.List;

// One abstract (argument "id"): its name, authors and body, with the favourite toggle and, for
// posters, the visited toggle.
public class AbstractDetailFragment extends TimedFragment {
    /**
     * serverId of the shown abstract, taken from the id argument.
     */
    String id;
    /**
     * Type of the abstract. It stays null until onActivityCreated finds the row, and it decides
     * whether the visited toggle is offered.
     */
    String type;
    ImageView favorite;
    ImageView visited;

    public AbstractDetailFragment() {
        fragmentTag = "AbstractDetailFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.abstract_detail);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments carrying id are required here; unlike the categories screen there is no null
        // check.
        id = getArguments().getString("id");
        setTimedAction("Abstract Detail");
        setTimedId(id);
        setActionBarTitle(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", "Abstracts"));

        QueryResults q = FMDatabase.getDatabase(activity).rawQuery("SELECT name, authors, body, embargoType, embargoDate, type FROM abstracts WHERE serverId = ?", new String[] { id });
        // If no row matches, the views stay as inflated and type stays null.
        if (q.moveToNext()) {
            // While the embargo lasts, the body view shows the embargo caption instead of the
            // body; the date column is in seconds, as elsewhere.
            String embargo = AbstractAdapter.embargoCaption(activity, q.getString(3), q.isNull(4) ? null : new Date(q.getLong(4) * 1000));
            ((TextView) findViewById(R.id.detail_name)).setText(q.getString(0));
            ((TextView) findViewById(R.id.detail_authors)).setText(q.getString(1));
            ((TextView) findViewById(R.id.detail_body)).setText(embargo != null ? embargo : q.getString(2));
            type = q.getString(5);
        }
        // Closed explicitly because the single moveToNext that found a row leaves the results
        // open.
        q.close();
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuList) {
        favorite = new ImageView(activity);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of what the database holds now, not of what the
                // icon shows.
                boolean favorited = !AbstractAdapter.isFavorite(activity, id);
                ContentValues row = new ContentValues();
                row.put("serverId", id);
                // Unfavouriting keeps the row with deleted set to 1, and CONFLICT_REPLACE replaces
                // a row whose constraints clash with the new one instead of failing.
                row.put("deleted", favorited ? 0 : 1);
                UserDatabase.getDatabase(activity).insertWithOnConflict("userAbstractTags", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                changed(favorited ? "Abstract - Favorited" : "Abstract - Unfavorited");
            }
        });
        menuList.add(favorite);

        // Only posters, in any letter case, get the visited toggle.
        if (type != null && type.toLowerCase().equals("poster")) {
            visited = new ImageView(activity);
            visited.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SQLiteDatabase db = UserDatabase.getDatabase(activity);
                    // Visits are real rows: unvisiting deletes every row for this abstract, and
                    // visiting inserts one.
                    if (isVisited()) {
                        db.delete("userAbstractVisits", "serverId = ?", new String[] { id });
                        changed("Abstract - Unvisited");
                    } else {
                        ContentValues row = new ContentValues();
                        row.put("serverId", id);
                        db.insert("userAbstractVisits", null, row);
                        changed("Abstract - Visited");
                    }
                }
            });
            menuList.add(visited);
        }
        // Sets the icons from the database before the buttons are shown.
        updateIcons();
    }

    private boolean isVisited() {
        Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM userAbstractVisits WHERE serverId = ?", new String[] { id });
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    private void updateIcons() {
        favorite.setImageResource(AbstractAdapter.isFavorite(activity, id) ? R.drawable.favorite_actionbar : R.drawable.unfavorite_actionbar);
        // visited is null when the abstract is not a poster.
        if (visited != null) {
            visited.setImageResource(isVisited() ? R.drawable.checked_actionbar : R.drawable.unchecked_actionbar);
        }
    }

    // Logs the toggle, redraws its icon and tells the lists.
    private void changed(String action) {
        UserDatabase.logAction(activity, action, id);
        updateIcons();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("abstractUpdated"));
    }
}
