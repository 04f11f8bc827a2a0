// Stand-in for SQLCipher for Android (its native part cannot load on a JVM): the cursor type of
// its queries, here a plain android.database.Cursor.
package net.sqlcipher;

/**
 * A query result; the app uses only the android.database.Cursor members.
 */
public interface Cursor extends android.database.Cursor {
}
