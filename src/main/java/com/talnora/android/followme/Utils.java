package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class Utils {
    public static class Graphics {
        public static int dpToPx(Context context, int dp) {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }

    public static class Theming {
        // Colours a TextView's text or an ImageView's image.
        public static void applyViewColor(int color, View view) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(color);
            }
        }

        // Makes the view a text button of the nav bar.
        public static void applyNavBarTheme(Activity activity, TextView view) {
            int padding = Graphics.dpToPx(activity, 8);
            view.setPadding(padding, padding, padding, padding);
            view.setTextColor(Color.WHITE);
            view.setTextSize(16);
            view.setClickable(true);
        }

        // Shows the theme's custom background HTML in a WebView behind the pane's content.
        public static void applyBackgroundWebView(Activity activity, View pane) {
            WebView web = new WebView(activity);
            web.loadData(SyncEngine.getThemeVariables(activity).get("custom-background-html").value, "text/html", "utf-8");
            ((ViewGroup) pane).addView(web, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
