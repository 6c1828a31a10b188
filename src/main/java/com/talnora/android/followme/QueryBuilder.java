package com.talnora.android.followme;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

// Puts a SELECT together from parts added in any order.
public class QueryBuilder {
    private final String selectClause;
    private final List<String> from = new ArrayList<String>();
    private final List<String> joins = new ArrayList<String>();
    private final List<String> ands = new ArrayList<String>();
    private final List<String> orders = new ArrayList<String>();

    public QueryBuilder(String selectClause) {
        this.selectClause = selectClause.trim();
    }

    public void addFrom(String table) {
        from.add(table.trim());
    }

    public void addJoin(String join) {
        joins.add(join.trim());
    }

    public void appendAnd(String clause) {
        ands.add(clause);
    }

    public void addOrder(String order) {
        orders.add(order);
    }

    public String getQuery() {
        StringBuilder q = new StringBuilder(selectClause);
        q.append(" FROM ").append(TextUtils.join(", ", from));
        for (String join : joins) {
            q.append(' ').append(join);
        }
        if (!ands.isEmpty()) {
            q.append(" WHERE (").append(TextUtils.join(") AND (", ands)).append(')');
        }
        if (!orders.isEmpty()) {
            q.append(" ORDER BY ").append(TextUtils.join(", ", orders));
        }
        return q.toString();
    }

    public static String createQueryPlaceholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    // The values as quoted SQL literals, for example ["a", "b'c"] gives 'a','b''c'.
    public static String paramsToString(Collection<String> values) {
        List<String> quoted = new ArrayList<String>();
        for (String v : values) {
            quoted.add("'" + v.replace("'", "''") + "'");
        }
        return TextUtils.join(",", quoted);
    }
}
