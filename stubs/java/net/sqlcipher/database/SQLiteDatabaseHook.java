// Stand-in for SQLCipher for Android (its native part cannot load on a JVM): code run around the
// point where an opened database gets its key.
package net.sqlcipher.database;

/**
 * Runs just before and just after the key is applied to a database being opened.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
