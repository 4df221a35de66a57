/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.utils;

import java.util.HashMap;

public class ObjectMap<K, V> extends HashMap<K, V> {
}
