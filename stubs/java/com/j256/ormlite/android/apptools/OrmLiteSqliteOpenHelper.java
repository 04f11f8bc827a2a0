// Stand-in for OrmLite's SQLCipher flavour of OrmLiteSqliteOpenHelper (in no served artifact):
// same name as the stock class in the served ormlite-android 5.1 and replaces it. onCreate and
// onUpgrade get a net.sqlcipher SQLiteDatabase, which here wraps the PLAIN SQLite database of
// android.database.sqlite (see net.sqlcipher.database.SQLiteDatabase); there is no password and no
// encryption. DAOs, queries and the connection source are the served ormlite-android/-core ones.
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

/**
 * Open helper of an OrmLite database: creates and upgrades it through the subclass and hands out
 * its connection source and DAOs.
 */
public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

    protected final AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

    public OrmLiteSqliteOpenHelper(Context context, String databaseName,
            SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    /** Creates the tables of a new database. */
    public abstract void onCreate(net.sqlcipher.database.SQLiteDatabase database,
            ConnectionSource connectionSource);

    /** Brings a database of oldVersion up to newVersion. */
    public abstract void onUpgrade(net.sqlcipher.database.SQLiteDatabase database,
            ConnectionSource connectionSource, int oldVersion, int newVersion);

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    /** A DAO for clazz on this helper's connection source (DaoManager caches it). */
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(getConnectionSource(), clazz);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        runOnDatabase(db, () -> onCreate(new net.sqlcipher.database.SQLiteDatabase(db), connectionSource));
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        runOnDatabase(db, () -> onUpgrade(new net.sqlcipher.database.SQLiteDatabase(db),
                connectionSource, oldVersion, newVersion));
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
    }

    /**
     * Runs work with db saved as the connection source's connection: while the platform creates
     * or upgrades the database, asking the helper for it again would fail.
     */
    private void runOnDatabase(SQLiteDatabase db, Runnable work) {
        DatabaseConnection connection = connectionSource.getSpecialConnection(null);
        boolean saved = false;
        if (connection == null) {
            connection = new AndroidDatabaseConnection(db, true);
            try {
                connectionSource.saveSpecialConnection(connection);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save the database connection", e);
            }
            saved = true;
        }
        try {
            work.run();
        } finally {
            if (saved) {
                connectionSource.clearSpecialConnection(connection);
            }
        }
    }
}
