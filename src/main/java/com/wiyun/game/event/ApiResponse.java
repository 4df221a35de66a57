package com.wiyun.game.event;

/**
 * One answer of the game service, dispatched to the listeners of EventCenter. body holds the
 * parsed answer, or the error message when failed is set.
 */
public class ApiResponse {
	public int eventId;
	public int statusCode;
	public boolean failed;
	public boolean unauthorized;
	public Object body;
	public String tag;
	public String[] args;
	public boolean post;
	public long callId;

	/**
	 * args alternate names and values. The first matching name wins, and a trailing name with no
	 * value is never matched.
	 */
	public String getParam(String name) {
		if (args != null) {
			for (int i = 0; i < args.length - 1; i += 2) {
				if (name.equals(args[i])) {
					return args[i + 1];
				}
			}
		}
		return null;
	}
}
