package com.talnora.android.followme;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;

public class DataClasses {
    // The rows of a query against the conference data. Reading past the last row closes them.
    public static class QueryResults extends CursorWrapper {
        public QueryResults(Cursor cursor) {
            super(cursor);
        }

        @Override
        public boolean moveToNext() {
            boolean moved = super.moveToNext();
            // Closes only when it runs past the last row. Callers that stop early must close it
            // themselves.
            if (!moved) {
                close();
            }
            return moved;
        }
    }

    /**
     * embargoDate is null when there is no embargo date.
     */
    public static class Abstract {
        public String serverId;
        public String name;
        public String alpha;
        public String sortText;
        public String embargoType;
        public Date embargoDate;
    }
}
