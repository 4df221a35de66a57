/*
 * Carries one request's action, outcome, coins, HTTP status and result through the dispatcher;
 * clearing propagate stops delivery.
 */
package com.wiyun.offer.event;

public class Event {
    public int action;
    public boolean failed;
    public boolean propagate = true;
    public String[] params;
    public Object result;
    public int coins;
    public int statusCode;

    // params holds alternating key/value entries
    public String getParam(String key) {
        if (params != null) {
            // With an odd length, the last key has no value and is skipped.
            for (int i = 0; i < params.length - 1; i += 2) {
                if (params[i].equals(key)) {
                    return params[i + 1];
                }
            }
        }
        return null;
    }

}
