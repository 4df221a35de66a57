/*
 * Sends records cached in the local game database to the server on a low-priority daemon thread,
 * in a fixed order: challenge results, scores, achievements, then item use counts. For each stored
 * row run rebuilds a colon-joined string from its fields, hashes it with MD5 and signs it; a row
 * whose stored signature differs is deleted rather than sent. After each request the thread waits
 * on this object until onEvent, handling the matching response, sets done (row handled) or stopped
 * (abandon the current section). Server errors of 500 and above stop a section, a 404 on a score
 * or achievement deletes the row, and other failures raise the row's fail count until it is
 * deleted. The four sections share cursor, done and stopped.
 */
package com.wiyun.game;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.wiyun.game.codec.ByteEncoder;
import com.wiyun.game.crypto.SecretSigner;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;

import java.util.Arrays;

class CacheSubmitter implements EventListener, Runnable {
	/**
	 * Set by onEvent to end the current section early; each section's finally clears it so the
	 * next section still runs.
	 */
	private boolean stopped;
	/**
	 * Set when the current row has been dealt with, either by onEvent or directly by run when
	 * nothing was sent.
	 */
	private boolean done;
	/**
	 * onEvent reads the row id and fail count from this cursor, so run must keep it on the
	 * submitted row until done or stopped is set.
	 */
	private Cursor cursor;
	/**
	 * Set after a successful achievement or challenge-result submission; at the end it triggers a
	 * fetch of the player's own user info.
	 */
	private boolean needsRefresh;
	
