/*
 * Queues posted events and delivers them one at a time on a daemon thread that start launches.
 * Each event goes first to every handler in the order they were added, then to the listeners,
 * newest first. Any thread may post, and the queue's monitor wakes the dispatcher. Handler and
 * listener lists are copied into snapshots only when marked dirty, so registrations made during
 * delivery apply from the next event. Any callback can clear propagate to stop the rest.
 */
package com.wiyun.offer.event;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EventDispatcher implements Runnable {
    private static EventDispatcher instance;

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    private EventDispatcher() {
    }

    /**
     * Checked before each wait and after waking; start sets it to false.
     */
    private boolean stopped;

    private List<EventListener> listeners = new LinkedList<EventListener>();
    /**
     * Read only by the dispatcher thread, so callbacks may register or remove listeners without
     * altering the list being walked.
     */
    private List<EventListener> listenerSnapshot = new LinkedList<EventListener>();
    private boolean listenersDirty;

    private Queue<EventHandler> handlers = new LinkedList<EventHandler>();
    private List<EventHandler> handlerSnapshot = new LinkedList<EventHandler>();
    private boolean handlersDirty;

    private Queue<Event> events = new LinkedList<Event>();

    public void start() {
        stopped = false;
        // Each call starts another thread draining the same queue.
        Thread t = new Thread(this);
        t.setName("WiOffer Event Dispatcher");
        t.setDaemon(true);
        t.start();
    }

    public void addListener(EventListener l) {
        synchronized (listeners) {
            // A listener is kept once, so that one removeListener takes it off.
            if (listeners.contains(l)) {
                return;
            }
            // Inserting at the front means the listener registered last is called first.
            listeners.add(0, l);
            listenersDirty = true;
        }
    }

    public void removeListener(EventListener l) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                listeners.remove(l);
                listenersDirty = true;
            }
        }
    }

    public void addHandler(EventHandler h) {
        synchronized (handlers) {
            // Handlers are not deduplicated, so one added twice handles each event twice.
            handlers.offer(h);
            handlersDirty = true;
        }
    }

    public void post(Event event) {
        synchronized (events) {
            events.offer(event);
            events.notify();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            Event event = null;
            synchronized (events) {
                // If woken with nothing queued, poll returns null and the loop waits again.
                if (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
                if (!stopped) {
                    event = events.poll();
                }
            }
            if (event != null) {
                if (handlersDirty) {
                    synchronized (handlers) {
                        handlerSnapshot.clear();
                        handlerSnapshot.addAll(handlers);
                        handlersDirty = false;
                    }
                }
                // A handler that clears propagate skips the remaining handlers and every listener.
                for (int i = 0, size = handlerSnapshot.size(); i < size && event.propagate; i++) {
                    EventHandler eh = handlerSnapshot.get(i);
                    eh.handle(event);
                }
                if (event.propagate) {
                    if (listenersDirty) {
                        synchronized (listeners) {
                            listenerSnapshot.clear();
                            listenerSnapshot.addAll(listeners);
                            listenersDirty = false;
                        }
                    }
                    for (int i = 0, size = listenerSnapshot.size(); i < size && event.propagate; i++) {
                        EventListener l = listenerSnapshot.get(i);
                        l.onWYEvent(event);
                    }
                }
            }
        }
    }

}
