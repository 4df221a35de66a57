/*
 * Keeps the game's local SQLite store in one shared static connection, opened with a reference
 * count and brought to schema version 5 on open. Most reads and writes filter on WiGame.getMyId(),
 * so the rows they touch belong to the current user; the _id deletes and the resetUserData and
 * deleteDoneChallenges calls do not filter this way. Each item row carries a signature built from
 * its fields plus the device id. Writers recompute it whenever count or used count changes, and
 * readers such as useItemById and removeInvalidItems refuse or delete rows whose stored signature
 * no longer matches. open must run before any other method, since all of them use the static db
 * field, and each open should be balanced by closeDatabase.
 */
package com.wiyun.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.wiyun.game.codec.ByteEncoder;
import com.wiyun.game.crypto.SecretSigner;
import com.wiyun.game.model.ChallengeResult;
import com.wiyun.game.model.Item;
import com.wiyun.game.model.impl.ItemFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only helper; all state lives in the two fields below, and open and closeDatabase are
 * synchronized on the class, while the other methods are not.
 */
class GameDatabase {
    /**
     * Shared handle for every query in this class; it is null before the first open and after the
     * last closeDatabase.
     */
    private static SQLiteDatabase db;
    /**
     * Number of open calls not yet balanced by closeDatabase; the handle is closed only when this
     * returns to zero.
     */
    private static int refCount;

    /**
     * Step from version 4: drops and recreates the score table, so every stored pending score is
     * lost.
     */
    private static void upgradeFrom4() {
        Tables.ScoreTable.drop(db);
        Tables.ScoreTable.create(db);
    }

    /**
     * Step from version 3: only adds the high score table and leaves existing tables untouched.
     */
    private static void upgradeFrom3() {
        Tables.HighScoreTable.create(db);
    }

    /**
     * Step from version 2: adds the item table and the per-user item signature table.
     */
    private static void upgradeFrom2() {
        Tables.ItemTable.create(db);
        Tables.ItsigTable.create(db);
    }

    /**
     * Step from version 1: recreates the pcr, score and ach tables from scratch, discarding their
     * rows.
     */
    private static void upgradeFrom1() {
        Tables.PendingChallengeResultTable.drop(db);
        Tables.ScoreTable.drop(db);
        Tables.AchievementTable.drop(db);
        Tables.PendingChallengeResultTable.create(db);
        Tables.ScoreTable.create(db);
        Tables.AchievementTable.create(db);
    }

    /**
     * Only the first call opens the file; later calls just bump refCount and reuse the same
     * handle.
     */
    static synchronized void open(File dir) {
        if (db == null) {
            File f = new File(dir, "wiyun.db");
            // Must be read before openOrCreateDatabase, which creates the file, or a fresh install
            // would take the upgrade path instead of the create path.
            final boolean exists = f.exists();
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(f, null);
            db.setLockingEnabled(true);
            refCount = 1;
            if (exists) {
                // apply each schema step between the stored version and version 5
                for (int version = db.getVersion(); version < 5; version++) {
                    // Each loop pass runs one step, so a database at version 2 runs upgradeFrom2,
                    // upgradeFrom3 and upgradeFrom4 in turn. Versions with no case, such as 0,
                    // fall through without a change.
                    switch (version) {
                    case 1:
                        upgradeFrom1();
                        break;
                    case 2:
                        upgradeFrom2();
                        break;
                    case 3:
                        upgradeFrom3();
                        break;
                    case 4:
                        upgradeFrom4();
                        break;
                    }
                }
                // Set only after all steps ran, so the next open finds version 5 and the loop body
                // does not execute.
                db.setVersion(5);
            } else {
                // A new file gets the full version 5 schema at once, with no upgrade steps.
                db.setVersion(5);
                Tables.PendingChallengeResultTable.create(db);
                Tables.ScoreTable.create(db);
                Tables.AchievementTable.create(db);
                Tables.ItemTable.create(db);
                Tables.ItsigTable.create(db);
                Tables.HighScoreTable.create(db);
            }
        } else {
            refCount++;
        }
    }

