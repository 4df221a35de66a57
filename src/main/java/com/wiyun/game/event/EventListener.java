/*
 * Called by EventCenter.dispatch, on the dispatching thread, for each response.
 */
package com.wiyun.game.event;

public interface EventListener {
	void onEvent(ApiResponse response);
}
