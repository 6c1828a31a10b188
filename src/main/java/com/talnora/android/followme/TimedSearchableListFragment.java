package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.fiber2017.R;

import org.json.JSONObject;

// A screen with a list and the search bar above it.
public abstract class TimedSearchableListFragment extends TimedFragment {
    protected EditText etSearchText;
    protected View searchProgress;
    protected View searchCancel;
    protected View searchHelp;
    protected int scrollPosition = 0;
    private ListAdapter listAdapter;
    private boolean resettingSearchText = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);
        etSearchText = (EditText) view.findViewById(R.id.search_text);
        searchProgress = view.findViewById(R.id.search_progress);
        searchCancel = view.findViewById(R.id.search_cancel);
        searchHelp = view.findViewById(R.id.search_help);
        if (listAdapter != null) {
            ((ListView) view.findViewById(android.R.id.list)).setAdapter(listAdapter);
        }
        return view;
    }

    // Searches as the text changes; the cancel view stops the search.
    protected void initSearchUI(JSONObject listMetrics) {
        etSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!resettingSearchText) {
                    filterList();
                }
            }
        });
        searchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
            }
        });
    }

    public abstract void filterList();

    public String getFilterText() {
        return etSearchText.getText().toString().trim();
    }

    // Empties the search box without starting a search.
    protected void resetSearchText() {
        resettingSearchText = true;
        etSearchText.setText("");
        resettingSearchText = false;
    }

    protected void setSearchBoxHint(String hint) {
        etSearchText.setHint(hint);
    }

    public void cancelSearch() {
        searchProgress.setVisibility(View.GONE);
        searchCancel.setVisibility(View.GONE);
        searchHelp.setVisibility(View.VISIBLE);
    }

    protected void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
    }
}