    static synchronized void closeDatabase() {
        refCount--;
        // Clamping keeps extra close calls from driving the count negative; without it, a later
        // open after the handle was reset would leave the count off.
        refCount = Math.max(0, refCount);
        if (refCount == 0 && db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Builds the signature a row will have once its count and used count become the given values.
     * useItem and flushUnconsumedItems call it before their update so the new signature already
     * matches what buildItemSignature computes from the updated row.
     */
    static String buildItemSignatureWith(Cursor c, int nonusedCount, int usedCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(c.getString(1)).append(':').append(c.getString(2)).append(':').append(
                c.getString(3)).append(':').append(c.getString(10)).append(':').append(
                c.getString(4)).append(':').append(c.getInt(5)).append(':').append(nonusedCount)
                .append(':').append(usedCount).append(':').append(c.getString(7)).append(':')
                        .append(DeviceInfo.getDeviceId());

        SecretSigner signer = new SecretSigner();
        signer.setSignMode(true);
        // The joined text is MD5-hashed, signed with a SecretSigner in sign mode and encoded to a
        // string. All three item-signature builders end with this same step, so a stored value
        // compares equal only when the input text is identical.
        return CodecUtil.encode(CodecUtil.sign(signer, ByteEncoder.md5(CodecUtil.toBytes(sb
                .toString())), "i"));
    }

    // signs a stored item row so that edits to its counts can be detected
    static String buildItemSignature(Cursor c) {
        // The columns must be read in this order, and the text must match buildShopItemSignature
        // field for field: 1 and 2 as user and item id, 3 name, 10 alias, 4 description, 5
        // consumable flag, 6 count, 9 used count and 7 price. Any change to the order or format
        // here alone makes every stored row fail isItemSignatureValid, and removeInvalidItems then
        // deletes it.
        StringBuilder sb = new StringBuilder();
        sb.append(c.getString(1)).append(':').append(c.getString(2)).append(':').append(
                c.getString(3)).append(':').append(c.getString(10)).append(':').append(
                c.getString(4)).append(':').append(c.getInt(5)).append(':').append(c.getInt(6))
                .append(':').append(c.getInt(9)).append(':').append(c.getString(7)).append(':')
                        .append(DeviceInfo.getDeviceId());

        SecretSigner signer = new SecretSigner();
        signer.setSignMode(true);
        return CodecUtil.encode(CodecUtil.sign(signer, ByteEncoder.md5(CodecUtil.toBytes(sb
                .toString())), "i"));
    }

    /**
     * Signature for a row written from a shop item; its fields mirror the column order read by
     * buildItemSignature.
     */
    static String buildShopItemSignature(ItemFactory item, int count, int usedCount) {
        StringBuilder sb = new StringBuilder();
        sb.append(WiGame.getMyId()).append(':').append(item.getId()).append(':').append(
                item.getName()).append(':').append(item.getAlias()).append(':').append(
                item.getDescription()).append(':').append(item.isConsumable() ? 1 : 0).append(':')
                .append(count).append(':').append(usedCount).append(':').append(item.getPrice())
                .append(':').append(DeviceInfo.getDeviceId());

        SecretSigner signer = new SecretSigner();
        signer.setSignMode(true);
        return CodecUtil.encode(CodecUtil.sign(signer, ByteEncoder.md5(CodecUtil.toBytes(sb
                .toString())), "i"));
    }

    // [0]: item id -> count, [1]: item id -> used count
    static Object[] loadItemMaps() {
        // Both maps are keyed by the item id in column 2. If the query throws, the maps come back
        // empty or partly filled rather than null.
        Object[] maps = new Object[2];
        Map<String, Integer> itemCountMap = new HashMap<String, Integer>();
        Map<String, Integer> itemUsedCountMap = new HashMap<String, Integer>();
        maps[0] = itemCountMap;
        maps[1] = itemUsedCountMap;

        Cursor c = null;
        try {
            c = db.query("i", Tables.ItemTable.COLUMNS, "uid=?", new String[] {
                    String.valueOf(WiGame.getMyId()) }, null, null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    itemCountMap.put(c.getString(2), c.getInt(6));
                    itemUsedCountMap.put(c.getString(2), c.getInt(9));
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.w("WiYun", "failed to get item id map", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return maps;
    }

    /**
     * Merges a list of items into the table inside one transaction. An item already stored for
     * this user has its count adjusted, and a new item gets a new row.
     */
    static void saveItems(List<ItemFactory> items) {
        Object[] maps = loadItemMaps();
        @SuppressWarnings("unchecked")
        Map<String, Integer> itemCountMap = (Map<String, Integer>) maps[0];
        @SuppressWarnings("unchecked")
        Map<String, Integer> itemUsedCountMap = (Map<String, Integer>) maps[1];

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            for (final ItemFactory i : items) {
                cv.clear();
                cv.put("n", i.getName());
                cv.put("a", i.getAlias());
                cv.put("d", i.getDescription());
                cv.put("c", i.isConsumable() ? 1 : 0);
                cv.put("p", i.getPrice());
                cv.put("iu", i.getIconUrl());
                cv.put("did", i.getAttachmentId());

                if (itemCountMap.containsKey(i.getId())) {
                    int count = itemCountMap.get(i.getId());
                    // Both maps are filled in the same loop, so a key in the count map is always
                    // present here as well.
                    int usedCount = itemUsedCountMap.get(i.getId());
                    count += i.getCount();
                    // The incoming count is added to the stored one and the sum is clamped at
                    // zero. For example, stored 3 plus -5 gives -2, which is stored as 0, and the
                    // signature is built with that 0.
                    count = Math.max(0, count);
                    cv.put("ct", count);
                    cv.put("sig", buildShopItemSignature(i, count, usedCount));
                    db.update("i", cv, "uid=? AND iid=?", new String[] {
                            String.valueOf(WiGame.getMyId()), String.valueOf(i.getId()) });
                } else {
                    cv.put("uid", WiGame.getMyId());
                    cv.put("iid", i.getId());
                    cv.put("ct", i.getCount());
                    cv.put("sig", buildShopItemSignature(i, i.getCount(), 0));
                    db.insert("i", null, cv);
                }
            }
            // Reached only if no exception was thrown; otherwise endTransaction rolls back every
            // insert and update from this call and the error is swallowed.
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns an open cursor already moved to its first row, if there is one; the caller must
     * close it.
     */
    static Cursor queryItemRow(String alias) {
        Cursor c = db.query("i", Tables.ItemTable.COLUMNS, "uid=? AND a=?", new String[] {
                String.valueOf(WiGame.getMyId()), String.valueOf(alias) }, null, null, null);
        c.moveToFirst();

        return c;
    }

    /**
     * Recomputes the signature from the row's current values and compares it with the stored one
     * in column 8.
     */
    static boolean isItemSignatureValid(Cursor c) {
        final String sig = buildItemSignature(c);
        return sig.equals(c.getString(8));
    }

    /**
     * Returns false both when the alias has no row and when its signature does not match.
     */
    static boolean verifyItem(String itemAlias) {
        Cursor c = null;
        boolean valid = false;
        try {
            c = queryItemRow(itemAlias);
            if (c != null && c.moveToFirst()) {
                valid = isItemSignatureValid(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return valid;
    }

    /**
     * True only when the row exists and its attachment id column is neither null nor empty; any
     * failure reads as false.
     */
    static boolean hasAttachment(String itemAlias) {
        Cursor c = null;
        boolean ok = false;
        try {
            c = db.query("i", new String[] { "did" }, "uid=? AND a=?", new String[] {
                    String.valueOf(WiGame.getMyId()), String.valueOf(itemAlias) }, null, null,
                    null);
            if (c.moveToFirst()) {
                ok = !TextUtils.isEmpty(c.getString(0));
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ok;
    }

    /** @return null, if no attachment */
    static String getAttachmentId(String itemAlias) {
        // Null also covers a failed query.
        Cursor c = null;
        String[] whereArgs = new String[] { String.valueOf(WiGame.getMyId()),
                String.valueOf(itemAlias) };
        try {
            c = db.query("i", new String[] { "did" }, "uid=? AND a=?", whereArgs, null, null,
                    null);
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Invalid rows are deleted first, so saveItems no longer finds them in the map and inserts
     * fresh signed rows instead of adding to tampered counts.
     */
    static void syncItems(List<ItemFactory> items) {
        removeInvalidItems();
        saveItems(items);
    }

    /**
     * Removes rows with nothing left and nothing waiting to be reported; a row with used counts
     * above zero stays until flushUnconsumedItems resets them.
     */
    static void deleteEmptyItems() {
        db.delete("i", "uid=? AND ct=0 AND uc=0", new String[] {
                String.valueOf(WiGame.getMyId()) });
    }

    /**
     * Collects the ids of rows whose signature fails and deletes them in one statement.
     */
    static void removeInvalidItems() {
        String[] owner = new String[] { String.valueOf(WiGame.getMyId()) };

        StringBuilder wherebuilder = new StringBuilder();
        wherebuilder.append("uid=? AND iid in (");
        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(String.valueOf(WiGame.getMyId()));

        Cursor c = null;
        // Guards the delete, because with no bad rows the clause would end in an empty "in ("
        // list.
        boolean needDelete = false;
        try {
            c = db.query("i", Tables.ItemTable.COLUMNS, "uid=?", owner, null, null, null);

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    if (!isItemSignatureValid(c)) {
                        needDelete = true;
                        wherebuilder.append("?,");
                        whereArgs.add(String.valueOf(c.getString(2)));
                    }

                    c.moveToNext();
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (needDelete) {
            // Drops the trailing comma of the placeholder list; two bad rows give "uid=? AND iid
            // in (?,?)" with three arguments.
            if (wherebuilder.charAt(wherebuilder.length() - 1) == ',') {
                wherebuilder.deleteCharAt(wherebuilder.length() - 1);
            }
            wherebuilder.append(')');
            db.delete("i", wherebuilder.toString(), whereArgs.toArray(new String[whereArgs
                    .size()]));
        }
    }

    /**
     * Only rows with a positive count are returned; passing false also requires the consumable
     * flag column to equal 1. The caller closes the cursor.
     */
    static Cursor queryOwnedItems(boolean includeAll) {
        StringBuilder wherebuilder = new StringBuilder();
        wherebuilder.append("uid=? AND ct>0");
        if (!includeAll) {
            wherebuilder.append(" AND c=1");
        }

        return db.query("i", Tables.ItemTable.COLUMNS, wherebuilder.toString(), new String[] {
                String.valueOf(WiGame.getMyId()) }, null, null, null);
    }

    /**
     * Expects a cursor positioned on a row, and whose signature is already checked; useItemById
     * does both before calling it.
     */
    private static boolean useItem(Cursor c, String whereClause, String[] whereArgs) {
        boolean ok = false;
        if (c != null) {
            try {
                if (c.getInt(5) == 0) { // not consumable, always "used"
                    return true;
                }

                int itemCount = c.getInt(6);
                int usedCount = c.getInt(9);
                // A consumable with count 2 and used 0 becomes count 1 and used 1. At count 0 the
                // count stays 0, but the used count still rises.
                itemCount--;
                itemCount = Math.max(0, itemCount);
                usedCount++;
                ContentValues cv = new ContentValues();
                cv.put("ct", itemCount);
                cv.put("uc", usedCount);
                // The signature is built from the new values before the update, so the written row
                // is already consistent.
                String sig = buildItemSignatureWith(c, itemCount, usedCount);
                cv.put("sig", sig);

                // True only when at least one row changed; a thrown exception leaves ok false.
                if (db.update("i", cv, whereClause, whereArgs) > 0) {
                    ok = true;
                }
            } catch (Exception ignored) {
            }
        }

        return ok;
    }

    /**
     * The new value comes from the caller's currFails, not from the column, so a stale value
     * writes a stale total.
     */
    static void incrementChallengeFails(long id, int currFails) {
        ContentValues cv = new ContentValues();
        cv.put("fc", currFails + 1);
        db.update("pcr", cv, "_id=? AND uid=?",
                new String[] { String.valueOf(id), WiGame.getMyId() });
    }

    static void incrementScoreFails(long id, int currFails) {
        ContentValues cv = new ContentValues();
        cv.put("fc", currFails + 1);
        db.update("score", cv, "_id=? AND uid=?", new String[] {
                String.valueOf(id), WiGame.getMyId() });
    }

    static void incrementAchievementFails(long id, int currFails) {
        ContentValues cv = new ContentValues();
        cv.put("fc", currFails + 1);
        db.update("ach", cv, "_id=? AND uid=?", new String[] {
                String.valueOf(id), WiGame.getMyId() });
    }

    /**
     * Builds an item from the first matching row, reading columns by name; returns null when no
     * row exists or any read fails.
     */
    static Item loadShopItem(String itemAlias) {
        Cursor c = null;

        try {
            final ItemFactory i = new ItemFactory();
            c = queryItemRow(itemAlias);
            // queryItemRow has already moved to the first row, so the getters read that row
            // directly.
            if (c.getCount() > 0) {
                i.setCount(c.getInt(c.getColumnIndex("ct")));
                i.setId(c.getString(c.getColumnIndex("iid")));
                i.setName(c.getString(c.getColumnIndex("n")));
                i.setAlias(c.getString(c.getColumnIndex("a")));
                i.setIconUrl(c.getString(c.getColumnIndex("iu")));
                i.setConsumable(c.getInt(c.getColumnIndex("c")));
                i.setDescription(c.getString(c.getColumnIndex("d")));
                i.setAttachmentId(c.getString(c.getColumnIndex("did")));
                i.setPrice(c.getString(c.getColumnIndex("p")));

                return i;
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Returns this user's achievement rows; the caller closes the cursor.
     */
    static Cursor queryAchievements() {
        return db.query("ach", Tables.AchievementTable.COLUMNS, "uid=?",
                new String[] { WiGame.getMyId() }, null, null, null);
    }

    static Cursor queryChallengeResults() {
        return db.query("pcr", Tables.PendingChallengeResultTable.COLUMNS, "uid=?",
                new String[] { WiGame.getMyId() }, null, null, null);
    }

    /**
     * The score writes its own columns; the result is false for null input or when insert returns
     * -1.
     */
    static boolean savePendingScore(WiGame.PendingScore score) {
        boolean ok = false;
        if (score != null) {
            ContentValues cv = new ContentValues();
            score.writeValues(cv);
            ok = db.insert("score", null, cv) != -1;
        }

        return ok;
    }

    static boolean saveAchievement(WiGame.AchievementRecord ach) {
        boolean ok = false;
        if (ach != null) {
            ContentValues cv = new ContentValues();
            ach.writeValues(cv);

            // Deleting first keeps at most one row per achievement id and user for rows written
            // here, which hasAchievement relies on by testing for a count of exactly 1.
            db.delete("ach", "ach_id=? AND uid=?", new String[] {
                    ach.achievementId, WiGame.getMyId() });
            ok = db.insert("ach", null, cv) != -1;
        }

        return ok;
    }

    /**
     * Deletes by row id alone, without a user filter, as do the next two methods.
     */
    static void deleteScore(long id) {
        db.delete("score", "_id=?", new String[] { String.valueOf(id) });
    }

    static void deleteAchievement(long id) {
        db.delete("ach", "_id=?", new String[] { String.valueOf(id) });
    }

    static void deleteChallengeResult(long id) {
        db.delete("pcr", "_id=?", new String[] { String.valueOf(id) });
    }

    /**
     * Before an upload: rows saved before the user was known become the user's, and challenge
     * results already submitted go.
     */
    static void prepareCommit() {
        resetUserData();
        deleteDoneChallenges();
    }

    /**
     * Clears finished challenge results for every user, not just the current one.
     */
    static void deleteDoneChallenges() {
        db.delete("pcr", "done=1", null);
    }

    static boolean saveChallengeResult(ChallengeResult result) {
        boolean ok = false;
        if (result != null) {
            ContentValues cv = new ContentValues();
            fillChallengeValues(result, cv);
            ok = db.insert("pcr", null, cv) != -1;
        }

        return ok;
    }

    /**
     * Fills the row and signs the score fields so they can be checked later. Unlike the item
     * signatures, the result is stored as raw bytes, not as an encoded string.
     */
    private static void fillChallengeValues(ChallengeResult result, ContentValues cv) {
        SecretSigner signer = new SecretSigner();
        signer.setSignMode(true);

        cv.put("uid", result.getUserId());
        cv.put("ctu_id", result.getCtuId());
        cv.put("score", result.getScore());
        cv.put("result", result.getResult());
        if (result.getBlob() != null) {
            cv.put("_blob", result.getBlob());
        }

        StringBuilder sb = new StringBuilder();
        // Signed text is ctu id, score and result joined by colons, followed by the
        // Arrays.toString form of the blob's MD5, or nothing when there is no blob.
        sb.append(result.getCtuId()).append(':').append(result.getScore()).append(':').append(
                result.getResult()).append(':').append(
                result.getBlob() == null ? "" : Arrays.toString(ByteEncoder
                        .md5(result.getBlob())));

        byte[] sig = CodecUtil.sign(signer, ByteEncoder.md5(CodecUtil
                .toBytes(sb.toString())), "wiyun.db");
        cv.put("sig", sig);
    }

    /**
     * The Boolean is stored by SQLite as 1, which the done=1 match in deleteDoneChallenges picks
     * up.
     */
    static void markChallengeResultDone(long id) {
        ContentValues cv = new ContentValues();
        cv.put("done", true);
        db.update("pcr", cv, "_id=? AND uid=?",
                new String[] { String.valueOf(id), WiGame.getMyId() });
    }

    // period: "A" all time, "W" since the start of this week, "M" since the start of this month
    static Cursor queryScoreRanking(String leaderboardId, String period, boolean asc) {
        // Any value other than "A", including null, takes the dated path. Anything not "W" or "M"
        // keeps only scores from midnight today onward.
        final boolean allTime = "A".equals(period);
        Calendar now = null;

        if (!allTime) {
            // Truncating to local midnight makes the cutoffs below fall on the start of a day.
            now = GregorianCalendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
        }

        if ("W".equals(period)) {
            // Steps back to the locale's first day of the week. On a Wednesday with weeks starting
            // Sunday, (4 - 1 + 7) % 7 = 3 days back. On a Sunday with weeks starting Monday, (1 -
            // 2 + 7) % 7 = 6 days back.
            now.add(Calendar.DAY_OF_MONTH, -((now.get(Calendar.DAY_OF_WEEK) - now.getFirstDayOfWeek() + 7) % 7));
        } else if ("M".equals(period)) {
            // Moves to day 1 of the month; on day 17 this adds -16.
            now.add(Calendar.DAY_OF_MONTH, -now.get(Calendar.DAY_OF_MONTH) + 1);
        }

        StringBuilder wherebuilder = new StringBuilder();
        wherebuilder.append("lb_id=? AND uid=?");
        if (!allTime) {
            // The cutoff in milliseconds is written straight into the clause and compared with the
            // ct column of score rows.
            wherebuilder.append(" AND ").append("ct").append(">=")
                    .append(now.getTimeInMillis());
        }

        // At most 10 rows, ordered by score in the direction given by asc; the caller closes the
        // cursor.
        return db.query("score", Tables.ScoreTable.COLUMNS, wherebuilder.toString(),
                new String[] { String.valueOf(leaderboardId), String.valueOf(WiGame.getMyId()) },
                null, null, asc ? "score ASC" : "score DESC", "10");
    }

    /**
     * Assigns rows stored with an empty uid in the ach and score tables to the current user.
     */
    static void resetUserData() {
        ContentValues cv = new ContentValues();
        cv.put("uid", WiGame.getMyId());
        db.update("ach", cv, "uid=''", null);
        db.update("score", cv, "uid=''", null);
    }

    static String getItemName(String itemAlias) {
        Cursor c = null;
        String[] whereArgs = new String[] { String.valueOf(WiGame.getMyId()),
                String.valueOf(itemAlias) };
        try {
            c = db.query("i", new String[] { "n" }, "uid=? AND a=?", whereArgs, null, null,
                    null);
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    static String getItemPrice(String itemAlias) {
        Cursor c = null;
        String[] whereArgs = new String[] { String.valueOf(WiGame.getMyId()),
                String.valueOf(itemAlias) };
        try {
            c = db.query("i", new String[] { "p" }, "uid=? AND a=?", whereArgs, null, null,
                    null);
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Counts matching rows and treats exactly one as present; failures read as false.
     */
    static boolean hasAchievement(String achievementId) {
        Cursor c = null;
        boolean has = false;
        try {
            c = db.query("ach", new String[] { "count()" }, "ach_id=? AND uid=?",
                    new String[] { achievementId, WiGame.getMyId() }, null, null, null);
            if (c.moveToFirst()) {
                has = c.getInt(0) == 1;
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return has;
    }

    /**
     * Rows not yet marked done; markAchievementDone sets the flag that removes them from this
     * result.
     */
    static Cursor queryPendingAchievements() {
        return db.query("ach", Tables.AchievementTable.COLUMNS, "done=0 AND uid=?",
                new String[] { WiGame.getMyId() }, null, null, null);
    }

    /**
     * The done=0 filter in queryPendingAchievements skips rows updated here.
     */
    static void markAchievementDone(long id) {
        ContentValues cv = new ContentValues();
        cv.put("done", true);
        db.update("ach", cv, "_id=? AND uid=?", new String[] {
                String.valueOf(id), WiGame.getMyId() });
    }

    /**
     * Scores not yet marked done; markScoreDone sets the flag that removes them from this result.
     */
    static Cursor queryPendingScores() {
        return db.query("score", Tables.ScoreTable.COLUMNS, "done=0 AND uid=?",
                new String[] { WiGame.getMyId() }, null, null, null);
    }

    static void markScoreDone(long id) {
        ContentValues cv = new ContentValues();
        cv.put("done", true);
        db.update("score", cv, "_id=? AND uid=?", new String[] {
                String.valueOf(id), WiGame.getMyId() });
    }

    /**
     * Return values separate three cases: the count for a stored row, 0 when the alias has no row,
     * and -1 when the query throws.
     */
    static int getItemCount(String alias) {
        Cursor c = null;
        try {
            c = db.query("i", new String[] { "ct" }, "uid=? AND a=?", new String[] {
                    String.valueOf(WiGame.getMyId()), String.valueOf(alias) }, null, null, null);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return 0;
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Delete and insert together leave one signature row per user.
     */
    static void saveItemSignature(String signature) {
        ContentValues cv = new ContentValues();
        cv.put("uid", WiGame.getMyId());
        cv.put("sig", signature);
        db.delete("itsig", "uid=?", new String[] { String.valueOf(WiGame.getMyId()) });
        db.insert("itsig", null, cv);
    }

    /**
     * Returns an empty string when the user has no row; unlike most readers here, query errors are
     * not caught.
     */
    static String getStoredSignature() {
        Cursor c = null;
        String[] whereArgs = new String[] { String.valueOf(WiGame.getMyId()) };
        try {
            c = db.query("itsig", new String[] { "sig" }, "uid=?", whereArgs, null, null, null);
            return c != null && c.moveToFirst() ? c.getString(0) : "";
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stores the given score as is, without comparing it to the old value.
     */
    static void saveHighScore(String leaderboardId, int score) {
        String[] whereArgs = new String[] { String.valueOf(WiGame.getMyId()),
                String.valueOf(leaderboardId) };
        final ContentValues cv = new ContentValues();
        cv.put("score", score);
        int updated = db.update("hscore", cv, "uid=? AND lb_id=?", whereArgs);
        // With no existing row the update returns 0, and the key columns are added so the insert
        // creates one.
        if (updated != 1) {
            cv.put("lb_id", leaderboardId);
            cv.put("uid", WiGame.getMyId());
            db.insert("hscore", null, cv);
        }
    }

    /**
     * Returns 0 for a missing row and also when the query throws.
     */
    static int getHighScore(String leaderboardId) {
        Cursor c = null;
        String[] whereArgs = new String[] { String.valueOf(WiGame.getMyId()),
                String.valueOf(leaderboardId) };
        try {
            c = db.query("hscore", new String[] { "score" }, "uid=? AND lb_id=?", whereArgs,
                    null, null, null);
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Rows with used counts waiting to be reported; the caller closes the cursor.
     */
    static Cursor queryUnconsumedItems() {
        return db.query("i", Tables.ItemTable.COLUMNS, "uid=? AND uc>0", new String[] {
                String.valueOf(WiGame.getMyId()) }, null, null, null);
    }

    /**
     * Resets the used count of every row that has one back to 0, re-signing each row for its
     * current count and zero used.
     */
    static void flushUnconsumedItems() {
        Cursor c = null;
        Map<String, String> itemSignatures = new HashMap<String, String>();

        try {
            c = db.query("i", Tables.ItemTable.COLUMNS, "uid=? AND uc>0", new String[] {
                    String.valueOf(WiGame.getMyId()) }, null, null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // The signature is computed while the cursor row is still readable; the update
                    // below runs after the cursor is closed.
                    itemSignatures.put(c.getString(2), buildItemSignatureWith(c, c
                            .getInt(6), 0));

                    c.moveToNext();
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (!itemSignatures.isEmpty()) {
            // Errors in this transaction are not caught, so they roll back every row and reach the
            // caller.
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                for (String itemId : itemSignatures.keySet()) {
                    cv.clear();
                    cv.put("uc", 0);
                    cv.put("sig", itemSignatures.get(itemId));
                    db.update("i", cv, "uid=? AND iid=?", new String[] {
                            String.valueOf(WiGame.getMyId()), String.valueOf(itemId) });
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** @return false if item not found */
    static boolean useItemById(String alias) {
        // Spends one unit of the item with this alias after checking its signature; returns false
        // when the row is missing or the signature does not match.
        String[] whereArgs = new String[] { String.valueOf(WiGame.getMyId()),
                String.valueOf(alias) };

        Cursor c = null;
        try {
            c = queryItemRow(alias);
            if (c == null || !c.moveToFirst()) {
                return false;
            }

            if (!isItemSignatureValid(c)) {
                return false;
            }

            return useItem(c, "uid=? AND a=?", whereArgs);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
