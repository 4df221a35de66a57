/*
 * Defines the SQLite table "na" with a text primary key "ap" and two integer columns "i" and "n"
 * that default to 0. columns lists the same three names for queries.
 */
package com.wiyun.offer;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class OfferDbContract {
    public interface TableColumns extends BaseColumns {
    }

    public static final class CacheTable implements TableColumns {
        public static final String[] columns = {
                "ap", "i", "n",
        };

        public static final void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE na (ap TEXT PRIMARY KEY,i INTEGER DEFAULT 0,n INTEGER DEFAULT 0)");
        }
    }
}
