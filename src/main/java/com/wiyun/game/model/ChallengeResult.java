package com.wiyun.game.model;

/**
 * The outcome of a challenge taken by a user, kept in the cache until it is submitted: the
 * challenge-to-user id, the score, the result and an optional blob.
 */
public class ChallengeResult {
	private String userId;
	private String ctuId;
	private int score;
	private int result;
	/**
	 * blob may be null. It is kept as given, and getBlob returns that same array.
	 */
	private byte[] blob;

	public ChallengeResult(String userId, String ctuId, int score, int result, byte[] blob) {
		this.userId = userId;
		this.ctuId = ctuId;
		this.score = score;
		this.result = result;
		this.blob = blob;
	}

	public String getUserId() {
		return userId;
	}

	public String getCtuId() {
		return ctuId;
	}

	public int getScore() {
		return score;
	}

	public int getResult() {
		return result;
	}

	public byte[] getBlob() {
		return blob;
	}
}
