/*
 * Keeps per-package flags in a SQLite database on external storage, queried through table na with
 * columns ap, i and n. Each access method opens the database through openDatabase, does one
 * insert, update or query, and closes it again, so no connection is held between calls. Every
 * failure, including unmounted storage, is swallowed: writes are skipped and the readers return
 * false.
 */
package com.wiyun.offer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

public class NoticeDatabase {
    /**
     * Cached path, set only once external storage has been seen mounted. A call while storage is
     * unmounted leaves it null, and openDatabase returns null.
     */
    private static File dbFile;

    /**
     * Opens or creates the database and returns null on any failure; it is synchronized so
     * concurrent callers do not race on creating the directory and file. A new file gets version 1
     * and its table, and an existing file below version 1 is raised to 1.
     */
    static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase ret = null;
        try {
            if (dbFile == null && OfferUtils.isExternalStorageMounted()) {
                dbFile = new File(Environment.getExternalStorageDirectory().getPath(),
                                  ".wiyun/winotice/winotice.db");
            }
            if (dbFile == null)
                return null;
            if (!dbFile.getParentFile().exists()) {
                if (!dbFile.getParentFile().mkdirs())
                    return null;
            }
            // Existence is checked before opening, because openOrCreateDatabase creates the file
            // and would hide whether the table still has to be created.
            boolean dbExists = dbFile.exists();
            ret = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (ret == null)
                return null;
            // Enables the connection's internal locking so it can be used from more than one
            // thread.
            ret.setLockingEnabled(true);
            if (dbExists) {
                int oldVersion = ret.getVersion();
                boolean doVersionUpdate = oldVersion < 1;
                for (int version = oldVersion; version < 1; version++) {
                    switch (version) {
                        case 1:
                            migrate();
                    }
                }
                if (doVersionUpdate) {
                    ret.setVersion(1);
                }
            } else {
                ret.setVersion(1);
                OfferDbContract.CacheTable.createTable(ret);
            }
        } catch (Exception e) {
            // A partly opened connection is closed so its file handle is released, and the caller
            // sees null.
            if (ret != null) {
                try {
                    ret.close();
                } catch (Exception e1) {
                    // ignore
                }
            }
            ret = null;
        }
        return ret;
    }

    /**
     * Inserts a row for the package with i set to 1. The insert's return value is not used, and
     * any exception is swallowed.
     */
    static void recordPackage(String appPackageName) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return;
        try {
            ContentValues values = new ContentValues();
            values.put("ap", appPackageName);
            values.put("i", 1);
            db.insert("na", null, values);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                db.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static void migrate() {

    }

    /**
     * True only when a row for the package exists and the first matching row has i equal to 1. No
     * row, or any error, gives false.
     */
    static boolean isRecorded(String packageName) {
        boolean ret = false;
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return ret;
        StringBuilder buf = new StringBuilder();
        // The package name is bound as a selection argument rather than concatenated into the
        // WHERE clause, so quotes in it need no escaping.
        buf.append("ap").append("=?");
        Cursor c = null;
        try {
            c = db.query("na", new String[] {
                    "i"
            }, buf.toString(), new String[] {
                    packageName
            }, null, null, null);
            if (c.moveToFirst()) {
                ret = c.getInt(0) == 1;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // The cursor and connection are closed in finally, so each call releases its handles
            // even after a failed query.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            try {
                db.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return ret;
    }

    /**
     * Sets n to 1 on existing rows for the package. With no row for it nothing changes, so
     * recordPackage must run first for isNotified to return true.
     */
    static void markNotified(String appPackageName) {
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return;
        StringBuilder buf = new StringBuilder();
        buf.append("ap").append("=?");
        try {
            ContentValues values = new ContentValues();
            values.put("n", 1);
            db.update("na", values, buf.toString(), new String[] {
                    appPackageName
            });
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                db.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Same lookup as isRecorded, but reads column n.
     */
    static boolean isNotified(String appPackageName) {
        boolean ret = false;
        SQLiteDatabase db = openDatabase();
        if (db == null)
            return ret;
        StringBuilder buf = new StringBuilder();
        buf.append("ap").append("=?");
        Cursor c = null;
        try {
            c = db.query("na", new String[] {
                    "n"
            }, buf.toString(), new String[] {
                    appPackageName
            }, null, null, null);
            if (c.moveToFirst()) {
                ret = c.getInt(0) == 1;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            try {
                db.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return ret;
    }
}
