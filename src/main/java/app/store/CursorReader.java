/*
 * Wraps an Android Cursor so values are fetched by Column rather than by index. Each Column's
 * index is its position in the array given to the constructor, so that array must match the column
 * order of the query that produced the cursor. Getters read whichever row the cursor is on, so
 * callers call moveFirst and moveNext themselves and close the reader when done.
 */
package app.store;

import android.database.Cursor;

import app.res.SurveyErrors;
import app.res.SurveyErrors.SurveyException;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CursorReader {
    private Cursor cursor;
    /**
     * A list view of the constructor's array; indexOf on it turns a Column into a cursor column
     * index.
     */
    private List<Column> columns;

    public CursorReader(Cursor cursor, Column[] columns) {
        this.cursor = cursor;
        this.columns = Arrays.asList(columns);
    }

    /**
     * Parses the layout "yyyy-MM-dd HH:mm:ss" in the US locale. A fresh SimpleDateFormat is made
     * per call, since one instance cannot be shared across threads. A ParseException becomes a
     * SurveyException with DATABASEERROR, and the outer catch rethrows it through sneakyThrow
     * because this method declares no checked exceptions.
     */
    public static Timestamp parseTimestamp(String s) {
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date;
            try {
                date = format.parse(s);
            } catch (ParseException e) {
                throw new SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, e);
            }
            return new Timestamp(date.getTime());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * For example, with columns {a, b, c}, column c maps to index 2. A column outside the array
     * throws IndexOutOfBoundsException instead of reading a wrong cell.
     */
    private int columnIndex(Column column) {
        int index = columns.indexOf(column);
        if (index < 0) {
            throw new IndexOutOfBoundsException();
        }
        return index;
    }

    public void close() {
        // Nulling the cursor makes a second close a no-op and makes isEmpty report true
        // afterwards.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * The OrNull getters check for SQL NULL first, so a NULL cell gives null instead of a zero or
     * empty value.
     */
    public Integer getIntOrNull(Column column) {
        int index = columnIndex(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public Long getLongOrNull(Column column) {
        int index = columnIndex(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public String getStringOrNull(Column column) {
        int index = columnIndex(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    public Timestamp getTimestampOrNull(Column column) {
        int index = columnIndex(column);
        return cursor.isNull(index) ? null : parseTimestamp(cursor.getString(index));
    }

    public boolean getBoolean(Column column) {
        // Only the stored value 1 counts as true; 0 or 2 read as false.
        return cursor.getInt(columnIndex(column)) == 1;
    }

    public int getCount() {
        return cursor.getCount();
    }

    public double getDouble(Column column) {
        return cursor.getDouble(columnIndex(column));
    }

    public float getFloat(Column column) {
        return cursor.getFloat(columnIndex(column));
    }

    public int getInt(Column column) {
        return cursor.getInt(columnIndex(column));
    }

    public long getLong(Column column) {
        return cursor.getLong(columnIndex(column));
    }

    public String getString(Column column) {
        return cursor.getString(columnIndex(column));
    }

    public Timestamp getTimestamp(Column column) {
        // Unlike getTimestampOrNull, this makes no NULL check before parsing.
        return parseTimestamp(cursor.getString(columnIndex(column)));
    }

    public boolean isEmpty() {
        // Returns true for a closed or missing cursor as well as for zero rows.
        return cursor == null || cursor.getCount() == 0;
    }

    public void moveFirst() {
        cursor.moveToFirst();
    }

    public boolean moveNext() {
        return cursor.moveToNext();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable propagates unchanged. The RuntimeException return type lets callers
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
