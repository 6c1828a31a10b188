package com.talnora.android.followme;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Turns the search box's text into SQL: words are joined by AND, or by OR where OR stands between
// them, and a "quoted phrase" is one term.
public class BooleanSearch {
    /**
     * Group 1 is the text inside quotes, group 2 a bare word. An unclosed quote falls to group 2,
     * so "abc stays one term with its quote.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final List<String> terms = new ArrayList<String>();
    private final List<String> joiners = new ArrayList<String>();

    public BooleanSearch(Context context) {
    }

    public void setSearchString(String text) {
        terms.clear();
        joiners.clear();
        boolean or = false;
        Matcher m = TOKEN.matcher(text == null ? "" : text);
        while (m.find()) {
            // Only a bare OR joins, in any case. A quoted "or" is a term.
            if (m.group(2) != null && m.group(2).equalsIgnoreCase("OR")) {
                or = true;
                continue;
            }
            // Lowercased with Locale.ROOT, so the result does not depend on the device language.
            // "" or "  " gives an empty term, which is dropped.
            String term = (m.group(1) != null ? m.group(1) : m.group(2)).trim().toLowerCase(Locale.ROOT);
            if (term.isEmpty()) {
                continue;
            }
            // An OR only counts between two terms: "a OR b c" gives a OR b AND c, and a leading or
            // doubled OR is ignored.
            joiners.add(or && !terms.isEmpty() ? " OR " : " AND ");
            terms.add(term);
            or = false;
        }
    }

    public List<String> getSearchTerms() {
        return terms;
    }

    // One copy of the template per term, each [[@]] replaced by the term.
    public String getQuery(String template) {
        // With no terms the result is "()". The joiner stored for the first term is never used.
        StringBuilder q = new StringBuilder("(");
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) {
                q.append(joiners.get(i));
            }
            // Single quotes are doubled, which fits only a template that puts [[@]] inside a
            // quoted SQL string.
            q.append(template.replace("[[@]]", terms.get(i).replace("'", "''")));
        }
        return q.append(')').toString();
    }
}
