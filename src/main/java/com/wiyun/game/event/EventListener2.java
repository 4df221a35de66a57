package com.wiyun.game.event;

public interface EventListener2 {
	void onResponse(ApiResponse response);
}
