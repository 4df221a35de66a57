/*
 * Called by EventCenter.dispatch for each response, after onEvent when an object implements both.
 */
package com.wiyun.game.event;

public interface ResponseListener {
	void onResponse(ApiResponse response);
}
