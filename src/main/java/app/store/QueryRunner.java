package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.res.SurveyErrors;

/**
 *
 * Provides convenience methods to perform standard query or operations
 *
 */
public class QueryRunner {

    /**
     * Private reusable count query for any table.
     *
     * @param table name of the table
     * @param column parameter to count results
     * @param where filter of the query
     * @param parameters selection arguments of the query
     * @return total number of record found, or 0 if none was found
     * @throws SurveyErrors.SurveyException if an error occurred or data is invalid
     */
    private static long count(Context context, TableName table, String column, String where, String[] parameters)
            throws SurveyErrors.SurveyException {

        // Count(column) counts only non-null values of that column. The alias is not used; the
        // result is read by index 0.
        final String[] list = new String[] { "Count(" + column + ") AS Total" };
        try {
            final Cursor cursor = getReadable(context)
                    .query(table.getName(), list, where, parameters, null, null, null, null);
            try {
                // An aggregate count yields exactly one row. Any other shape is returned as 0.
                return (cursor.getCount() == 1 && cursor.moveToFirst()) ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        } catch( Exception error ) {
            // Every failure, including a SurveyException from getReadable, is rewrapped as a read
            // error.
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    /**
     * Convenience method to execute a delete query on all the rows in database table
     *
     * @param table name of the table in the database
     * @return the number of rows deleted
     * @throws SurveyErrors.SurveyException if the delete fails
     */
    protected static int deleteAll(Context context, TableName table) throws SurveyErrors.SurveyException {
        try {
            // A null where clause deletes every row. The return value is the number of rows
            // removed.
            return getWritable(context).delete(table.getName(), null, null);

        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    /**
     * Convenience method to execute a delete from a selection construct.
     *
     * @param table name of the table in the database
     * @param where criteria for the query to execute
     * @param parameters selection arguments
     * @return the number of rows deleted
     * @throws SurveyErrors.SurveyException if the delete fails
     */
    protected static int deleteWhere(Context context, TableName table, String where, String[] parameters)
            throws SurveyErrors.SurveyException {

        try {
            return getWritable(context).delete(table.getName(), where, parameters);

        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    /**
     * @param context a Android application context
     * @return an object that represent the databases where the query will be executed
     * @throws SurveyErrors.SurveyException if the engine could not get the readable in current state
     */
    protected static SQLiteDatabase getReadable(Context context) throws SurveyErrors.SurveyException {
        try {
            // The original cause is not kept; only the message reaches the caller.
            return EngineDatabaseHelper.getInstance(context).getReadableDatabase();
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Failed to get readable database");
        }
    }

    /**
     * @param context a Android application context
     * @return an object that represent the databases where the query will be executed
     * @throws SurveyErrors.SurveyException if the engine could not get the writable in the current state
     */
    protected static SQLiteDatabase getWritable(Context context) throws SurveyErrors.SurveyException {
        try {
            return EngineDatabaseHelper.getInstance(context).getWritableDatabase();
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Failed to get writable database");
        }
    }

    /**
     * Inserts the given table and content values into the database and returns the new row
     * identity value.
     *
     * @param table name of the table where the values will be inserted
     * @param values values that will be inserted
     * @return a long representing the new row in the database
     * @throws SurveyErrors.SurveyException if the insert fails for whatever reason
     */
    protected static long insert(Context context, TableName table, ContentValues values) throws SurveyErrors.SurveyException {
        // Execute the insert query
        long identity;
        try {
            // Only SQLException is wrapped here, so a SurveyException from getWritable propagates
            // unchanged.
            identity = getWritable(context).insertOrThrow(table.getName(), null, values);
        } catch (SQLException error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, error);
        }

        // -1 is the value SQLiteDatabase uses for a failed insert.
        if(identity == -1)
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, "Insert returned invalid identitiy value");

        return identity;
    }

    /**
     * The SQL runs as given, with no bind arguments. The caller owns the returned cursor and must
     * close it.
     */
    protected static Cursor rawQuery(Context context, String sql) throws SurveyErrors.SurveyException {
        try {
            return getReadable(context).rawQuery(sql, null);
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }
    /**
     * No filter and no order: returns every row. The caller closes the cursor.
     */
    protected static Cursor query(Context context, String table, String[] list) throws SurveyErrors.SurveyException {
        try {
            return getReadable(context).query(table, list,
                    null, null, null, null, null);
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    /**
     * No selection arguments are passed, so the selection must not contain ? placeholders.
     */
    protected static Cursor queryExpression(Context context, String table, String[] list, String selection) throws SurveyErrors.SurveyException {
        try {
            return getReadable(context).query(table, list,
                    selection, null, null, null, null);
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    protected static Cursor queryWithOrder(Context context, String table, String[] list, String orderBy) throws SurveyErrors.SurveyException {
        try {
            return getReadable(context).query(table, list,
                    null, null, null, null, orderBy);
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    /**
     * A null order gives no ORDER BY, and desc applies only when an order is given. A limit below
     * 1 means unlimited: 0 or -5 return all rows, while 10 becomes "10". The columns are also
     * handed to CursorReader so it can read values by Column. The caller closes the reader.
     */
    private static CursorReader queryCursor(
            Context context,
            String table,
            Column[] columns,
            String where,
            String[] parameters,
            long limit,
            String order,
            boolean desc
    ) throws SurveyErrors.SurveyException {

        try {
            return new CursorReader(
                    getReadable(context).query(
                            table,
                            ValueBinder.names(columns),
                            where,
                            parameters,
                            null,
                            null,
                            (order == null) ? null : order + (desc ? " DESC" : ""),
                            (limit < 1) ? null : String.valueOf(limit)
                    ),
                    columns
            );
        } catch(Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    /**
     * A null where updates every row. Failures are reported with the read error code.
     */
    protected static int update(Context context, TableName table, ContentValues values, String where, String[] parameters) throws SurveyErrors.SurveyException {
        try {
            return getWritable(context).update(table.getName(), values, where, parameters);
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEREADERROR, error);
        }
    }

    /*
     * Count
     *
     */

    /**
     * Reusable count query for any table.
     *
     * @param table name of the table
     * @param column parameter to count results
     * @param conditions parameters for the query filter
     * @param parameters selection arguments of the query
     * @return total number of record found, or 0 if none was found
     * @throws SurveyErrors.SurveyException if an error occurred or data is invalid
     */
    protected static long countByColumns(Context context, TableName table, Column column, Column[] conditions, String[] parameters) throws SurveyErrors.SurveyException {
        // Conditions become "a=? AND b=?", so parameters must follow the same order. Null or empty
        // conditions count every row.
        return QueryRunner.count(context, table, column.getName(), ValueBinder.whereClause(conditions), parameters);
    }

    /**
     * Reusable count query for any table.
     *
     * @param table name of the table
     * @param column parameter to count results
     * @param where filter of the query
     * @param parameters selection arguments of the query
     * @return total number of record found, or 0 if none was found
     * @throws SurveyErrors.SurveyException if an error occurred or data is invalid
     */
    protected static long countByColumn(Context context, TableName table, Column column, String where, String[] parameters) throws SurveyErrors.SurveyException {
        return QueryRunner.count(context, table, column.getName(), where, parameters);
    }


    /*
     * Delete
     *
     */

    /**
     * Convenience method to execute a delete from a selection construct.
     *
     * @param table name of the table in the database
     * @param conditions criteria for the query to execute
     * @param parameters selection arguments of the delete statement query
     * @return the number of rows deleted
     * @throws SurveyErrors.SurveyException if the delete fails
     */
    protected static int deleteByColumns(Context context, TableName table, Column[] conditions, String[] parameters) throws SurveyErrors.SurveyException {
        // Null or empty conditions give a null where clause, which deletes every row.
        return QueryRunner.deleteWhere(context, table, ValueBinder.whereClause(conditions), parameters);
    }


    /*
     * Query
     *
     */

    /**
     * @param table name of the table in the database
     * @param listing the list of columns to be returned on this query
     * @param conditions criteria for the query to execute
     * @param parameters selection arguments of this query
     * @param limit number of element
     * @return a reader over the resulting rows
     * @throws SurveyErrors.SurveyException if the query fails
     */
    protected static CursorReader queryWhere(
            Context context,
            TableName table,
            Column[] listing,
            Column[] conditions,
            String[] parameters,
            long limit
    ) throws SurveyErrors.SurveyException {

        return queryCursor(
                context,
                table.getName(),
                listing,
                ValueBinder.whereClause(conditions),
                parameters,
                limit,
                null,
                false
        );
    }

    protected static CursorReader queryWhereOrdered(
            Context context,
            TableName table,
            Column[] listing,
            Column[] conditions,
            String[] parameters,
            long limit,
            Column order,
            boolean desc
    ) throws SurveyErrors.SurveyException {

        // order must be non-null, since getName is called on it. Use queryWhere for unordered
        // results.
        return queryCursor(
                context,
                table.getName(),
                listing,
                ValueBinder.whereClause(conditions),
                parameters,
                limit,
                order.getName(),
                desc
        );
    }

    /**
     * @param table name of the table in the database
     * @param listing the list of columns to be returned on this query
     * @param where criteria for the query to execute
     * @param parameters selection arguments of this query
     * @param limit number of element
     * @return a reader over the resulting rows
     * @throws SurveyErrors.SurveyException if the query fails
     */
    protected static CursorReader queryWhereClause(
            Context context,
            TableName table,
            Column[] listing,
            String where,
            String[] parameters,
            long limit
    ) throws SurveyErrors.SurveyException {

        // The where string is used as given. The parameters fill its placeholders in order.
        return queryCursor(
                context,
                table.getName(),
                listing,
                where,
                parameters,
                limit,
                null,
                false
        );
    }

    protected static CursorReader queryWhereClauseOrdered(
            Context context,
            TableName table,
            Column[] listing,
            String where,
            String[] parameters,
            long limit,
            Column order,
            boolean desc
    ) throws SurveyErrors.SurveyException {

        return queryCursor(
                context,
                table.getName(),
                listing,
                where,
                parameters,
                limit,
                order.getName(),
                desc
        );
    }

    /**
     * @param table name of the table in the database
     * @param listing list of columns to be returned on this query
     * @param where criteria for the query to execute
     * @param parameters selection arguments of this query
     * @param limit number of element
     * @return a reader over the resulting rows
     * @throws SurveyErrors.SurveyException if the query fails
     */
    protected static CursorReader queryTable(
            Context context,
            String table,
            Column[] listing,
            String where,
            String[] parameters,
            long limit
    ) throws SurveyErrors.SurveyException {

        // table is a plain string, so it may be a join expression, as PageTable2 uses.
        return queryCursor(
                context,
                table,
                listing,
                where,
                parameters,
                limit,
                null,
                false
        );
    }

    protected static CursorReader queryTableOrdered(
            Context context,
            String table,
            Column[] listing,
            String where,
            String[] parameters,
            long limit,
            Column order,
            boolean desc
    ) throws SurveyErrors.SurveyException {

        // order must be non-null here.
        return queryCursor(
                context,
                table,
                listing,
                where,
                parameters,
                limit,
                order.getName(),
                desc
        );
    }

    /*
     * Update
     *
     */

    /**
     * Update a row in the database with the given attributes (values) where the where clause (conditions)
     * matches
     *
     * @param table name of the table in the database
     * @param values object containing the set of columns values for the fields to update
     * @param conditions set of column names used in the where clause of this update
     * @param parameters selection arguments of this query
     * @return the number of rows updated
     * @throws SurveyErrors.SurveyException if the update fails
     */
    protected static int updateByColumns(Context context, TableName table, ContentValues values, Column[] conditions, String[] parameters)
            throws SurveyErrors.SurveyException {

        // Null or empty conditions update every row.
        return QueryRunner.update(
                context,
                table,
                values,
                ValueBinder.whereClause(conditions),
                parameters
        );
    }
}
