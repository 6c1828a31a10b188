package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.fiber2017.R;

import java.util.ArrayList;
import java.util.List;

// Sections of rows, each under a header row unless its header is empty.
public class SeparatedListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> headers = new ArrayList<String>();
    private final List<Adapter> sections = new ArrayList<Adapter>();

    public SeparatedListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
    }

    private int headerRows(int section) {
        return headers.get(section).isEmpty() ? 0 : 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < sections.size(); i++) {
            count += headerRows(i) + sections.get(i).getCount();
        }
        return count;
    }

    // The section's own item, or the header's text on a header row.
    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            int rows = headerRows(i) + sections.get(i).getCount();
            if (position < rows) {
                return position < headerRows(i) ? headers.get(i) : sections.get(i).getItem(position - headerRows(i));
            }
            position -= rows;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isEnabled(position) ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (int i = 0; i < sections.size(); i++) {
            if (position < headerRows(i)) {
                return false;
            }
            position -= headerRows(i) + sections.get(i).getCount();
            if (position < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            int rows = headerRows(i) + sections.get(i).getCount();
            if (position < rows) {
                if (position < headerRows(i)) {
                    TextView header = (TextView) (convertView != null ? convertView
                            : LayoutInflater.from(context).inflate(R.layout.list_header, parent, false));
                    header.setText(headers.get(i));
                    return header;
                }
                return sections.get(i).getView(position - headerRows(i), convertView, parent);
            }
            position -= rows;
        }
        return null;
    }
}
