/*
 * Checks the rules the banner, downloads, package receivers and network state rest on, against a
 * running SDK. setUp starts the OfferServer with the offer list, initialises WiOffer on the
 * application and waits for its settings, so each test begins with settings loaded; tearDown
 * commits the database. The tests cover the banner's cache filter, refresh flipping and its timer
 * thread, and the daily limit on both the offer list's and the banner's paths. They also cover the
 * dispatcher's listener dedup, a download from the offer list, cleanup after a failed download,
 * the package-added rules and NetworkState's connect and release.
 */
package com.wiyun.offer;

import static com.wiyun.offer.OfferWallTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.wiyun.offer.event.Event;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.EventListener;
import com.wiyun.offer.model.Campaign;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.server.OfferServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The rules the banner, downloads and package receivers rest on. */
@RunWith(RobolectricTestRunner.class)
public class OfferSdkRulesTest {
	/**
	 * The application every test runs against, set in setUp.
	 */
	Application app;

	@Before
	public void setUp() throws Exception {
		OfferServer.start().give(new File("src/test/resources/wioffer/offers.json"));
		app = RuntimeEnvironment.getApplication();
		WiOffer.init(app, "test-app", "test-secret");
		await(() -> WiOffer.getSettings() != null);
	}

	@After
	public void tearDown() {
		OfferDatabase.commit();
	}

	/**
	 * Builds an app offer with a market URL for pkg and the given complete_event through
	 * Offer.fromJson.
	 */
	static Offer offer(String id, String pkg, String objective) throws Exception {
		return Offer.fromJson(new JSONObject("{uuid:'" + id + "',name:'" + id + "',type:'app',complete_event:'" + objective
				+ "',url:'market://details?id=" + pkg + "',package_name:'" + pkg + "'}"));
	}

	/**
	 * Adds pkg to the shadow package manager, so the SDK sees it as installed.
	 */
	void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void bannerCachesOnlyOffersNotTakenUpOrInstalled() throws Exception {
		// Of the five offers, the one for this app's own package, the one already in the table and
		// the installed launch offer are left out; the installed register offer and the new one
		// are cached in order.
		OfferDatabase.save(offer("taken", "com.x.taken", "install"));
		install("com.x.installed");
		install("com.x.signup");
		List<Offer> offers = new ArrayList<Offer>();
		offers.add(offer("own", app.getPackageName(), "install"));
		offers.add(offer("taken", "com.x.taken", "install"));
		offers.add(offer("installed", "com.x.installed", "launch"));
		offers.add(offer("signup", "com.x.signup", "register"));
		offers.add(offer("new", "com.x.new", "install"));
		Event e = new Event();
		e.action = 1;
		e.result = offers;
		new BannerEventListener(new OfferBanner(app)).onWYEvent(e);
		// The cache file is read back through OfferUtils to check what the listener wrote.
		List<Offer> cached = OfferUtils.parseOffers(OfferUtils.toUtf8String(OfferUtils.readFileBytes(WiOffer.offersCacheFile)));
		assertEquals(2, cached.size());
		assertEquals("signup", cached.get(0).getId());
		assertEquals("new", cached.get(1).getId());
	}

	@Test
	public void aRefreshFlipsToAnotherOffer() throws Exception {
		// The banner JSON is queued as well; with two offers marked taken, the banner picks from
		// the rest.
		OfferServer.start().give(new File("src/test/resources/wioffer/banner.json"));
		OfferDatabase.save(offer("of-puzzle", "com.example.puzzleroad", "launch"));
		OfferDatabase.save(offer("of-weather", "com.example.skyweather", "install"));
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		final OfferBanner banner = new OfferBanner(controller.get(), "test-app", "test-secret");
		controller.get().setContentView(banner);
		await(() -> banner.hasAd());
		final View first = banner.getChildAt(0);
		String shown = banner.currentOffer.getId();
		banner.setTransitionType(1);
		// An interval of 1 makes a refresh come soon; the wait ends when a single, different child
		// view has replaced the first.
		banner.setRefreshInterval(1);
		await(() -> banner.getChildCount() == 1 && banner.getChildAt(0) != first);
		// Refresh is set back to 0 before the shown offer's id is compared.
		banner.setRefreshInterval(0);
		assertFalse(shown.equals(banner.currentOffer.getId()));

		// the refresh timer's thread ends when the banner's screen closes
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		banner.setRefreshInterval(60);
		final Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		timers.removeIf(t -> !t.getName().startsWith("Timer-"));
		assertEquals(1, timers.size());
		controller.destroy();
		// Destroying the activity must end that timer thread.
		await(() -> !timers.iterator().next().isAlive());
	}

