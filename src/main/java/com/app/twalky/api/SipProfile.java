/*
 * Maps a SIP account to and from a row of the accounts content provider. Reading fills only id,
 * display_name, username, data and acc_id; writing produces every column except id, so an insert
 * gets a new id from the table.
 */
package com.app.twalky.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

/** A SIP account, one row of the accounts table. */
public class SipProfile {
	public static final Uri ACCOUNT_URI = Uri.parse("content://com.app.twalky.db/accounts");
	/**
	 * Same as ACCOUNT_URI; appending an id, e.g. 5, gives .../accounts/5, which the provider
	 * treats as that one row.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = ACCOUNT_URI;

	public long id = -1L;
	public String display_name, username, data, acc_id, reg_uri, realm, scheme;
	public String[] proxies;
	public int rtp_port, reg_timeout, ka_interval, datatype, transport;

	/** The stored account with this id, or a profile with id -1 when there is none. */
	public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
		SipProfile p = new SipProfile();
		Cursor c = ctx.getContentResolver().query(
				ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id), projection, null, null, null);
		try {
			if (c != null && c.moveToFirst()) {
				ContentValues v = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, v);
				// The projection must include id: getAsLong returns null otherwise, and unboxing
				// it into the long field throws.
				p.id = v.getAsLong("id");
				p.display_name = v.getAsString("display_name");
				p.username = v.getAsString("username");
				p.data = v.getAsString("data");
				p.acc_id = v.getAsString("acc_id");
			}
		} finally {
			if (c != null) c.close();
		}
		return p;
	}

	public ContentValues getDbContentValues() {
		ContentValues v = new ContentValues();
		v.put("display_name", display_name);
		v.put("username", username);
		v.put("data", data);
		v.put("acc_id", acc_id);
		v.put("reg_uri", reg_uri);
		v.put("realm", realm);
		v.put("scheme", scheme);
		// Proxies are joined with |, e.g. {"sip:a", "sip:b"} becomes "sip:a|sip:b"; a null array
		// stores null.
		v.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		v.put("rtp_port", rtp_port);
		v.put("reg_timeout", reg_timeout);
		v.put("ka_interval", ka_interval);
		v.put("datatype", datatype);
		v.put("transport", transport);
		return v;
	}
}
