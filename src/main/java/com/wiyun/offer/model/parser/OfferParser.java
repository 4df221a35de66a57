package com.wiyun.offer.model.parser;

/**
 * Maps the server's names of an offer's type and objective (complete_event) to the ints stored
 * with the offer, and an event label to the status it leaves the offer in.
 */
public class OfferParser {
	/**
	 * Stored offers hold the indices of these arrays, so reordering them changes the meaning of
	 * saved rows; new names go at the end.
	 */
	private static final String[] TYPES = {
			"app", "web"
	};

	// objectives in order: the offer is complete once the user has done this step
	private static final String[] EVENTS = {
			"download", "install", "launch", "register"
	};

	/**
	 * Returns -1 for a type that is not known.
	 */
	public static int parseType(String type) {
		return indexOf(TYPES, type);
	}

	/**
	 * Returns -1 for an objective that is not known.
	 */
	public static int parseObjective(String objective) {
		return indexOf(EVENTS, objective);
	}

	/**
	 * Status after the event: 1 downloaded, 2 installed, 3 launched, 4 registered; 0 for any other
	 * label. 5 (completed) is set by the caller when the server rewards the offer.
	 */
	public static int parseStatus(String event) {
		// indexOf gives -1 for an unknown label, so the result is 0. For example, "install" is
		// index 1 and gives status 2.
		return indexOf(EVENTS, event) + 1;
	}

	public static String formatType(int type) {
		return format(TYPES, type);
	}

	public static String formatObjective(int objective) {
		return format(EVENTS, objective);
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String format(String[] names, int i) {
		// -1 and any other index out of range give "".
		return i >= 0 && i < names.length ? names[i] : "";
	}
}
