// Stand-in for SQLCipher for Android (served, but its native part cannot load on a JVM): an
// encrypted SQLite database. This one keeps the database in PLAIN, UNENCRYPTED SQLite through
// android.database.sqlite. Passwords are accepted and have no effect, and so have the cipher
// pragmas (plain SQLite ignores pragmas it does not know), e.g. PRAGMA cipher_migrate.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.util.Log;

import net.sqlcipher.Cursor;

import java.io.File;

/**
 * A database file opened through android.database.sqlite, without encryption.
 */
public class SQLiteDatabase {

    private static final String TAG = "SQLiteDatabase";

    private final android.database.sqlite.SQLiteDatabase database;

    /** Wraps an open plain SQLite database (the OrmLite helper stand-in hands one over). */
    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** There is no native library to load; plain SQLite needs none. */
    public static void loadLibs(Context context) {
        Log.d(TAG, "SQLCipher stand-in: plain SQLite, no native library to load");
    }

    /**
     * Opens the file, creating it if missing, and runs the hook's preKey and postKey around the
     * point where a key would be applied. password has no effect: the file is not encrypted.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase db = new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        if (hook != null) {
            hook.preKey(db);
            hook.postKey(db);
        }
        return db;
    }

    /** Opens the file at path, creating it if missing. password has no effect. */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(new File(path), password, factory, null);
    }

    /** Runs one statement that returns no rows; unknown (e.g. cipher) pragmas do nothing. */
    public void rawExecSQL(String sql) {
        database.execSQL(sql);
    }

    /** Runs one statement that returns no rows. */
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new QueryCursor(database.rawQuery(sql, selectionArgs));
    }

    /** Updates the rows of table matching whereClause; returns how many rows changed. */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public void close() {
        database.close();
    }

    /** An android cursor seen as a net.sqlcipher.Cursor. */
    private static final class QueryCursor extends CursorWrapper implements Cursor {

        QueryCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
