/*
 * Turns Column arrays into the name arrays and equality WHERE text that QueryRunner passes to
 * SQLiteDatabase, and copies typed values into ContentValues keyed by column name. The nullable
 * put methods store an explicit NULL for a null value, while the putRequired methods and the
 * boolean, double and float puts reject null with a DATABASEERROR SurveyException before any SQL
 * runs. PageTable2.toValues uses both kinds.
 */
package app.store;

import android.content.ContentValues;

import java.sql.Timestamp;

import survey.model.Utils;
import app.res.SurveyErrors;

public class ValueBinder {
    /**
     * Keeps input order; queryCursor passes the same Column array to the projection built here and
     * to CursorReader, so index i must match columns[i].
     */
    public static String[] names(Column[] columns) {
        final String[] names = new String[columns.length];
        for (int index = 0; index < columns.length; index++) {
            names[index] = columns[index].getName();
        }
        return names;
    }

    /**
     * A null or empty array returns null, which SQLiteDatabase treats as no filter, so a delete or
     * update with no conditions touches every row.
     */
    public static String whereClause(Column[] columns) {
        if (columns == null || columns.length == 0) {
            return null;
        }

        String query = "";
        for (Column column : columns) {
            if (query.length() > 0) {
                query = query + " AND ";
            }

            // Columns a and b give a=? AND b=?, so parameters must be supplied in the same order
            // as the columns.
            query = query + column.getName() + "=?";
        }
        return query;
    }

    public static void putInteger(ContentValues values, Column column, Integer value) {
        if (value == null) {
            values.putNull(column.getName());
        } else {
            values.put(column.getName(), value);
        }
    }

    /**
     * putNull writes the column as NULL rather than leaving it out, so on insert the column's
     * DEFAULT is not applied.
     */
    public static void putLong(ContentValues values, Column column, Long value) {
        if (value == null) {
            values.putNull(column.getName());
        } else {
            values.put(column.getName(), value);
        }
    }

    public static void putString(ContentValues values, Column column, String value) {
        if (value == null) {
            values.putNull(column.getName());
        } else {
            values.put(column.getName(), value);
        }
    }

    /**
     * The value stored is whatever Utils.formatTimestamp returns, the same conversion
     * putRequiredTimestamp uses, so both store one format.
     */
    public static void putTimestamp(ContentValues values, Column column, Timestamp value) {
        if (value == null) {
            values.putNull(column.getName());
        } else {
            values.put(column.getName(), Utils.formatTimestamp(value));
        }
    }

    public static void putBoolean(ContentValues values, Column column, Boolean value) throws SurveyErrors.SurveyException {
        if (value == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Value cannot be null");
        }

        values.put(column.getName(), value);
    }

    public static void putDouble(ContentValues values, Column column, Double value) throws SurveyErrors.SurveyException {
        if (value == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Value cannot be null");
        }

        values.put(column.getName(), value);
    }

    public static void putFloat(ContentValues values, Column column, Float value) throws SurveyErrors.SurveyException {
        if (value == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Value cannot be null");
        }

        values.put(column.getName(), value);
    }

    /**
     * Suited to NOT NULL columns such as PageTable2's syncState, where a null should fail here
     * rather than at the insert.
     */
    public static void putRequiredInteger(ContentValues values, Column column, Integer value) throws SurveyErrors.SurveyException {
        if (value == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Value cannot be null");
        }

        values.put(column.getName(), value);
    }

    public static void putRequiredLong(ContentValues values, Column column, Long value) throws SurveyErrors.SurveyException {
        if (value == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Value cannot be null");
        }

        values.put(column.getName(), value);
    }

    public static void putRequiredString(ContentValues values, Column column, String value) throws SurveyErrors.SurveyException {
        if (value == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Value cannot be null");
        }

        values.put(column.getName(), value);
    }

    public static void putRequiredTimestamp(ContentValues values, Column column, Timestamp value) throws SurveyErrors.SurveyException {
        if (value == null) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Value cannot be null");
        }

        values.put(column.getName(), Utils.formatTimestamp(value));
    }
}
