/*
 * Describes the notice table, one row per package name with two integer flags that start at 0.
 */
package com.wiyun.game;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class NoticeContract {
    public interface NoticeColumns extends BaseColumns {
    }

    public static final class NoticeTable implements NoticeColumns {
        // package name, notified flag, clicked flag
        public static final String[] columns = new String[] { "ap", "i", "n" };

        public static final void createTable(SQLiteDatabase db) {
            // The table name and column names here are repeated as literals in NoticeDatabase, so
            // a rename must change both places.
            db.execSQL("CREATE TABLE na (ap TEXT PRIMARY KEY,i INTEGER DEFAULT 0,n INTEGER DEFAULT 0)");
        }
    }
}
