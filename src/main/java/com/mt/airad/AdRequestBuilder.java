/*
 * Assembles the query string for one ad server call from an action code, a header built by
 * RequestParams and a body that depends on the action, each passed through UrlCodec.encode.
 */
package com.mt.airad;

import android.content.Context;

import java.util.Random;

class AdRequestBuilder {
	/**
	 * Skips null or empty values and adds "&" only between pairs: starting from "", s=1 gives
	 * "s=1", and then m=1 gives "s=1&m=1".
	 */
	private String appendParam(String result, String key, String value) {
		String ret;
		ret = result;
		if (value != null && !value.equals("")) {
			if (ret.equals("")) {
				ret += key + "=" + value;
			} else {
				ret += "&" + key + "=" + value;
			}
		}
		return ret;

	}

	/**
	 * Actions "4" and "5" read ad[0] and throw ArrayIndexOutOfBoundsException without it. Action
	 * "5" builds its header as action "2" and is sent as act=2 with s=2. Action "3" omits b, and
	 * any other action given an argument switches s to 3 and sends ad[0] as the body.
	 */
	protected String buildRequest(Context ctx, String action, String... ad) {
		RequestParams rp;
		StartParams sp;
		SdkDataCollector srd;
		InternalBrowser ib;
		ParamBuilder pb;
		String h = "";
		String s = "1";
		String b = "";
		rp = new RequestParams(ctx);
		if (action.equals("5"))
		{
			rp.put("2", "2");
		} else {
			rp.put(action, "1");
		}
		AdLog.debug("Header: " + rp.build().replace("&", "\n"));
		h = UrlCodec.encode(rp.build());
		if (action.equals("1"))
		{
			sp = new StartParams(ctx);
			sp.collect();
			AdLog.debug("Start: " + sp.build().replace("&", "\n"));
			b = UrlCodec.encode(sp.build());
			AdLog.debug("x: " + UrlCodec.decode(b));
		} else if (action.equals("2"))
		{
			srd = new SdkDataCollector(ctx);
			srd.collect();
			AdLog.debug("SdkRunningData: " + srd.build().replace("&", "\n"));
			b = UrlCodec.encode(srd.build());
		} else if (action.equals("3"))
		{
			// action 3 sends no body
		} else if (action.equals("4"))
		{
			pb = new ParamBuilder();
			pb.setValue(ad[0]);
			b = UrlCodec.encode(pb.toParamString());
		} else if (action.equals("5"))
		{
			ib = new InternalBrowser();
			ib.setUrl(ad[0]);
			b = UrlCodec.encode(ib.getUrl());
			AdLog.debug("InternalBrowser: " + ib.getUrl().replace("&", "\n"));
		} else {
			if (ad.length > 0) {
				rp.put(action, "3");
				AdLog.debug("Header: " + rp.build().replace("&", "\n"));
				h = UrlCodec.encode(rp.build());
				s = "3";
				b = UrlCodec.encode(ad[0]);
				AdLog.debug("AD ACTION: " + ad[0].replace("&", "\n"));
			}
		}
		String result = "";
		String random;
		// A fresh random value from 0 to 99999 on each call; the fields always go out in the order
		// s, m, r, act, h, b.
		random = String.valueOf(new Random().nextInt(100000));
		if (action.equals("5")) {
			action = "2";
			s = "2";
		}
		result = appendParam(result, "s", s);

		result = appendParam(result, "m", "1");
		result = appendParam(result, "r", random);
		result = appendParam(result, "act", action);
		result = appendParam(result, "h", h);
		result = appendParam(result, "b", b);
		AdLog.debug("record length: " + result.length());

		return result;
	}

}
