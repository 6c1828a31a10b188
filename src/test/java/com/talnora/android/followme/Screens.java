/*
 * Seeds the app's content and user databases, starts FMPanesActivity from a view intent, and runs
 * the main looper until the screens have updated. Reading works from the fragment in the content
 * pane down to its front visible ListView, building each row's view to take its text. tap and
 * click act on those views and then settle themselves, so callers only need to settle after their
 * own direct view changes. Data must be written before start for the first screen to see it.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Starts the app as a user does and reads what it shows.
class Screens {
    /**
     * Each statement runs on its own; one that fails throws, and the rest are not run.
     */
    static void sql(String... statements) {
        for (String s : statements) {
            FMDatabase.getDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(s);
        }
    }

    /**
     * alpha is the name's first character, so the name must not be empty; a null category or
     * subcategory is stored as NULL.
     */
    static void addAbstract(String id, String name, String type, String category, String subCategory) {
        ContentValues row = new ContentValues();
        row.put("serverId", id);
        row.put("name", name);
        row.put("alpha", name.substring(0, 1));
        row.put("type", type);
        row.put("category", category);
        row.put("subCategory", subCategory);
        row.put("isEmbargoed", 0);
        FMDatabase.getDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("abstracts", null, row);
    }

    static void userSql(String... statements) {
        for (String s : statements) {
            UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).execSQL(s);
        }
    }

    static FMPanesActivity start(String uri) {
        // Runs AsyncTask work inline on the calling thread, so loads finish during setup and
        // settling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null or empty URI leaves the intent without data, which opens the default screen.
        if (uri != null && !uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        // setup() takes the activity through create, start and resume before the first settle.
        FMPanesActivity activity = Robolectric.buildActivity(FMPanesActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    // Lets posted work, timers and the app's own threads run.
    static void settle() {
        // Six rounds each advance the paused main looper by 100 ms and sleep 20 ms of real time,
        // so other threads can post results; the final idle runs anything they posted during the
        // last sleep.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment top(FMPanesActivity activity) {
        // Returns null when no fragment fills the content pane, as in the locked-feature case.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    // The shown list of the top screen, the one in front where panes overlap.
    static ListView list(FMPanesActivity activity) {
        return visibleList(top(activity).getView());
    }

    /**
     * Searches depth first from the last child to the first, so the child drawn in front wins; a
     * hidden subtree is skipped whole.
     */
    private static ListView visibleList(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof ListView) {
            return (ListView) v;
        }
        // For a view that is not a ViewGroup, the start index is -1 and the loop is skipped.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            ListView found = visibleList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The text of each row of the shown list, a header's too.
    static List<String> rows(FMPanesActivity activity) {
        // A visible list is required; with none, list is null and the next call fails.
        ListView list = list(activity);
        List<String> rows = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row view is built fresh, with no view to recycle, so the text matches the
            // current data.
            rows.add(text(adapter.getView(i, null, list)).trim());
        }
        return rows;
    }

    /**
     * Hidden views add nothing, and each TextView adds its text plus one space, so texts in
     * separate views come out space-separated.
     */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    // Taps the shown list's first row whose text starts with the given one.
    static void tap(FMPanesActivity activity, String row) {
        ListView list = list(activity);
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // The first row with that prefix wins.
            if (rows.get(i).startsWith(row)) {
                // Uses the position as the item id too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows);
    }

    // Clicks the nav bar's view with that text, or at that index, then answers a dialog.
    static void click(FMPanesActivity activity, Object item, boolean answerYes) {
        List<View> items = navItems(activity);
        View v = null;
        for (View candidate : items) {
            // Equality with a String never holds for an Integer, so an index falls through to the
            // position lookup; when several visible views match, the last one is used.
            if (candidate.getVisibility() == View.VISIBLE && candidate instanceof TextView && ((TextView) candidate).getText().toString().equals(item)) {
                v = candidate;
            }
        }
        (v != null ? v : items.get((Integer) item)).performClick();
        settle();
        if (answerYes) {
            // Presses the positive button of the latest alert dialog, so the click must have
            // opened one.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
    }

    // The nav bar's views on the right.
    static List<View> navItems(FMPanesActivity activity) {
        List<View> items = new ArrayList<View>();
        // Builds a NavBar on the activity and returns its right-hand views in child order.
        ViewGroup right = new NavBar(activity).getRightViews();
        for (int i = 0; i < right.getChildCount(); i++) {
            items.add(right.getChildAt(i));
        }
        return items;
    }
}
