/*
 * Robolectric tests of the ad SDK against a local AdServer: ad requests and their result codes,
 * the wait between requests, the error state, the banner WebView's link handling, impression
 * reports and how failed ones are resent, skin downloads and the record files. setUp resets the
 * SDK's statics, starts the server and builds an activity with an AdHost. The tests then drive
 * AdManager and wait for results with waitFor, which idles the main looper while it polls so that
 * work posted to the main thread runs.
 */
package com.mt.airad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mt.airad.server.AdServer;
import com.pelvolix.snow.Launcher;
import com.pelvolix.snow.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
	private AdServer server;
	private Activity activity;
	private AdHost host;
	private AdManager manager;
	/**
	 * One-element arrays let the anonymous listener store the last callback's code and banner,
	 * where the tests read them.
	 */
	private final int[] code = new int[1];
	private final BannerContainer.Banner[] banner = new BannerContainer.Banner[1];
	private final AdResponseListener listener = new AdResponseListener() {
		public void adResponsedCallback(int c, BannerContainer.Banner b) {
			banner[0] = b;
			code[0] = c;
		}
	};

	@Before
	public void setUp() throws Exception {
		reset();
		server = AdServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		host = new AdHost(activity);
		manager = AdManager.getInstance();
	}

	// the SDK keeps its context and instances in statics, for the app's life: start each test afresh
	private static void reset() throws Exception {
		set(AdManager.class, "instance", null);
		set(AdManager.class, "appContext", null);
		set(AdImageCache.class, "instance", null);
		set(AdImageCache.class, "appContext", null);
		set(AdPreferences.class, "instance", null);
		AdResources.close = AdResources.bannerBg = AdResources.bannerFg = AdResources.adConner = null;
		AdGlobals.hasError = false;
		AdGlobals.errorCode = 0;
	}

	/**
	 * Writes a static field through reflection, private ones included; the null target works only
	 * because every field set here is static.
	 */
	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 s, and idles the main looper each round so
	 * posted work runs; the final assert fails the test on a timeout.
	 */
	private void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private void requestAd() throws Exception {
		// Zero marks that no answer has come yet, so any callback with a non-zero code ends the
		// wait.
		code[0] = 0;
		manager.requestAd(listener);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return code[0] != 0;
			}
		});
	}

	// the banner shown, once its WebView has been given the ad's page
	private WebView showAd() throws Exception {
		// The host's first child is the banner's WebView.
		final WebView webView = (WebView) host.getChildAt(0);
		host.show();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends when the WebView's last load is the URL of the response the store
				// kept.
				BannerContainer.Banner ad = AdResponseStore.getInstance().lastResponse;
				return ad != null && ad.url.equals(shadowOf(webView).getLastLoadedUrl());
			}
		});
		return webView;
	}

	// the seconds the refresh timer counts, run at once
	private void wait15s() {
		for (int i = 0; i < 15; i++) {
			AdManager.incrementTimerCount(manager);
		}
	}


	/**
	 * Waits until the server has counted at least n impressions under the given code.
	 */
	private void waitImpressions(final int code, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.impressions(code) >= n;
			}
		});
	}

	@Test
	public void pausingAGameShowsTheBannerAndResumingHidesIt() throws Exception {
		// Clears again the statics that setUp's host and manager filled, so the game's own
		// activity starts the SDK afresh.
		reset();
		Launcher launcher = new Launcher();
		// The AdHost is the first child of the banner view in the game's layout.
		final AdHost banner = (AdHost) ((ViewGroup) launcher.activity.findViewById(R.id.banner)).getChildAt(0);
		launcher.tap(677, 386);
		// The banner stays hidden after the first tap and must show with the ad page loaded after
		// the second; the third tap hides it again.
		assertFalse(banner.isShown());
		launcher.tap(780, 20);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				BannerContainer.Banner ad = AdResponseStore.getInstance().lastResponse;
				return banner.isShown() && ad != null && ad.url.equals(shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl());
			}
		});
		launcher.tap(400, 205);
		assertFalse(banner.isShown());
	}

	@Test
	public void adRequestReachesTheListenerWithTheServersAd() throws Exception {
		requestAd();
		assertEquals(AdRequester.OK, code[0]);
		// the server read the app's id (setting ad_app_id) out of the encoded header
		assertTrue(banner[0].name.startsWith("snow01-"));
		// The ad's url is the server's page path joined with the ad's name.
		assertEquals(AdServer.BASE + "page/" + banner[0].name, banner[0].url);
		// The banner object the listener got is the one kept as the last response.
		assertEquals(banner[0], AdResponseStore.getInstance().lastResponse);
	}

	@Test
	public void aSecondRequestWaits15sAndErrorsClearTheStoredAd() throws Exception {
		requestAd();
		// Asked again at once, the manager answers synchronously with code 2006 and no banner,
		// without waiting for the server.
		manager.requestAd(listener);
		assertEquals(2006, code[0]);
		assertNull(banner[0]);

		// After the counted seconds a request may go out again; with no active network it fails at
		// once with 2005.
		wait15s();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		manager.requestAd(listener);
		assertEquals(2005, code[0]);

		// a server that can't be reached: the error goes through setError
		shadowOf(cm).setActiveNetworkInfo(network);
		wait15s();
		set(ConnectionState.class, "server", "http://127.0.0.1:1/");
		requestAd();
		assertEquals(2005, code[0]);
		assertTrue(AdGlobals.hasError);
		assertEquals(2005, AdGlobals.errorCode);
		// The failure also clears the stored response and the response cache.
		assertNull(AdResponseStore.getInstance().lastResponse);
		assertTrue(AdResponseStore.getInstance().cache.isEmpty());
	}

	@Test
	public void theBannerLoadsTheAdAndHandlesItsLinks() throws Exception {
		WebView webView = showAd();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Counts are taken as a baseline so only their increase is checked; the page finishing its
		// load reports one show under 1006.
		int shows = server.impressions(1006);
		client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		waitImpressions(1006, shows + 1);

		// Returning false lets the WebView load an http page itself; a market link is taken over
		// and opened with an ACTION_VIEW intent instead.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:18083/page/x"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=x", intent.getDataString());

		// no app opens js-frame links: they call the banner, here a click
		shadowOf(activity.getApplication()).checkActivities(true);
		int clicks = server.impressions(1007);
		String target = AdServer.BASE + "page/more";
		// The click link carries the URL-encoded target; the banner loads the decoded target and
		// reports a click under 1007.
		assertTrue(client.shouldOverrideUrlLoading(webView, "js-frame:click:" + URLEncoder.encode(target, "UTF-8") + ":1"));
		assertEquals(target, shadowOf(webView).getLastLoadedUrl());
		waitImpressions(1007, clicks + 1);
	}

	@Test
	public void impressionsReachTheServer() throws Exception {
		int loads = server.impressions(1005), shows = server.impressions(1006), clicks = server.impressions(1007);
		// A load, a show and a click reach the server under 1005, 1006 and 1007.
		manager.reportLoad("u");
		manager.reportShow("u");
		manager.reportClick("u");
		waitImpressions(1005, loads + 1);
		waitImpressions(1006, shows + 1);
		waitImpressions(1007, clicks + 1);

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Without a network the show is not sent: errorCode becomes 2005 at once and the show
		// count stays where it was.
		manager.reportShow("u");
		assertEquals(2005, AdGlobals.errorCode);
		assertEquals(shows + 1, server.impressions(1006));
	}

	@Test
	public void anImpressionThatFailsIsKeptAndSentAfterTheNextOne() throws Exception {
		// Mounted external storage lets RecordStore keep the report that fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int loads = server.impressions(1005), shows = server.impressions(1006);
		set(ConnectionState.class, "server", "http://127.0.0.1:1/");
		// The show sent to the unreachable address fails with 2005 and is kept as a record.
		manager.reportShow("u");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AdGlobals.errorCode == 2005 && new RecordStore().getRecordSize() > 0;
			}
		});

		set(ConnectionState.class, "server", AdServer.BASE);
		// Once the server is back, the next report sends the load and then the kept show, so both
		// counts rise.
		manager.reportLoad("u");
		waitImpressions(1005, loads + 1);
		waitImpressions(1006, shows + 1);
	}

	@Test
	public void skinsAreDownloadedStoredAndReadBack() throws Exception {
		// Mounted, writable storage that reports free blocks lets the SDK save the downloaded
		// skins.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		WebView webView = showAd();
		for (android.graphics.Bitmap skin : Arrays.asList(AdResources.close, AdResources.bannerBg, AdResources.bannerFg,
				AdResources.adConner)) {
			assertNotNull(skin);
		}
		// Each skin is saved as a file under the versioned .airAD directory, and the FV preference
		// is set to 1.
		for (String name : ResourceNames.FILE_NAMES) {
			assertTrue(name, new File(Environment.getExternalStorageDirectory() + "/.airAD/1.3/" + name).exists());
		}
		assertEquals(1, activity.getSharedPreferences("airad_preference", 0).getInt("FV", 0));

		// on the banner, once its page is loaded
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		// Once its page has loaded, the banner takes the background and foreground skins.
		assertNotNull(host.getBackground());
		assertNotNull(host.getForeground());

		// With the bitmaps cleared, getVersion reads the stored version back, and the pixel checks
		// show the skins are loaded again from the files.
		AdResources.close = AdResources.bannerBg = AdResources.bannerFg = AdResources.adConner = null;
		assertEquals("1", AdImageCache.getInstance().getVersion());
		assertEquals(0xFFFFFFFF, AdResources.bannerFg.getPixel(0, 0));
		assertEquals(0xFF2040C0, AdResources.bannerBg.getPixel(0, 0));
	}

	@Test
	public void recordsGoOnInASecondFileOnceTheFirstIsFull() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecordStore store = new RecordStore();
		// A record of 500001 characters fills the first file, so the next record goes on in a
		// second one; the two getRecords calls together return both records, each after a space.
		char[] full = new char[500001];
		Arrays.fill(full, 'a');
		store.saveRecord(new String(full));
		store.saveRecord("second");
		String first = store.getRecords();
		String second = store.getRecords();
		assertTrue((first + second).contains(" second"));
		assertTrue((first + second).contains(" aaaa"));
	}
}
