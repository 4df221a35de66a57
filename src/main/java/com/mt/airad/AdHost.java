package com.mt.airad;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The ad banner: the app adds it to its layout and calls show(); it asks AdManager for an ad, loads the
 * ad's page into its WebView and wears the skin (AdResources) once the page is loaded.
 */
public class AdHost extends FrameLayout implements AdResponseListener, AdCallback {
	private final Activity activity;
	private final AdManager manager;
	private final BannerContainer holder;
	private final ImageView conner;
	private final ImageView close;

	public AdHost(Activity activity) {
		super(activity);
		this.activity = activity;
		// The settings and app contexts are set up before the manager is fetched and before any
		// request goes out.
		ConnectionState.init(activity);
		AdManager.setAppContext(activity);
		AdImageCache.setAppContext(activity);
		manager = AdManager.getInstance();
		holder = new BannerContainer(new WebView(activity));
		holder.webView.setWebViewClient(new BannerWebViewClient(this, holder, this));
		// The banner is 50 dp high: 50 times the density, so 75 px at density 1.5.
		addView(holder.webView, new LayoutParams(LayoutParams.FILL_PARENT,
				(int) (50 * getResources().getDisplayMetrics().density)));
		conner = new ImageView(activity);
		addView(conner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
		close = new ImageView(activity);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Close only hides the banner; the next show() makes it visible again.
				setVisibility(View.GONE);
			}
		});
		addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
	}

	/** Shows the banner and asks for an ad (at most one each 15 s; the ad shown stays till then). */
	public void show() {
		setVisibility(View.VISIBLE);
		manager.requestAd(this);
	}

	/**
	 * This may be called off the UI thread, so the WebView is touched only through runOnUiThread.
	 * Without a banner, the ad already shown stays.
	 */
	public void adResponsedCallback(int code, final BannerContainer.Banner banner) {
		if (banner != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// holder.banner is set before the page loads, so onBannerLoaded can report
					// this banner's url.
					holder.banner = banner;
					holder.webView.loadUrl(banner.url);
					// The load is reported when loading starts. The show is reported only in
					// onBannerLoaded.
					manager.reportLoad(banner.url);
				}
			});
		}
	}

	/**
	 * Runs after the page has loaded. A skin image that is still null clears the matching
	 * drawable.
	 */
	static void onBannerLoaded(AdHost host, BannerContainer holder) {
		host.setBackgroundDrawable(bitmap(host, AdResources.bannerBg));
		host.setForeground(bitmap(host, AdResources.bannerFg));
		host.conner.setImageDrawable(bitmap(host, AdResources.adConner));
		host.close.setImageDrawable(bitmap(host, AdResources.close));
		host.manager.reportShow(holder.banner.url);
	}

	private static BitmapDrawable bitmap(AdHost host, android.graphics.Bitmap bm) {
		return bm == null ? null : new BitmapDrawable(host.getResources(), bm);
	}

	static Activity getActivity(AdHost host) {
		return host.activity;
	}

	public void onJsCall(String method, String param, String url) {
		// Only "click" is acted on. The click is reported first, and then its target replaces the
		// ad page in the same WebView.
		if ("click".equals(method)) {
			manager.reportClick(url);
			holder.webView.loadUrl(url);
		}
	}
}
