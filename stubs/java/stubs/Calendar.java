/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar): the events the user
 * adds through the start command's steps, answered as CalendarContract.Instances rows for the
 * instances/when/{begin}/{end} queries the app makes, in order of their begin time.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class Calendar extends ContentProvider {
    private static final List<Object[]> events = new ArrayList<>();

    /** Adds one event: its begin and end in epoch milliseconds, title and all-day flag. */
    public static synchronized void add(long begin, long end, String title, boolean allDay) {
        events.add(new Object[]{begin, end, title, allDay ? 1 : 0});
        events.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        long from = Long.parseLong(path.get(2)), to = Long.parseLong(path.get(3));
        MatrixCursor rows = new MatrixCursor(projection);
        for (Object[] event : events) {
            if ((Long) event[0] >= to || (Long) event[1] <= from) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "begin": row[i] = event[0]; break;
                    case "end": row[i] = event[1]; break;
                    case "title": row[i] = event[2]; break;
                    case "allDay": row[i] = event[3]; break;
                    default: row[i] = null;
                }
            }
            rows.addRow(row);
        }
        return rows;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