	@Test
	public void earnImmediatelyIsRefusedAtTheDailyLimit() throws Exception {
		Campaign kept = WiOffer.getSettings();
		// A daily limit of 1, reached by the single offer saved below; the previous settings are
		// restored in finally.
		WiOffer.setSettings(Campaign.fromJson(new JSONObject("{title:'T',max_offers:1}")));
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		final ActivityController<OfferList> list = Robolectric.buildActivity(OfferList.class,
				new Intent(app, OfferList.class).putExtra("app_key", "test-app").putExtra("secret_key", "test-secret")).setup();
		try {
			OfferDatabase.save(offer("today", "com.x.today", "install"));
			// the offer list's page asks on the bridge's thread, which has no looper
			Thread bridge = new Thread(() -> list.get().click_offer("more", "more", "http://127.0.0.1:18081/files/snowball.apk",
					"app", "install", 10, "com.x.more"));
			bridge.start();
			bridge.join();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(SdkResources.getString("exceed_limit"), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			Activity activity = controller.get();
			OfferBanner banner = new OfferBanner(activity);
			activity.setContentView(banner);
			Offer more = offer("more", "com.x.more", "install");
			more.setUrl("http://127.0.0.1:18081/files/snowball.apk");
			AdContainer ad = new AdContainer(activity, more);
			ad.setBanner(banner);
			banner.addView(ad);
			// The banner's "earn immediately" must meet the same limit: the toast shows, the offer
			// is not saved and no download starts.
			OfferBannerTest.earn(activity, ad);
			assertEquals(SdkResources.getString("exceed_limit"), ShadowToast.getTextOfLatestToast());
			assertFalse(OfferDatabase.contains("more"));
			assertTrue(DownloadThread.isIdle());
		} finally {
			WiOffer.setSettings(kept);
			list.destroy();
			controller.destroy();
		}
	}

	@Test
	public void aListenerAddedTwiceHearsOnceAndGoesWithOneRemove() throws Exception {
		final List<Event> twice = new ArrayList<Event>();
		final List<Event> once = new ArrayList<Event>();
		EventListener l = new EventListener() {
			public void onWYEvent(Event e) {
				twice.add(e);
			}
		};
		EventDispatcher d = EventDispatcher.getInstance();
		d.addListener(new EventListener() {
			public void onWYEvent(Event e) {
				once.add(e);
			}
		});
		// l is added twice but hears each post once; the other listener shows when delivery, which
		// is asynchronous, has happened.
		d.addListener(l);
		d.addListener(l);
		Event e = new Event();
		e.action = 99;
		d.post(e);
		await(() -> once.size() == 1);
		assertEquals(1, twice.size());
		// One remove is enough to stop l from hearing events.
		d.removeListener(l);
		d.post(e);
		await(() -> once.size() == 2);
		assertEquals(1, twice.size());
	}

	@Test
	public void theOfferListDownloadsOnFreshStorageAndCloses() throws Exception {
		OfferServer.start().give(new File("src/test/resources/wioffer/banner.json"));
		Intent intent = new Intent(app, OfferList.class).putExtra("app_key", "test-app").putExtra("secret_key", "test-secret");
		ActivityController<OfferList> controller = Robolectric.buildActivity(OfferList.class, intent).setup();
		final OfferList list = controller.get();
		// Clicking an offer from the list downloads it and finishes the list; the saved offer
		// reaches status 1.
		list.click_offer("of-snowball", "Snowball Fight", "http://127.0.0.1:18081/files/snowball.apk", "app", "install", 40,
				"com.example.snowball");
		await(() -> list.isFinishing());
		assertEquals(1, OfferDatabase.getOfferByPackage("com.example.snowball").getStatus());
		controller.destroy();
	}

	@Test
	public void aFailedDownloadIsToldAndLeavesNoFile() throws Exception {
		// Collects ACTION_DOWNLOAD_FAILED broadcasts; the URL below is one the test expects to
		// fail.
		final List<Intent> got = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.wiyun.offer.ACTION_DOWNLOAD_FAILED"));
		Offer o = offer("gone", "com.x.gone", "install");
		o.setUrl("http://127.0.0.1:18081/files/gone.apk");
		DownloadThread.enqueue(o);
		await(() -> got.size() == 1);
		// the thread clears its offer just after the broadcast
		await(DownloadThread::isIdle);
		// No APK named after the URL's hash may be left in the SDK's folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(),
				".wiyun/wioffer/" + OfferUtils.hashUrl(o.getUrl()) + ".apk").exists());
	}

	@Test
	public void anInstallMovesADownloadedOfferOnButNotAReplacement() throws Exception {
		Offer launch = offer("l", "com.x.launch", "launch");
		OfferDatabase.save(launch);
		OfferDatabase.updateStatus("l", 1);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.x.launch"));
		// The copy carries EXTRA_REPLACING, so the offer stays at status 1; the original intent
		// has no such extra.
		new PackageChangeReceiver().onReceive(app, new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
		assertEquals(1, OfferDatabase.getOfferByPackage("com.x.launch").getStatus());
		// it has nothing to launch: counted as installed
		new PackageChangeReceiver().onReceive(app, added);
		assertEquals(2, OfferDatabase.getOfferByPackage("com.x.launch").getStatus());
		assertTrue(WiOffer.installedOffers.containsKey("l"));
	}

	@Test
	public void networkStateFollowsWifiUntilReleased() {
		final List<String> calls = new ArrayList<String>();
		// The callback records "on" and "off" in order, so the final string shows every call.
		NetworkState.init(app, new NetworkState.StateCallback() {
			public void onConnected() {
				calls.add("on");
			}

			public void onDisconnected() {
				calls.add("off");
			}
		});
		assertFalse(NetworkState.isConnected());
		app.sendBroadcast(wifi(NetworkInfo.State.CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(NetworkState.isConnected());
		// After release the SDK reports itself as not connected, and the later disconnect
		// broadcast adds nothing, leaving "[on]".
		NetworkState.release();
		assertFalse(NetworkState.isConnected());
		app.sendBroadcast(wifi(NetworkInfo.State.DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[on]", calls.toString());
	}

	static Intent wifi(NetworkInfo.State state) {
		// Builds a wifi NetworkInfo, connected or disconnected to match state, and wraps it in a
		// network-state-changed broadcast.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}
}
