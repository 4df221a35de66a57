/*
 * Creates and drops SQLite tables by building DDL strings from fixed names and column lists, with
 * each nested class owning one table's name and schema. Only score, ach and pcr have drop methods,
 * and only four classes carry COLUMNS arrays. itsig and hscore have neither and no _id column.
 */
package com.wiyun.game;

import android.database.sqlite.SQLiteDatabase;

/**
 * The tables of the SDK's cache "wiyun.db". COLUMNS lists a table's columns in the order that
 * GameDatabase and CacheSubmitter read them by position.
 */
class Tables {
	static void create(SQLiteDatabase db, String table, String columns) {
		// IF NOT EXISTS means a table that already exists is left as it is, including its columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
	}

	static void drop(SQLiteDatabase db, String table) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
	}

	static class ScoreTable {
		/**
		 * The order differs from the CREATE order and omits uid, so a cursor over these columns
		 * has done at position 2 and score at 3.
		 */
		static final String[] COLUMNS = { "_id", "lb_id", "done", "score", "ct", "sig", "blob", "fc", "lat", "lon" };

		static void create(SQLiteDatabase db) {
			Tables.create(db, "score", "_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, lb_id TEXT, score INTEGER, ct INTEGER, "
					+ "sig BLOB, blob BLOB, fc INTEGER DEFAULT 0, lat REAL, lon REAL, done INTEGER DEFAULT 0");
		}

		static void drop(SQLiteDatabase db) {
			Tables.drop(db, "score");
		}
	}

	static class AchievementTable {
		static final String[] COLUMNS = { "_id", "ach_id", "done", "ct", "sig", "fc" };

		static void create(SQLiteDatabase db) {
			Tables.create(db, "ach", "_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, ach_id TEXT, done INTEGER DEFAULT 0, "
					+ "ct INTEGER, sig BLOB, fc INTEGER DEFAULT 0");
		}

		static void drop(SQLiteDatabase db) {
			Tables.drop(db, "ach");
		}
	}

	static class PendingChallengeResultTable {
		/**
		 * Here sig is at position 5 and _blob at 6, the reverse of their CREATE order.
		 */
		static final String[] COLUMNS = { "_id", "ctu_id", "done", "score", "result", "sig", "_blob", "fc" };

		static void create(SQLiteDatabase db) {
			Tables.create(db, "pcr", "_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, ctu_id TEXT, score INTEGER, result INTEGER, "
					+ "_blob BLOB, sig BLOB, done INTEGER DEFAULT 0, fc INTEGER DEFAULT 0");
		}

		static void drop(SQLiteDatabase db) {
			Tables.drop(db, "pcr");
		}
	}

	static class ItemTable {
		/**
		 * Unlike the others, this list includes uid, at position 1; n is at 3, ct at 6 and a at
		 * 10.
		 */
		static final String[] COLUMNS = { "_id", "uid", "iid", "n", "d", "c", "ct", "p", "sig", "uc", "a", "iu", "did" };

		static void create(SQLiteDatabase db) {
			Tables.create(db, "i", "_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, iid TEXT, n TEXT, d TEXT, c INTEGER, "
					+ "ct INTEGER DEFAULT 0, p TEXT, sig TEXT, uc INTEGER DEFAULT 0, a TEXT, iu TEXT, did TEXT");
		}
	}

	static class ItsigTable {
		static void create(SQLiteDatabase db) {
			Tables.create(db, "itsig", "uid TEXT, sig TEXT");
		}
	}

	static class HighScoreTable {
		static void create(SQLiteDatabase db) {
			Tables.create(db, "hscore", "uid TEXT, lb_id TEXT, score INTEGER");
		}
	}
}
