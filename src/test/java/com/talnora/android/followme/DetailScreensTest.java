package com.talnora.android.followme;

import static com.talnora.android.followme.Screens.addAbstract;
import static com.talnora.android.followme.Screens.click;
import static com.talnora.android.followme.Screens.rows;
import static com.talnora.android.followme.Screens.start;
import static com.talnora.android.followme.Screens.tap;
import static com.talnora.android.followme.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    static void back(FMPanesActivity activity) {
        activity.onBackPressed();
        Screens.settle();
    }

    @Test
    public void anAbstractOpensFromTheListWithItsEmbargoInPlaceOfItsBody() {
        addAbstract("a1", "Heart", "Oral", null, null);
        addAbstract("a2", "Lung", "Oral", null, null);
        Screens.sql("UPDATE abstracts SET authors = 'A. Lovelace', body = 'Hearts beat.'",
                "UPDATE abstracts SET embargoType = 'abstract', embargoDate = 4102444800 WHERE serverId = 'a2'");
        FMPanesActivity activity = start(null);
        tap(activity, "Heart");
        assertTrue(top(activity) instanceof AbstractDetailFragment);
        assertEquals("Abstracts", activity.getActionBar().getTitle().toString());
        assertEquals("Heart A. Lovelace Hearts beat.", Screens.text(top(activity).getView()).trim());
        back(activity);
        tap(activity, "Lung");
        assertTrue(Screens.text(top(activity).getView()).trim().startsWith("Lung A. Lovelace Embargoed until "));
    }

    @Test
    public void favouritingInTheDetailPutsItInTheListsFavourites() {
        addAbstract("a1", "Heart", "Oral", null, null);
        addAbstract("a2", "Lung", "Oral", null, null);
        FMPanesActivity activity = start(null);
        tap(activity, "Heart");
        click(activity, 0, false);
        back(activity);
        click(activity, 0, false);
        assertEquals(Collections.singletonList("Heart"), rows(activity));
        click(activity, 0, false);
        tap(activity, "Heart");
        click(activity, 0, false);
        back(activity);
        click(activity, 0, false);
        assertEquals(Collections.emptyList(), rows(activity));
    }

    @Test
    public void aVisitedPosterShowsUnderTheVisitedToggleAndBothTogglesNeedBoth() {
        addAbstract("a", "Poster A", "Poster", null, null);
        addAbstract("b", "Poster B", "Poster", null, null);
        addAbstract("c", "Poster C", "Poster", null, null);
        addAbstract("d", "Poster D", "Poster", null, null);
        Screens.userSql("INSERT INTO userAbstractTags VALUES ('c', 1)", "INSERT INTO userAbstractVisits VALUES ('c')");
        FMPanesActivity activity = start("followme://abstracts?type=Poster");
        tap(activity, "Poster A");
        click(activity, 1, false);
        back(activity);
        tap(activity, "Poster B");
        click(activity, 0, false);
        click(activity, 1, false);
        back(activity);
        click(activity, 1, false);
        assertEquals(Arrays.asList("Poster A", "Poster B", "Poster C"), rows(activity));
        click(activity, 0, false);
        assertEquals(Collections.singletonList("Poster B"), rows(activity));
    }

    @Test
    public void theLauncherTypesAndCategoriesLeadOn() {
        addAbstract("a1", "Heart", "Oral", "Cardiology", null);
        addAbstract("a2", "Lung", "Poster", "Pulmonology", null);
        addAbstract("a3", "Misc", "Poster", null, null);
        FMPanesActivity activity = start(null);
        assertEquals(Arrays.asList("Types", "Categories"), rows(activity));
        tap(activity, "Types");
        assertEquals(Arrays.asList("Oral", "Poster"), rows(activity));
        tap(activity, "Poster");
        assertEquals(Arrays.asList("Pulmonology", "Lung", "Other", "Misc"), rows(activity));
        tap(activity, "Lung");
        assertTrue(top(activity) instanceof AbstractDetailFragment);
        back(activity);
        back(activity);
        back(activity);
        tap(activity, "Categories");
        assertEquals(Arrays.asList("Cardiology", "Heart", "Pulmonology", "Lung", "Other", "Misc"), rows(activity));
    }
}
