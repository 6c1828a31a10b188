package com.talnora.android.followme;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

// The screens' bar, over the activity's action bar: a title and views on its right.
public class NavBar {
    private final Activity activity;
    private final ActionBar bar;

    public NavBar(Activity activity) {
        this.activity = activity;
        this.bar = activity.getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#006BBD")));
    }

    public void setTitle(String title) {
        SpannableString text = new SpannableString(title == null ? "" : title);
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        bar.setTitle(text);
    }

    public void setIconEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    // The views on the right of the bar.
    public LinearLayout getRightViews() {
        if (!(bar.getCustomView() instanceof LinearLayout)) {
            bar.setCustomView(new LinearLayout(activity), new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
            bar.setDisplayShowCustomEnabled(true);
        }
        return (LinearLayout) bar.getCustomView();
    }

    public void addViewToRight(View view) {
        LinearLayout right = getRightViews();
        if (view.getParent() == right) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        right.addView(view);
    }

    public void removeViewFromRight(View view) {
        getRightViews().removeView(view);
    }
}
