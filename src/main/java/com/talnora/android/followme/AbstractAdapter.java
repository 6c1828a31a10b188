/*
 * Fills a list with abstracts, one row each: the name as title, a caption shown only while an
 * embargo lasts, and an icon that is a favourite star or a plain arrow. Its two static helpers are
 * also used by the detail screen, so both screens word embargoes and judge favourites the same
 * way. Each bound row runs one query against the user database to find its favourite state.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.fiber2017.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

// A row per abstract: its name, its embargo, and whether it is a favourite.
public class AbstractAdapter extends BaseAdapter {
    private final Context context;
    private final List<Abstract> abstracts;

    /**
     * Holds the list itself rather than a copy, and positions index straight into it.
     */
    public AbstractAdapter(Context context, TimedFragment fragment, List<Abstract> abstracts) {
        this.context = context;
        this.abstracts = abstracts;
    }

    // "Embargoed until <date>" while the abstract's embargo lasts, else null.
    public static String embargoCaption(Context context, String embargoType, Date embargoDate) {
        // There is no caption without an embargo type or a date, or once the date is not after
        // now, so an embargo ending at this very moment already shows nothing.
        if (embargoType == null || embargoType.isEmpty() || embargoDate == null || !embargoDate.after(new Date())) {
            return null;
        }
        return SyncEngine.localizeString(context, "Embargoed until") + " " + DateFormat.getDateTimeInstance().format(embargoDate);
    }

    public static boolean isFavorite(Context context, String serverId) {
        // A tag row counts only while deleted is null or 0, because the detail screen unfavourites
        // by setting deleted to 1 rather than by removing the row.
        Cursor c = UserDatabase.getDatabase(context).rawQuery("SELECT serverId FROM userAbstractTags WHERE serverId = ? AND (deleted IS NULL OR deleted = 0)", new String[] { serverId });
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    @Override
    public int getCount() {
        return abstracts.size();
    }

    @Override
    public Object getItem(int position) {
        return abstracts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        // A recycled row already carries its holder in its tag, so the findViewById lookups run
        // only once per row view.
        if (convertView == null) {
            convertView = ListUtils.getListLayout(context);
            holder = new ListViewHolder();
            holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }
        Abstract a = abstracts.get(position);
        holder.listTitle.setText(a.name);
        String caption = embargoCaption(context, a.embargoType, a.embargoDate);
        holder.listCaption.setText(caption);
        // With no caption the caption view is hidden and the title stands alone; setting VISIBLE
        // again is needed because a recycled view may have been hidden for an earlier row.
        holder.listCaption.setVisibility(caption == null ? View.GONE : View.VISIBLE);
        holder.arrow.setImageResource(isFavorite(context, a.serverId) ? R.drawable.favorite_actionbar : R.drawable.disclosure);
        return convertView;
    }
}
