package com.wiyun.offer.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The server's answer to an offer event: its status ("ok", "invalid", "rewarded" or "register"),
 * the bonus of a reward, and an error message.
 */
public class CheckResponse {
	private String status;
	private int bonus;
	private String error;

	public static CheckResponse fromJson(JSONObject dict) {
		CheckResponse r = new CheckResponse();
		// A missing status reads as "", which none of isInvalid, isRewarded and needsRegister
		// matches.
		r.status = dict.optString("status");
		r.bonus = dict.optInt("bonus");
		// A missing error reads as "", so hasError is false.
		r.error = dict.optString("error");
		return r;
	}

	public boolean isInvalid() {
		return "invalid".equals(status);
	}

	public boolean isRewarded() {
		return "rewarded".equals(status);
	}

	public boolean needsRegister() {
		return "register".equals(status);
	}

	public boolean hasError() {
		return !TextUtils.isEmpty(error);
	}

	public int getBonus() {
		return bonus;
	}
}
