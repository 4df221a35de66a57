package com.wiyun.offer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wiyun.offer.DeviceInfo;
import com.wiyun.offer.OfferUtils;
import com.wiyun.offer.WiOffer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The offers the user has taken up, with their progress (status, pending) and the credentials,
 * encrypted, that CheckOfferTask reports them with. Kept in the app's private database.
 */
public class OfferDatabase {
	private static SQLiteDatabase db;
	private static Context dbContext;

	private static SQLiteDatabase open() {
		Context context = WiOffer.getContext();
		// The database is opened again when the context changes, and after commit has set db to
		// null.
		if (db == null || dbContext != context) {
			dbContext = context;
			db = context.openOrCreateDatabase("wioffer.db", Context.MODE_PRIVATE, null);
			// IF NOT EXISTS keeps an existing table as it is, so a column added here does not
			// reach databases already created.
			db.execSQL("CREATE TABLE IF NOT EXISTS offers (oid TEXT PRIMARY KEY,name TEXT,url TEXT,type INTEGER,"
					+ "obj INTEGER,bonus INTEGER,pkg TEXT,status INTEGER DEFAULT 0,pending INTEGER DEFAULT 0,"
					+ "app_key TEXT,secret TEXT,user_id TEXT,time INTEGER)");
		}
		return db;
	}

	/**
	 * A new offer is stored with status 0 and the current credentials; a known one keeps its
	 * progress and only takes the offer's other values.
	 */
	public static synchronized void save(Offer offer) {
		ContentValues values = new ContentValues();
		// contains and the insert run under the same class lock, so two saves of one new id cannot
		// both insert.
		if (contains(offer.getId())) {
			offer.putUpdateValues(values);
			open().update("offers", values, "oid=?", new String[] {
					offer.getId()
			});
		} else {
			offer.putValues(values);
			// The credentials stored are the ones in effect when the offer is first saved. A later
			// key change does not alter offers already stored.
			values.put("app_key", OfferUtils.toUtf8String(OfferUtils.encryptString(null, DeviceInfo.getAppKey(), "offer")));
			values.put("secret", OfferUtils.toUtf8String(OfferUtils.encryptString(null, DeviceInfo.getSecret(), "offer")));
			values.put("user_id", WiOffer.getUserId());
			// getDownloadCount counts offers by this insert time. Updates never change it.
			values.put("time", System.currentTimeMillis());
			open().insert("offers", null, values);
		}
	}

	/**
	 * Sets the status and marks the offer pending, until the server's answer clears it.
	 */
	public static synchronized void save(String offerId, int status) {
		updateStatus(offerId, status);
		// The status is set first, then the offer is marked pending. Both calls change no row for
		// an unknown id.
		update(offerId, "pending", 1);
	}

	public static synchronized void updateStatus(String offerId, int status) {
		update(offerId, "status", status);
	}

	public static synchronized void removePending(String offerId) {
		update(offerId, "pending", 0);
	}

	/**
	 * An id with no row updates nothing and reports nothing.
	 */
	private static void update(String offerId, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		open().update("offers", values, "oid=?", new String[] {
				offerId
		});
	}

	public static synchronized boolean contains(String offerId) {
		return count("oid=?", offerId) > 0;
	}

	public static synchronized boolean isCompleted(String offerId) {
		return count("oid=? AND status=5", offerId) > 0;
	}

	/**
	 * The offers taken up since midnight, for the daily limit.
	 */
	public static synchronized int getDownloadCount() {
		// Local midnight in the default time zone. For example, 14:30 becomes 00:00:00.000 of the
		// same day.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// The bound text compares as a number, because the time column has INTEGER affinity.
		return count("time>=?", String.valueOf(today.getTimeInMillis()));
	}

	/**
	 * where is concatenated into the SQL, so callers pass fixed clauses with exactly one
	 * placeholder.
	 */
	private static int count(String where, String arg) {
		Cursor c = open().rawQuery("SELECT COUNT(*) FROM offers WHERE " + where, new String[] {
				arg
		});
		try {
			// COUNT(*) always yields one row; 0 is only a fallback.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public static synchronized Offer getOfferByPackage(String packageName) {
		List<Offer> offers = new ArrayList<Offer>();
		load(offers, "pkg=?", packageName);
		// With no ORDER BY, which row comes first is unspecified when several offers share a
		// package.
		return offers.isEmpty() ? null : offers.get(0);
	}

	public static synchronized void loadOffers(List<Offer> offers, String where) {
		// A null where loads every row. Without args, where must have no placeholders.
		load(offers, where, (String[]) null);
	}

	private static void load(List<Offer> offers, String where, String... args) {
		Cursor c = open().query("offers", null, where, args, null, null, null);
		try {
			while (c.moveToNext()) {
				offers.add(Offer.fromCursor(c));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * The encrypted app key and secret and the user id stored with the offer, or null for an
	 * unknown offer.
	 */
	public static synchronized String[] getCredentials(String offerId) {
		Cursor c = open().query("offers", new String[] {
				"app_key", "secret", "user_id"
		}, "oid=?", new String[] {
				offerId
		}, null, null, null);
		try {
			// Each of the three strings is null where its column is null.
			return c.moveToFirst() ? new String[] {
					c.getString(0), c.getString(1), c.getString(2)
			} : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Closes the database after a batch of changes; the next call opens it again.
	 */
	public static synchronized void commit() {
		// Any later call reopens the database through open(), so commit may be called at any time.
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
