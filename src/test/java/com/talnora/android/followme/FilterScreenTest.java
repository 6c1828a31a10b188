/*
 * Drives the abstract filter screens in Robolectric through the Screens helpers, against five
 * seeded abstracts with new filtering switched on. Each test starts the activity, opens the filter
 * screen from the list's filter button, and picks options by tapping rows. It applies a choice
 * with the nav bar's "Apply" and returns to the list with "Close", then checks the list rows and
 * the filter button's label. The helpers depend on this order: openFilters must run first, and
 * pick expects the division list to be showing when it is called.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.Screens.addAbstract;
import static com.talnora.android.followme.Screens.click;
import static com.talnora.android.followme.Screens.rows;
import static com.talnora.android.followme.Screens.start;
import static com.talnora.android.followme.Screens.tap;
import static com.talnora.android.followme.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.widget.TextView;

import com.talnora.android.followme.fiber2017.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterScreenTest {
    @Before
    public void data() {
        // The second and third values act as enabled and locked, as SyncEngineTest shows, so this
        // row turns new filtering on without locking it.
        Screens.sql("INSERT INTO features VALUES ('newAbstractFiltering', 1, 0)");
        // Oncology holds a1, a2 and a5 (3) and Cardiology holds a3 and a4 (2); Imaging covers a1
        // and a5, and a1 and a2 are the only Posters.
        addAbstract("a1", "Imaging tumours", "Poster", "Oncology", "Imaging");
        addAbstract("a2", "Radiation doses", "Poster", "Oncology", "Radiotherapy");
        addAbstract("a3", "Heart rhythm", "Oral", "Cardiology", "Arrhythmia");
        // A null subcategory counts under Cardiology alone and adds no subcategory row.
        addAbstract("a4", "Blood pressure", "Oral", "Cardiology", null);
        addAbstract("a5", "Liver scans", "Oral", "Oncology", "Imaging");
    }

    /**
     * Clicks the filter button on the screen the URI opens, then settles so the filter screen is
     * on top before the activity is returned.
     */
    static FMPanesActivity openFilters(String uri) {
        FMPanesActivity activity = start(uri);
        top(activity).getView().findViewById(R.id.filter_button).performClick();
        Screens.settle();
        return activity;
    }

    // Picks the options of a division, applies them and goes back to the list.
    static void pick(FMPanesActivity activity, String division, String... options) {
        // Matching on the option name plus " (" hits the counted row "Oncology (3)" and not some
        // longer name that starts with the same word.
        tap(activity, "Filter by " + division);
        for (String option : options) {
            tap(activity, option + " (");
        }
        // Passing false means no confirmation dialog is expected after Apply.
        click(activity, "Apply", false);
    }

    /**
     * Reads the label under the filter button, for example "1 Active Filter: Displaying 3/5
     * Abstracts".
     */
    static String buttonText(FMPanesActivity activity) {
        return ((TextView) top(activity).getView().findViewById(R.id.filter_button_text)).getText().toString();
    }

    static List<String> options(FMPanesActivity activity) {
        List<String> options = new ArrayList<String>();
        for (String row : rows(activity)) {
            // Strips a trailing count, so "Oncology (3)" becomes "Oncology"; a row without a count
            // is kept as it is.
            options.add(row.replaceAll(" \\(\\d+\\)$", ""));
        }
        return options;
    }

    @Test
    public void aCategoryLeavesOnlyThatCategoryInTheList() {
        FMPanesActivity activity = openFilters(null);
        assertEquals(Arrays.asList("Filter by Category", "Filter by Type"), rows(activity));
        tap(activity, "Filter by Category");
        // Each category comes with its total and is followed by its subcategories; the counts are
        // traced from the seed rows above.
        assertEquals(Arrays.asList("Cardiology (2)", "Arrhythmia (1)", "Oncology (3)", "Imaging (2)", "Radiotherapy (1)"), rows(activity));
        tap(activity, "Oncology");
        click(activity, "Apply", false);
        // Once applied, the division row reports how many of its options are selected.
        assertEquals(Arrays.asList("Filter by Category 1 Filter Selected", "Filter by Type"), rows(activity));
        click(activity, "Close", false);
        assertTrue(top(activity) instanceof AbstractsListFragment);
        // The three Oncology abstracts remain, ordered by name.
        assertEquals(Arrays.asList("Imaging tumours", "Liver scans", "Radiation doses"), rows(activity));
        assertEquals("1 Active Filter: Displaying 3/5 Abstracts", buttonText(activity));
    }

    @Test
    public void aSubcategoryMatchesItsSubcategoryAlone() {
        FMPanesActivity activity = openFilters(null);
        // Arrhythmia matches a3 alone, even though its category Cardiology also holds a4.
        pick(activity, "Category", "Arrhythmia");
        click(activity, "Close", false);
        assertEquals(Collections.singletonList("Heart rhythm"), rows(activity));
        assertEquals("1 Active Filter: Displaying 1/5 Abstracts", buttonText(activity));
    }

    @Test
    public void aTypeAndACategoryMustBothMatch() {
        FMPanesActivity activity = openFilters(null);
        // Both categories together admit all five abstracts, and Oral narrows them to a3, a4 and
        // a5; the label counts 3 because each selected option counts, not each division.
        pick(activity, "Category", "Oncology", "Cardiology");
        pick(activity, "Type", "Oral");
        click(activity, "Close", false);
        assertEquals(Arrays.asList("Blood pressure", "Heart rhythm", "Liver scans"), rows(activity));
        assertEquals("3 Active Filters: Displaying 3/5 Abstracts", buttonText(activity));
    }

    @Test
    public void clearAllShowsEveryAbstractAgain() {
        FMPanesActivity activity = openFilters(null);
        pick(activity, "Category", "Oncology");
        // Clear All asks for confirmation, and the test answers yes.
        click(activity, "Clear All", true);
        click(activity, "Close", false);
        assertEquals(5, rows(activity).size());
        assertEquals("Tap To Filter Abstracts", buttonText(activity));
    }

    @Test
    public void aCancelledSubSelectionIsNotApplied() {
        FMPanesActivity activity = openFilters(null);
        tap(activity, "Filter by Category");
        tap(activity, "Oncology");
        // Confirming Cancel drops the pending Oncology choice, so the division row shows no
        // selection count.
        click(activity, "Cancel", true);
        assertEquals(Arrays.asList("Filter by Category", "Filter by Type"), rows(activity));
        pick(activity, "Type", "Oral");
        click(activity, "Close", false);
        // The Cardiology abstracts still appear, which shows the cancelled Oncology choice never
        // took effect.
        assertEquals(Arrays.asList("Blood pressure", "Heart rhythm", "Liver scans"), rows(activity));
    }

    @Test
    public void aCancelledOneTypeSelectionIsNotLoggedAsApplied() {
        // With a single type fixed by the URI, the filter screen opens straight on that type's
        // category options.
        FMPanesActivity activity = openFilters("followme://abstracts?type=Poster");
        tap(activity, "Imaging");
        click(activity, "Cancel", true);
        // After the cancel, both Posters are still listed.
        assertEquals(2, rows(activity).size());
        assertEquals(0, DatabaseUtils.queryNumEntries(UserDatabase.getDatabase(activity), "actionLog", "action = ? AND data = ?",
                new String[] {"Abstracts - Applied Filter Configuration", "Poster"}));
    }

    @Test
    public void autoOpenSubLevelFilterOpensTheCategoryOptions() {
        // Asks for the filter screen and its category level to open on their own, with no taps.
        FMPanesActivity activity = start("followme://abstracts?autoOpenFilters=1&autoOpenSubLevelFilter=category");
        Screens.settle();
        // The second settle gives work queued during the first round another pass before the
        // check.
        Screens.settle();
        assertTrue(top(activity) instanceof AbstractFilterSelectionFragment);
        assertEquals(Arrays.asList("Cardiology", "Arrhythmia", "Oncology", "Imaging", "Radiotherapy"), options(activity));
    }

    @Test
    public void aListOfOneTypeOffersItsCategoriesAlone() {
        FMPanesActivity activity = openFilters("followme://abstracts?type=Poster");
        // Only Poster abstracts feed the options, so Cardiology is absent.
        assertEquals(Arrays.asList("Oncology", "Imaging", "Radiotherapy"), options(activity));
        tap(activity, "Imaging");
        // In this one-type mode, Apply goes straight back to the list with no Close.
        click(activity, "Apply", false);
        assertEquals(Collections.singletonList("Imaging tumours"), rows(activity));
        // The total of 2 is the Poster count, not all five abstracts.
        assertEquals("1 Active Filter: Displaying 1/2 Abstracts", buttonText(activity));
    }

    @Test
    public void preselectedCategoriesLimitWhatTheFilterScreenEdits() {
        // A preset category removes the Category division from the screen.
        FMPanesActivity activity = openFilters("followme://abstracts?categories=Oncology");
        assertEquals(Collections.singletonList("Filter by Type"), rows(activity));
        tap(activity, "Filter by Type");
        // Oncology's abstracts supply Oral (a5) and Poster (a1, a2); the total of 3 in the label
        // below is Oncology's size.
        assertEquals(Arrays.asList("Oral", "Poster"), options(activity));
        tap(activity, "Oral");
        click(activity, "Apply", false);
        click(activity, "Close", false);
        assertEquals(Collections.singletonList("Liver scans"), rows(activity));
        assertEquals("1 Active Filter: Displaying 1/3 Abstracts", buttonText(activity));
    }

    @Test
    public void aConfigurationWithNothingLeftToPickOpensAnEmptyFilterScreen() {
        // With both type and category preset, no division is left to offer, yet the filter screen
        // still opens with no rows.
        FMPanesActivity activity = start("followme://abstracts?type=Poster&categories=Oncology&autoOpenFilters=1");
        Screens.settle();
        Screens.settle();
        assertTrue(top(activity) instanceof AbstractFilterSelectionFragment);
        assertEquals(Collections.emptyList(), rows(activity));
    }
}
