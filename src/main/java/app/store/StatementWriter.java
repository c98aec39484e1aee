/*
 * Runs one compiled SQLite statement, whose text the subclass supplies through buildSql, many
 * times inside a single transaction that is committed once. Calls go onAttach, then bind calls
 * followed by execute for each row, then onFinish; the inTransaction flag makes every bind and
 * execute refuse to run outside that window. The database reference survives onFinish and is
 * reused by the next onAttach until onStart clears it.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.res.SurveyErrors;

/**
 * Base class that runs a compiled statement repeatedly within a single transaction.
 */
abstract class StatementWriter {

    /**
     * Kept after onFinish so a later onAttach reuses it; only onStart sets it back to null.
     */
    private SQLiteDatabase database  = null;
    /**
     * True only after onAttach has both begun the transaction and compiled the statement, and
     * false again once onFinish succeeds.
     */
    private boolean inTransaction            = false;
    private SQLiteStatement insertStatement  = null;

    /**
     * Compiled after the transaction begins; its placeholders are what the index arguments of the
     * bind methods refer to.
     */
    public abstract String buildSql();

    /**
     * Commits any open transaction and releases the database reference.
     *
     * @throws SurveyErrors.SurveyException if the open transaction cannot be committed
     */
    public void onStart() throws SurveyErrors.SurveyException {
        // Committing first keeps any rows already executed instead of dropping them with the
        // reference.
        if (inTransaction)
            onFinish();

        database = null;
    }

    /**
     * Commit and close the current transaction.
     *
     * @throws SurveyErrors.SurveyException if the transaction cannot be committed or closed
     */
    public void onFinish() throws SurveyErrors.SurveyException {

        try {
            // Marking success before endTransaction makes it commit; without this call the whole
            // batch would be rolled back.
            database.setTransactionSuccessful();
            database.endTransaction();

            // If the commit throws, these lines are skipped, so the statement stays open,
            // inTransaction stays true and the error is wrapped as DATABASEERROR.
            insertStatement.close();
            insertStatement = null;
            inTransaction = false;

        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, error);
        }
    }

    /**
     * Opens the writable database if needed, begins a transaction and compiles the statement.
     */
    public void onAttach(Context context) throws SurveyErrors.SurveyException {
        try {
            // The inner catch throws a SurveyException with a fixed message, and the outer catch
            // then wraps that again, so callers get DATABASEERROR with the inner exception as its
            // cause.
            if (database == null) {
                try {
                    database = QueryRunner.getWritable(context);
                }
                catch (Exception error) {
                    throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, "Failed while generating inserted");
                }
            }

            // inTransaction is set only after both steps succeed, so bind and execute stay refused
            // if beginning the transaction or compiling fails.
            database.beginTransaction();

            insertStatement = database.compileStatement(buildSql());
            inTransaction = true;

        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEERROR, error);
        }
    }

    /**
     * The float is widened to double for SQLite's REAL binding; index is the one-based placeholder
     * position.
     */
    public void bindDouble(int index, float value) throws SurveyErrors.SurveyException {
        if (!inTransaction) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, "Not in transaction");
        }
        insertStatement.bindDouble(index, value);
    }

    public void bindLong(int index, long value) throws SurveyErrors.SurveyException {
        if (!inTransaction) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, "Not in transaction");
        }
        insertStatement.bindLong(index, value);
    }

    public void bindNull(int index) throws SurveyErrors.SurveyException {
        if (!inTransaction) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, "Not in transaction");
        }
        insertStatement.bindNull(index);
    }

    /**
     * A null Long binds SQL NULL instead of being unboxed, which would throw NullPointerException.
     */
    public void bindNullableLong(int index, Long value) throws SurveyErrors.SurveyException {
        if (null == value) {
            bindNull(index);
        } else {
            bindLong(index, value);
        }
    }

    public void bindNullableString(int index, String value) throws SurveyErrors.SurveyException {
        if (null == value) {
            bindNull(index);
        } else {
            bindString(index, value);
        }
    }

    public void bindString(int index, String value) throws SurveyErrors.SurveyException {
        if (!inTransaction) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, "Not in transaction");
        }
        insertStatement.bindString(index, value);
    }

    public void execute() throws SurveyErrors.SurveyException {
        if (!inTransaction) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, "Not in transaction");
        }

        // clearBindings resets every placeholder to NULL after each run, so each row must bind all
        // its values again rather than inherit the previous row's.
        try {
            insertStatement.execute();
            insertStatement.clearBindings();
        } catch (Exception error) {
            throw new SurveyErrors.SurveyException(SurveyErrors.ErrorCode.DATABASEWRITEERROR, error);
        }
    }
}
