/*
 * Content provider keeping SIP accounts in one SQLite table, in a database file created on first
 * open. Every uri, whatever its path, addresses that table. A uri with a second path segment
 * narrows query, update and delete to the row whose id equals that segment, and the caller's
 * selection and arguments are then ignored.
 */
package com.app.twalky.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The accounts table: content://com.app.twalky.db/accounts, and /accounts/ID for one row. */
public class DBProvider extends ContentProvider {
	private static final String TABLE = "accounts";

	public static final String[] ACCOUNT_FULL_PROJECTION = { "id", "display_name", "username",
			"data", "acc_id", "reg_uri", "realm", "scheme", "proxy", "rtp_port", "reg_timeout",
			"ka_interval", "datatype", "transport" };

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Schema version 1 with an empty onUpgrade: raising the version leaves the existing table
		// as it is.
		helper = new SQLiteOpenHelper(getContext(), "twalky.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " display_name TEXT, username TEXT, data TEXT, acc_id TEXT, reg_uri TEXT,"
						+ " realm TEXT, scheme TEXT, proxy TEXT, rtp_port INTEGER,"
						+ " reg_timeout INTEGER, ka_interval INTEGER, datatype INTEGER,"
						+ " transport INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The row's id when the uri names one, else null for the whole table. */
	private static String[] idArg(Uri uri) {
		// For .../accounts the path segments are [accounts], giving null; for .../accounts/7 they
		// are [accounts, 7], giving {"7"}.
		return uri.getPathSegments().size() > 1 ? new String[] { uri.getLastPathSegment() } : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] id = idArg(uri);
		return helper.getReadableDatabase().query(TABLE, projection, id == null ? selection : "id=?",
				id == null ? selectionArgs : id, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the uri given, e.g. .../accounts becomes .../accounts/1;
		// SQLiteDatabase.insert returns -1 on failure, and that is appended the same way.
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] id = idArg(uri);
		return helper.getWritableDatabase().update(TABLE, values, id == null ? selection : "id=?",
				id == null ? selectionArgs : id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] id = idArg(uri);
		return helper.getWritableDatabase().delete(TABLE, id == null ? selection : "id=?",
				id == null ? selectionArgs : id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
