/*
 * Plain JUnit checks, without Robolectric, of how BooleanSearch splits search text into terms and
 * SQL conditions. They also cover how QueryBuilder orders its clauses and quotes values, and how
 * HumanComparer orders names.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SearchRulesTest {
    /**
     * Sets the search text on a BooleanSearch built with a null argument.
     */
    private static BooleanSearch search(String text) {
        BooleanSearch bs = new BooleanSearch(null);
        bs.setSearchString(text);
        return bs;
    }

    @Test
    public void wordsAreJoinedByAndOrByOrWhereOrStandsBetweenThem() {
        // Terms are lower-cased, the double space yields no empty term, each term fills the [[@]]
        // slot, and the conditions are joined with AND inside parentheses.
        assertEquals("(name LIKE '%heart%' AND name LIKE '%rate%')", search("Heart  RATE").getQuery("name LIKE '%[[@]]%'"));
        // OR joins only the pair around it and is not itself a term; "lung sport" is still joined
        // by AND.
        BooleanSearch or = search("heart OR lung sport");
        assertEquals(Arrays.asList("heart", "lung", "sport"), or.getSearchTerms());
        assertEquals("(a=heart OR a=lung AND a=sport)", or.getQuery("a=[[@]]"));
    }

    @Test
    public void aQuotedPhraseIsOneTermWithItsQuotesDoubled() {
        // A quoted phrase is one lower-cased term, and the trailing "or" with nothing after it is
        // dropped.
        BooleanSearch bs = search("\"Crohn's Disease\" or");
        assertEquals(Collections.singletonList("crohn's disease"), bs.getSearchTerms());
        assertEquals("(x LIKE '%crohn''s disease%')", bs.getQuery("x LIKE '%[[@]]%'"));
    }

    @Test
    public void queryBuilderPutsPartsInOrderWithEachAndClauseInParentheses() {
        // Parts are added out of order but come out as SELECT, FROM, JOIN, WHERE and ORDER BY;
        // wrapping each AND part keeps its OR grouped.
        QueryBuilder b = new QueryBuilder("SELECT serverId ");
        b.addOrder("name");
        b.appendAnd("category IN ('a') OR subCategory IN ('b')");
        b.addJoin("LEFT OUTER JOIN speakers ON x = y ");
        b.addFrom("abstracts");
        b.appendAnd("type = ?");
        assertEquals("SELECT serverId FROM abstracts LEFT OUTER JOIN speakers ON x = y WHERE (category IN ('a') OR subCategory IN ('b')) AND (type = ?) ORDER BY name", b.getQuery());
        assertEquals("?,?,?", QueryBuilder.createQueryPlaceholders(3));
        // Each value is quoted with its single quotes doubled, and an empty list gives an empty
        // string.
        assertEquals("'a','b''c'", QueryBuilder.paramsToString(Arrays.asList("a", "b'c")));
        assertEquals("", QueryBuilder.paramsToString(Collections.<String>emptyList()));
    }

    @Test
    public void humanOrderComparesNumbersAsNumbersIgnoringCaseWithNullFirst() {
        assertTrue(HumanComparer.compareStringTo("Poster 2", "poster 10") < 0);
        // The trailing letters decide the order, and "10b" sorts after "10A".
        assertTrue(HumanComparer.compareStringTo("Poster 10b", "Poster 10A") > 0);
        // Leading zeros do not change a number's value, and case is ignored.
        assertEquals(0, HumanComparer.compareStringTo("ABC 007", "abc 7"));
        assertTrue(HumanComparer.compareStringTo(null, "a") < 0);
        assertTrue(HumanComparer.compareStringTo("Poster", "Poster 1") < 0);
    }
}
