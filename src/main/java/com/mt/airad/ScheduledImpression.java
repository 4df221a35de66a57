package com.mt.airad;

import java.util.TimerTask;

// sends one impression (1005 load, 1006 show, 1007 click); one that can't be sent is kept in the
// RecordStore and sent after the next one that goes through
class ScheduledImpression extends TimerTask {
	private final AdManager manager;
	private final ImpressionCallback callback;
	private final int code;
	private final String url;

	ScheduledImpression(AdManager manager, ImpressionCallback callback, int code, String url) {
		this.manager = manager;
		this.callback = callback;
		this.code = code;
		this.url = url;
	}

	@Override
	public void run() {
		RecordStore store = new RecordStore();
		String request = new AdRequestBuilder().buildRequest(ConnectionState.getContext(), String.valueOf(code), url);
		String response = AdRequester.send(request);
		// An unsent impression is kept for later and reported as 2005, the no-answer code.
		if (response == null) {
			store.saveRecord(request);
			callback.impressionResponsedCallback(2005);
			return;
		}
		// The backlog is replayed only after a send goes through. Records are split on whitespace,
		// and any that fails again is saved back.
		if (store.getRecordSize() > 0) {
			for (String record : store.getRecords().trim().split("\\s+")) {
				if (AdRequester.send(record) == null) {
					store.saveRecord(record);
				}
			}
		}
		// The code reported is the fresh impression's own, never that of a replayed record.
		callback.impressionResponsedCallback(AdRequester.codeOf(response));
	}
}
