// Stand-in for SQLCipher's net.sqlcipher.SQLException: what a failing SQLiteDatabase.execSQL throws
// (it wraps android's SQLException).
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

	public SQLException(String error, Throwable cause) {
		super(error, cause);
	}
}
