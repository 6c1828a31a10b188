/*
 * Checks the abstracts list screen: which first screen the data selects, the locked-feature
 * dialog, name ordering with letter headings, search, the favourites toggle and the new filtering
 * controls. Each test seeds the content and user databases through Screens, starts the activity,
 * and reads the shown rows or views. The search helper and the nav bar clicks act on an activity
 * that is already running. As a result, some data changes made after the start, such as a new
 * feature row, are seen without a restart.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.Screens.addAbstract;
import static com.talnora.android.followme.Screens.rows;
import static com.talnora.android.followme.Screens.start;
import static com.talnora.android.followme.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.fiber2017.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    @Test
    public void theStartPicksTheScreenFromTheData() {
        // One type and no categories open the list directly; a second type brings up the types
        // screen.
        addAbstract("a1", "Heart", "Oral", null, null);
        assertTrue(top(start(null)) instanceof AbstractsListFragment);
        addAbstract("a2", "Lung", "Poster", null, null);
        assertTrue(top(start(null)) instanceof AbstractTypesFragment);
        // Once any category exists, the launcher screen opens instead.
        addAbstract("a3", "Liver", "Poster", "Hepatology", null);
        assertTrue(top(start(null)) instanceof AbstractsLauncherFragment);
        // Poster has a categorised abstract, so it opens categories; Oral has none, so it opens
        // the list.
        assertTrue(top(start("followme://abstracts?type=Poster")) instanceof AbstractCategoriesFragment);
        assertTrue(top(start("followme://abstracts?type=Oral")) instanceof AbstractsListFragment);
        // With every abstract the same type and a category present, the categories screen opens.
        Screens.sql("UPDATE abstracts SET type = 'Oral'");
        assertTrue(top(start(null)) instanceof AbstractCategoriesFragment);
    }

    @Test
    public void aLockedAbstractsFeatureShowsTheUnlockDialogInsteadOfTheList() {
        addAbstract("a1", "Heart", "Oral", null, null);
        // The third column set to 1 locks the feature, so no fragment fills the content pane.
        Screens.sql("INSERT INTO features VALUES ('abstracts', 1, 1)");
        FMPanesActivity activity = start(null);
        assertNull(top(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's visible texts are joined by Screens.text and trimmed.
        assertEquals("This feature is locked. OK", Screens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).trim());
    }

    @Test
    public void theListIsInHumanOrderWithLetterHeadingsPast25() {
        addAbstract("a1", "Poster 10", "Poster", null, null);
        addAbstract("a2", "poster 2", "Poster", null, null);
        addAbstract("a3", "Poster 1", "Poster", null, null);
        // Numbers in names sort by value and case is ignored; three rows get no headings.
        assertEquals(Arrays.asList("Poster 1", "poster 2", "Poster 10"), rows(start(null)));
        for (int i = 1; i <= 23; i++) {
            addAbstract("b" + i, "Item " + i, "Poster", null, null);
        }
        // One without a letter goes first, under no heading.
        Screens.sql("INSERT INTO abstracts (serverId, name, type, isEmbargoed) VALUES ('c1', 'Untitled', 'Poster', 0)");
        List<String> rows = rows(start(null));
        // 29 rows are 27 abstracts plus two headings, "I" and "P", so "poster 2", whose letter is
        // lower case, sits under the same "P" heading.
        assertEquals(29, rows.size());
        assertEquals(Arrays.asList("Untitled", "I", "Item 1", "Item 2"), rows.subList(0, 4));
        // Indices 2 to 24 hold Item 1 to Item 23 in numeric order.
        assertEquals(Arrays.asList("Item 23", "P", "Poster 1"), rows.subList(24, 27));
    }

    @Test
    public void searchFindsNamesKeywordsAndWithTheFeatureAuthors() {
        addAbstract("a1", "Heart rhythm", "Oral", null, null);
        addAbstract("a2", "Lung capacity", "Oral", null, null);
        Screens.sql("UPDATE abstracts SET keywords = 'spirometry' WHERE serverId = 'a2'",
                "INSERT INTO speakers VALUES ('s1', 'Ada Lovelace')",
                "INSERT INTO abstractAuthors VALUES ('a2', 's1')");
        FMPanesActivity activity = start(null);
        // Matching ignores case, and the keywords column is searched as well as names.
        assertEquals(Collections.singletonList("Heart rhythm"), search(activity, "HEART"));
        assertEquals(Collections.singletonList("Lung capacity"), search(activity, "spirometry"));
        // Author names are not searched until the abstractsSearchAuthor feature row exists.
        assertEquals(Collections.emptyList(), search(activity, "lovelace"));
        Screens.sql("INSERT INTO features VALUES ('abstractsSearchAuthor', 1, 0)");
        // The feature row is read when each search runs, so no restart is needed.
        assertEquals(Collections.singletonList("Lung capacity"), search(activity, "lovelace"));
        assertEquals(Arrays.asList("Heart rhythm", "Lung capacity"), search(activity, "lovelace OR rhythm"));
    }

    /**
     * Typing into the search box is expected to refresh the list, and settle lets that finish
     * before the rows are read.
     */
    static List<String> search(FMPanesActivity activity, String text) {
        ((EditText) top(activity).getView().findViewById(R.id.search_text)).setText(text);
        Screens.settle();
        return rows(activity);
    }

    @Test
    public void theFavouritesToggleShowsOnlyFavouritesThatAreNotDeleted() {
        addAbstract("a1", "Heart", "Oral", null, null);
        addAbstract("a2", "Lung", "Oral", null, null);
        addAbstract("a3", "Liver", "Oral", null, null);
        // a2's tag row has 1 in its second column and is left out of the favourites; a3 has no
        // tag.
        Screens.userSql("INSERT INTO userAbstractTags VALUES ('a1', 0)", "INSERT INTO userAbstractTags VALUES ('a2', 1)");
        FMPanesActivity activity = start(null);
        // No nav bar item's text equals an Integer, so index 0 is clicked.
        Screens.click(activity, 0, false);
        assertEquals(Collections.singletonList("Heart"), rows(activity));
        Screens.click(activity, 0, false);
        // A second click turns the toggle off and shows all abstracts in name order.
        assertEquals(Arrays.asList("Heart", "Liver", "Lung"), rows(activity));
    }

    @Test
    public void theFilterButtonShowsOnlyWithNewFiltering() {
        addAbstract("a1", "Heart", "Oral", null, null);
        // Without the newAbstractFiltering row, the filter controls are hidden.
        assertEquals(View.GONE, top(start(null)).getView().findViewById(R.id.filter_controls).getVisibility());
        Screens.sql("INSERT INTO features VALUES ('newAbstractFiltering', 1, 0)");
        View list = top(start(null)).getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.filter_controls).getVisibility());
        assertEquals("Tap To Filter Abstracts", ((TextView) list.findViewById(R.id.filter_button_text)).getText().toString());
    }

    @Test
    public void withNewFilteringAPosterListShowsItsPostersAndNoFullyEmbargoedOne() {
        Screens.sql("INSERT INTO features VALUES ('newAbstractFiltering', 1, 0)");
        addAbstract("a1", "Heart", "Oral", null, null);
        addAbstract("a2", "Lung", "Poster", null, null);
        addAbstract("a3", "Kidney", "Poster", null, null);
        // An embargoType of 'all' with isEmbargoed set keeps Kidney out, and Heart is not a
        // Poster.
        Screens.sql("UPDATE abstracts SET embargoType = 'all', isEmbargoed = 1 WHERE serverId = 'a3'");
        assertEquals(Collections.singletonList("Lung"), rows(start("followme://abstracts?type=Poster")));
    }

    @Test
    public void withNewFilteringTheFavouritesToggleShowsFavouritesAlone() {
        Screens.sql("INSERT INTO features VALUES ('newAbstractFiltering', 1, 0)");
        addAbstract("a1", "Heart", "Oral", null, null);
        addAbstract("a2", "Lung", "Oral", null, null);
        // A tag value of 0 leaves a2 shown as a favourite.
        Screens.userSql("INSERT INTO userAbstractTags VALUES ('a2', 0)");
        FMPanesActivity activity = start(null);
        Screens.click(activity, 0, false);
        assertEquals(Collections.singletonList("Lung"), rows(activity));
    }
}
