/*
 * Robolectric tests of SyncEngine's text localisation and feature flag lookups, against rows
 * seeded through Screens.sql.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localizeStringFallsBackAndReplacesWords() {
        // With no localizations row, each %%Abstracts%% marker is replaced by the word inside it.
        assertEquals("Tap To Filter Abstracts", SyncEngine.localizeString(context, "Tap To Filter %%Abstracts%%"));
        // A key with no row returns the given default.
        assertEquals("%i Selected", SyncEngine.localizeString(context, "missingKey", "%i Selected"));
        // The row for Abstracts with a NULL second column renames the word; the Title rows are
        // told apart by their second column.
        Screens.sql("INSERT INTO localizations VALUES ('Abstracts', NULL, 'Posters')",
                "INSERT INTO localizations VALUES ('Title', 'Sessions', 'Session %%Abstracts%%')",
                "INSERT INTO localizations VALUES ('Title', 'Abstracts', 'Abstract $1 %%Abstracts%%')");
        assertEquals("Tap To Filter Posters", SyncEngine.localizeString(context, "Tap To Filter %%Abstracts%%"));
        // The fourth argument selects the Abstracts row, "$1" stays literal, and the marker inside
        // it is replaced too.
        assertEquals("Abstract $1 Posters", SyncEngine.localizeString(context, "Title", "Default", "Abstracts"));
        // No Title row matches Speakers, so the default is returned.
        assertEquals("Default", SyncEngine.localizeString(context, "Title", "Default", "Speakers"));
    }

    @Test
    public void aFeatureHasItsDefaultUntilItHasARow() {
        // With no row in the features table, each lookup returns the default it is passed.
        assertTrue(SyncEngine.isFeatureEnabled(context, "newAbstractFiltering", true));
        assertFalse(SyncEngine.isFeatureLocked(context, "abstracts", false));
        // The row's 0 and 1 override both defaults: enabled becomes false and locked becomes true.
        Screens.sql("INSERT INTO features VALUES ('newAbstractFiltering', 0, 1)");
        assertFalse(SyncEngine.isFeatureEnabled(context, "newAbstractFiltering", true));
        assertTrue(SyncEngine.isFeatureLocked(context, "newAbstractFiltering", false));
    }
}
