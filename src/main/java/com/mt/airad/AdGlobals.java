/*
 * Static error state shared across the ad package: a flag that starts false and a code that starts
 * at zero.
 */
package com.mt.airad;

class AdGlobals {
	protected static boolean hasError = false;
	protected static int errorCode = 0;
}
