// Stand-in for SQLCipher's net.sqlcipher.Cursor: the cursor type SQLiteDatabase.rawQuery returns;
// it is a plain android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
