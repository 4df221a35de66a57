/*
 * Stores per-package notice flags in an SQLite file shared under the .wiyun/winotice folder on
 * external storage. Each helper opens the database through openDatabase, runs one insert, update
 * or query on table "na" keyed by package name, and closes it in finally, so no handle is held
 * between calls. openDatabase is synchronized, caches the file path in a static field and creates
 * the schema on first use. Failures are swallowed, so reads return false and writes do nothing.
 */
package com.wiyun.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

public class NoticeDatabase {
    private static File dbFile;
    private static final int DATABASE_VERSION = 1;

    // Opens the shared notice database on external storage, creating it if needed.
    // Returns null when storage or the database is not usable.
    static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;
        try {
            // The path is fixed only once storage is available; if it was not, dbFile stays null
            // and the next call tries again.
            if (dbFile == null) {
                if (CodecUtil.isExternalStorageAvailable()) {
                    dbFile = new File(Environment.getExternalStorageDirectory().getPath(), ".wiyun/winotice/winotice.db");
                }
            }
            if (dbFile == null) {
                return null;
            }

            // The parent folder must exist before openOrCreateDatabase can create the file; if
            // mkdirs fails there is nothing to open.
            if (dbFile.getParentFile().exists() || dbFile.getParentFile().mkdirs()) {
            } else {
                return null;
            }

            // Checked before opening because openOrCreateDatabase creates the file, after which a
            // new database could not be told from an old one.
            final boolean dbExists = dbFile.exists();
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (db == null) {
                return null;
            }

            // Enables SQLiteDatabase's internal locking so the handle can be used from more than
            // one thread.
            db.setLockingEnabled(true);

            if (dbExists) {
                final int version = db.getVersion();
                // A stored version higher than DATABASE_VERSION is neither upgraded nor rewritten.
                // For example, a file at version 0 runs case 0 once and is then stamped as version
                // 1.
                final boolean runUpgrade = (DATABASE_VERSION > version);
                // Steps run one version at a time from the stored one up to DATABASE_VERSION; with
                // version 1 the loop does not run, and a file left at version 0 gets its table.
                for (int i = version; DATABASE_VERSION > i; ++i) {
                    switch (i) {
                        case 0: NoticeContract.NoticeTable.createTable(db); break;
                        case 1: upgradeSchema(); break;
                    }
                }
                if (runUpgrade) {
                    db.setVersion(DATABASE_VERSION);
                }
            } else {
                // A new file is stamped with the current version and given its table directly,
                // without running the step loop.
                db.setVersion(DATABASE_VERSION);
                NoticeContract.NoticeTable.createTable(db);
            }
        } catch (Exception e) {
            // On any failure the partly opened handle is closed and null is returned, the same
            // result callers get when storage is unusable.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e2) {
                } finally {
                    db = null;
                }
            }
        }

        return db;
    }

    private static void upgradeSchema() {
    }

    /**
     * Inserts the package with its notified flag set and its clicked flag left at 0. Because ap is
     * the primary key, an existing row is not replaced, so its clicked flag is kept.
     */
    static void addPackage(String packageName) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("ap", packageName);
                cv.put("i", 1);
                db.insert("na", null, cv);
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True only when a row for the package exists and its i column is 1. A missing row, no
     * database or any error gives false.
     */
    static boolean isNotified(String packageName) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("ap").append("=?");

            Cursor c = null;
            try {
                // The package name is passed as a bound argument for the "ap=?" selection built
                // above, not pasted into the SQL.
                c = db.query("na", new String[] { "i" }, buf.toString(), new String[] { packageName }, null, null, null);
                if (c.moveToFirst()) {
                    result = (c.getInt(0) == 1);
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed before the database that produced it.
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Sets the clicked flag on the package's existing row. If addPackage never added the package,
     * no row matches and nothing is recorded.
     */
    static void markClicked(String packageName) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("ap").append("=?");
            try {
                ContentValues cv = new ContentValues();
                cv.put("n", 1);
                db.update("na", cv, buf.toString(), new String[] { packageName });
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Works like isNotified but reads the n column, so it is true only after markClicked has
     * updated an existing row.
     */
    static boolean isClicked(String packageName) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("ap").append("=?");

            Cursor c = null;
            try {
                c = db.query("na", new String[] { "n" }, buf.toString(), new String[] { packageName }, null, null, null);
                if (c.moveToFirst()) {
                    result = (c.getInt(0) == 1);
                }
            } catch (Exception e) {
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }
}
