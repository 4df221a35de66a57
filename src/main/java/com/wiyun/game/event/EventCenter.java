/*
 * One shared registry of listeners. Adding, removing and clearing lock the list, while dispatch
 * copies it under the lock and calls the listeners outside it.
 */
package com.wiyun.game.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each response to every registered EventListener and ResponseListener, on the thread that
 * dispatches it.
 */
public class EventCenter {
	private static final EventCenter instance = new EventCenter();
	private final List<Object> listeners = new ArrayList<Object>();

	public static EventCenter getInstance() {
		return instance;
	}

	public synchronized void addListener(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(Object listener) {
		listeners.remove(listener);
	}

	public synchronized void clear() {
		listeners.clear();
	}

	public void dispatch(ApiResponse response) {
		Object[] copy;
		synchronized (this) {
			// A listener may add or remove listeners while it is being called without upsetting
			// this loop, and the change counts from the next dispatch.
			copy = listeners.toArray();
		}
		for (Object l : copy) {
			if (l instanceof EventListener) {
				((EventListener) l).onEvent(response);
			}
			// An object that implements both interfaces is called twice, onEvent first.
			if (l instanceof ResponseListener) {
				((ResponseListener) l).onResponse(response);
			}
		}
	}
}
