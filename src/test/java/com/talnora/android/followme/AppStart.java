package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

// The app's start: mvn -B test -Dtest=AppStart [-Dapp.data=file.sql] [-Dapp.uri=followme://abstracts?...]
// loads the data, starts the launcher activity and prints what it shows.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("app.data", "stubs/sample-data.sql")))) {
            if (!line.isBlank() && !line.startsWith("--")) {
                Screens.sql(line);
            }
        }
        FMPanesActivity activity = Screens.start(System.getProperty("app.uri"));
        // Past the list's delay before it opens the filter screen by itself.
        Screens.settle();
        Screens.settle();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        for (View item : Screens.navItems(activity)) {
            if (item.getVisibility() == View.VISIBLE) System.out.println("Bar item: " + (item instanceof TextView ? ((TextView) item).getText() : shadowOf(((ImageView) item).getDrawable()).getCreatedFromResId() == 0 ? "image" : activity.getResources().getResourceEntryName(shadowOf(((ImageView) item).getDrawable()).getCreatedFromResId())));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + Screens.text(dialog.getWindow().getDecorView()).trim());
        }
        if (Screens.top(activity) != null) {
            for (String row : Screens.rows(activity)) {
                System.out.println("Row: " + row);
            }
            System.out.println("Screen: " + Screens.text(Screens.top(activity).getView()).trim());
        }
    }
}
