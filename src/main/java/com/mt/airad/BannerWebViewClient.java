package com.mt.airad;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

class BannerWebViewClient extends WebViewClient {
	final AdHost host;
	final BannerContainer bannerHolder;
	final AdCallback callback;

	BannerWebViewClient(AdHost host, BannerContainer bannerHolder, AdCallback callback) {
		this.host = host;
		this.bannerHolder = bannerHolder;
		this.callback = callback;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		AdLog.debug(bannerHolder.banner.name + " : bannerView Load finished");
		bannerHolder.webView.setVerticalScrollBarEnabled(false);
		AdHost.onBannerLoaded(host, bannerHolder);
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean retVal = true;
		AdLog.debug("shouldOverrideUrlLoading: " + url);
		// A null URL is reported as handled by returning true.
		if (url != null) {
			if (url.startsWith("http://")) {
				// The default WebViewClient returns false here, so the WebView loads the page
				// itself; https links do not take this branch.
				retVal = super.shouldOverrideUrlLoading(view, url);
			} else {

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					AdHost.getActivity(host).startActivity(intent);

				} catch (Exception e) {
					if (url.startsWith("js-frame")) {
						// The URL is split before decoding, so encoded colons survive inside a
						// part: "js-frame:open:a%3Ab:x" gives method "open", link "a:b" and param
						// "x". Note that onJsCall receives param before link.
						String[] action = url.split(":");
						try {
							for (int i = 0; i < action.length; i++) {
								action[i] = URLDecoder.decode(action[i]);
								AdLog.debug("arg" + i + " : " + action[i]);
							}
						} catch (Exception e2) {
						}
						if (action.length >= 4) {
							String method, link, param;
							method = action[1];
							link = action[2];
							param = action[3];
							callback.onJsCall(method, param, link);
						}
					}
				}
			}
		}

		return retVal;
	}
}
