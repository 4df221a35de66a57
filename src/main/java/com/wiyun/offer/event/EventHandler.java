/*
 * Callback run on the dispatcher thread before listeners; may clear propagate.
 */
package com.wiyun.offer.event;

public interface EventHandler {
    void handle(Event e);
}
