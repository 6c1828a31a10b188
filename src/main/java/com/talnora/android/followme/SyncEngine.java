package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Reads what the conference server's sync leaves in FMDatabase. There is no server here.
public class SyncEngine {
    private static final Pattern WORD = Pattern.compile("%%([^%]+)%%");

    public static boolean isFeatureEnabled(Context context, String name, boolean defaultValue) {
        return featureFlag(context, "enabled", name, defaultValue);
    }

    public static boolean isFeatureLocked(Context context, String name, boolean defaultValue) {
        return featureFlag(context, "locked", name, defaultValue);
    }

    private static boolean featureFlag(Context context, String column, String name, boolean defaultValue) {
        QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT " + column + " FROM features WHERE name = ?", new String[] { name });
        try {
            return r.moveToNext() ? r.getLong(0) != 0 : defaultValue;
        } finally {
            r.close();
        }
    }

    // Unlocking needs the conference server: this says that the feature is locked, and unlocks
    // nothing.
    public static void handleUnlock(Activity activity, String name, Runnable callback) {
        new AlertDialog.Builder(activity)
                .setMessage(localizeString(activity, "This feature is locked."))
                .setPositiveButton(localizeString(activity, "OK"), null)
                .show();
    }

    public static String localizeString(Context context, String key) {
        return localizeString(context, key, null, null);
    }

    public static String localizeString(Context context, String key, String defaultValue) {
        return localizeString(context, key, defaultValue, null);
    }

    // The localized text of key (in that context where one is given), else the default, else the
    // key; each %%Word%% in it becomes the localized Word.
    public static String localizeString(Context context, String key, String defaultValue, String localizationContext) {
        String value = defaultValue != null ? defaultValue : key;
        QueryResults r = localizationContext == null
                ? FMDatabase.getDatabase(context).rawQuery("SELECT value FROM localizations WHERE name = ?", new String[] { key })
                : FMDatabase.getDatabase(context).rawQuery("SELECT value FROM localizations WHERE name = ? AND context = ?", new String[] { key, localizationContext });
        try {
            if (r.moveToNext() && !r.isNull(0)) {
                value = r.getString(0);
            }
        } finally {
            r.close();
        }
        Matcher m = WORD.matcher(value);
        StringBuffer localized = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(localized, Matcher.quoteReplacement(localizeString(context, m.group(1))));
        }
        return m.appendTail(localized).toString();
    }

    public static Map<String, ThemeVariable> getThemeVariables(Context context) {
        Map<String, ThemeVariable> variables = new HashMap<String, ThemeVariable>();
        QueryResults r = FMDatabase.getDatabase(context).rawQuery("SELECT name, value FROM themeVariables", null);
        while (r.moveToNext()) {
            variables.put(r.getString(0), new ThemeVariable(r.getString(0), r.getString(1)));
        }
        return variables;
    }

    public static JSONObject getListMetrics(Context context, String name) {
        ThemeVariable metrics = getThemeVariables(context).get("list-metrics-" + name);
        if (metrics != null) {
            try {
                return new JSONObject(metrics.value);
            } catch (JSONException e) {
                FMApplication.handleSilentException(e);
            }
        }
        return new JSONObject(Collections.singletonMap("row", new JSONObject()));
    }

    public static String getThemeResourceUrl(Context context, String name) {
        File file = new File(context.getFilesDir(), "theme/" + name + ".png");
        return file.exists() ? Uri.fromFile(file).toString() : null;
    }
}
