/*
 * Callback run on the dispatcher thread after every handler for each event.
 */
package com.wiyun.offer.event;

public interface EventListener {
    void onWYEvent(Event e);
}