	void start() {
		Thread t = new Thread(this);
		t.setName("Cache Committer");
		t.setDaemon(true);
		// Minimum priority keeps the submission thread from competing with the game for CPU.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Override
	public void onEvent(ApiResponse response) {
		switch (response.eventId) {
    	// Responses to submitCachedScore; the fail count is in column 7.
    	case 18:
    		if (response.failed) {
    			// A server-side error abandons the rest of the scores and keeps this row for a
    			// later run.
    			if (response.statusCode >= 500) {
    				synchronized (this) {
	    				stopped = true;
	    				notify();
	    			}
    				break;
    			}
    			if (response.statusCode == 404) {
    				GameDatabase.deleteScore(cursor.getLong(0));
    				synchronized (this) {
    					done = true;
    					notify();
    				}
    				break;
    			}
    			int fc = cursor.getInt(7);
    			long id = cursor.getLong(0);
    			// Rows with a fail count of 0 to 2 are kept and counted again; a row already at 3
    			// that fails once more is deleted.
    			if (fc < 3) {
    				GameDatabase.incrementScoreFails(id, fc);
    			} else {
    				GameDatabase.deleteScore(id);
    			}
    			synchronized (this) {
    				done = true;
					notify();
				}
    		} else {
    			GameDatabase.deleteScore(cursor.getLong(0));
    			synchronized (this) {
    				done = true;
    				notify();
    			}
    		}
    		break;
    	// Responses to unlockCachedAchievement; the fail count is in column 5.
    	case 47:
    		if (response.failed) {
    			if (response.statusCode >= 500) {
    				synchronized (this) {
	    				stopped = true;
	    				notify();
	    			}
    				break;
    			}
    			if (response.statusCode == 404) {
    				GameDatabase.deleteAchievement(cursor.getLong(0));
    				synchronized (this) {
    					done = true;
    					notify();
    				}
    				break;
    			}
    			int fc = cursor.getInt(5);
    			long id = cursor.getLong(0);
    			if (fc < 3) {
    				GameDatabase.incrementAchievementFails(id, fc);
    			} else {
    				GameDatabase.deleteAchievement(id);
    			}
    			synchronized (this) {
    				done = true;
					notify();
				}
    		} else {
    			GameDatabase.deleteAchievement(cursor.getLong(0));
    			needsRefresh = true;
    			synchronized (this) {
    				done = true;
    				notify();
    			}
    		}
    		break;
    	// Responses to submitCachedChallengeResult; unlike scores and achievements, a 404 here is
    	// counted as an ordinary failure.
    	case 59:
    		if (response.failed) {
    			if (response.statusCode >= 500) {
    				synchronized (this) {
	    				stopped = true;
	    				notify();
	    			}
    				break;
    			}
    			int fc = cursor.getInt(7);
    			long id = cursor.getLong(0);
    			if (fc < 3) {
    				GameDatabase.incrementChallengeFails(id, fc);
    			} else {
    				GameDatabase.deleteChallengeResult(id);
    			}
    			synchronized (this) {
    				done = true;
					notify();
				}
    		} else {
    			GameDatabase.deleteChallengeResult(cursor.getLong(0));
    			needsRefresh = true;
    			synchronized (this) {
    				done = true;
    				notify();
    			}
    		}
    		break;
    	// Responses to useItems; any failure, whatever its status, stops the section, and the used
    	// counts remain in the database.
    	case 93:
    		if (response.failed) {
    			synchronized (this) {
    				stopped = true;
    				notify();
    			}
    		} else {
    			// the used counts are on the server now
    			GameDatabase.flushUnconsumedItems();
    			synchronized (this) {
    				done = true;
    				notify();
    			}
    		}
    		break;
		}
	}

	@Override
	public void run() {
		GameDatabase.open(WiGame.filesDir);
		EventCenter.getInstance().addListener(this);
		// Runs before any query; the rows it removes are the ones the done-column check below
		// relies on being gone.
		GameDatabase.prepareCommit();
		// submit pending challenge completion record
		try {
			cursor = GameDatabase.queryChallengeResults();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// Only rows whose column 2 (done) is 0 are sent; prepareCommit has deleted
					// the others.
					if (cursor.getInt(2) == 0) {
						SecretSigner signer = new SecretSigner();
						signer.setSignMode(true);
						boolean valid = true;
						byte[] storedSig = null;
						String chlgId = cursor.getString(1);
						// A challenge result without an id is never signed or sent; it is deleted
						// like a row with a bad signature.
						if (TextUtils.isEmpty(chlgId)) valid = false;
						int score = 0;
						int relation = 0;
						if (valid) {
							score = cursor.getInt(3);
							relation = cursor.getInt(4);
							storedSig = cursor.getBlob(5);
							byte[] blob = cursor.getBlob(6);
							// String signed is "id:score:relation:" followed by Arrays.toString of
							// the blob's MD5, or nothing when the blob is null; its MD5 is what
							// gets signed.
							byte[] s = CodecUtil.toBytes(new StringBuilder().
									append(chlgId).
									append(':').append(score).append(':').append(relation).append(':').
									append(blob == null ? "" : Arrays.toString(ByteEncoder.md5(blob))).toString());
							s = ByteEncoder.md5(s);
							byte[] sig = CodecUtil.sign(signer, s, "wiyun.db");
							if (!Arrays.equals(storedSig, sig)) {
								valid = false;
							}
						}
						if (valid) {
							ApiClient.submitCachedChallengeResult(chlgId, relation, score,
									cursor.getBlob(6));
						} else {
							GameDatabase.deleteChallengeResult(cursor.getLong(0));
							// nothing is sent, so no response ends the wait
							done = true;
						}
					}
					// The 2-second timeout only re-checks the flags; the loop ends only once
					// onEvent or the code above sets done or stopped.
					synchronized (this) {
						while (!stopped && !done) {
							try {
								wait(2000L);
							} catch (InterruptedException e) {
							}
						}
						// Leaves the loop so finally closes the cursor and resets the flags; the
						// remaining rows stay in the database.
						if (stopped) break;
						done = false;
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("WiYun", "failed to submit all cached PCR");
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			stopped = false;
			done = false;
		}
		// end of pending challenge completion record
		// submit pending scores
		try {
			cursor = GameDatabase.queryPendingScores();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (cursor.getInt(2) == 0) {
						String lid = cursor.getString(1);
						int score = cursor.getInt(3);
						long time = cursor.getLong(4);
						byte[] storedSig = cursor.getBlob(5);
						byte[] blob = cursor.getBlob(6);
						double lat = cursor.getDouble(8);
						double lon = cursor.getDouble(9);
						SecretSigner signer = new SecretSigner();
						signer.setSignMode(true);
						// Score string is "leaderboard:score:time:lat:lon:" plus the blob's hashed
						// form, so any edited field or blob changes the signature.
						byte[] s = CodecUtil.toBytes(new StringBuilder().
								append(lid).append(':').append(score).append(':').append(time).
								append(':').append(lat).append(':').append(lon).append(':').
								append(blob == null ? "" : Arrays.toString(ByteEncoder.md5(blob))).toString());
						s = ByteEncoder.md5(s);
						byte[] sig = CodecUtil.sign(signer, s, "wiyun.db");
						if (!Arrays.equals(storedSig, sig)) {
							GameDatabase.deleteScore(cursor.getLong(0));
							// nothing is sent, so no response ends the wait
							done = true;
						} else {
							ApiClient.submitCachedScore(lid, score, blob, lat, lon);
						}
					}
					synchronized (this) {
						while (!stopped && !done) {
							try {
								wait(2000L);
							} catch (InterruptedException e) {
							}
						}
						if (stopped) break;
						done = false;
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("WiYun", "failed to submit cached scores");
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			stopped = false;
			done = false;
		}
		// end of pending scores
		// submit pending achievements
		try {
			cursor = GameDatabase.queryPendingAchievements();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (cursor.getInt(2) == 0) {
						String achId = cursor.getString(1);
						long time = cursor.getLong(3);
						byte[] storedSig = cursor.getBlob(4);
						SecretSigner signer = new SecretSigner();
						signer.setSignMode(true);
						// Achievements are signed over only their id and time, "id:time".
						byte[] s = CodecUtil.toBytes(new StringBuilder().append(achId).
								append(':').append(time).toString());
						s = ByteEncoder.md5(s);
						byte[] sig = CodecUtil.sign(signer, s, "wiyun.db");
						if (!Arrays.equals(storedSig, sig)) {
							GameDatabase.deleteAchievement(cursor.getLong(0));
							// nothing is sent, so no response ends the wait
							done = true;
						} else {
							ApiClient.unlockCachedAchievement(achId);
						}
					}
					synchronized (this) {
						while (!stopped && !done) {
							try {
								wait(2000L);
							} catch (InterruptedException e) {
							}
						}
						if (stopped) break;
						done = false;
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.w("WiYun", "failed to submit cached scores");
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			stopped = false;
			done = false;
		}
		// end of pending achievements
		// submit pending items' used count
		try {
			cursor = GameDatabase.queryUnconsumedItems();
			StringBuilder items = new StringBuilder();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// Column 9 is the used count and column 2 the item id; items with a count of 0
					// are left out.
					int used = cursor.getInt(9);
					if (used > 0) {
						String iid = cursor.getString(2);
						items.append(iid).append(':').append(used).append(',');
					}
					cursor.moveToNext();
				}
			}
			if (items.length() > 0) {
				// Drops the trailing comma, so items "a" used 2 and "b" used 5 give "a:2,b:5".
				items.deleteCharAt(items.length() - 1);
			}
			if (items.length() > 0) {
				ApiClient.useItems(items.toString());
			} else {
				// With nothing to send no response will come, so the wait below returns at once.
				done = true;
			}
			synchronized (this) {
				while (!stopped && !done) {
					try {
						wait(2000L);
					} catch (InterruptedException e) {
					}
				}
			}
		} catch (Exception e) {
			Log.w("WiYun", "failed to submit pending used count");
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			stopped = false;
			done = false;
		}
		// end of pending used count
		if (needsRefresh && WiGame.isLoggedIn()) {
			ApiClient.getUserInfo(WiGame.getMyId());
		}
		EventCenter.getInstance().removeListener(this);
		// Unregisters before closing so no late response reaches onEvent after the cursor and
		// database are gone.
		GameDatabase.closeDatabase();
	}
}
