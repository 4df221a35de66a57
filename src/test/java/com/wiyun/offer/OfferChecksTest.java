/*
 * Seeds the offers table with two offers, starts OfferWorker and waits for the results. The first
 * offer is pending from a market take-up, and the second is at status 1 with its package
 * installed. The worker must move the installed offer to status 2, clear the other's pending flag
 * and send one CHECK_PENDING_REGISTER broadcast, which a receiver registered on the application
 * collects. offer builds the minimal Offer these rows need.
 */
package com.wiyun.offer;

import static com.wiyun.offer.OfferWallTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.server.OfferServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offer checks against the stand-in server: the worker reports an installed offer, and a pending registration is checked. */
@RunWith(RobolectricTestRunner.class)
public class OfferChecksTest {
	@Test
	public void workerReportsInstalledOffersAndChecksPendingRegistrations() throws Exception {
		OfferServer.start().give(new File("src/test/resources/wioffer/offers.json"))
				.give(new File("src/test/resources/wioffer/banner.json"));
		Application app = RuntimeEnvironment.getApplication();
		WiOffer.init(app, "test-app", "test-secret");
		// Settings reach WiOffer asynchronously after init, so the test waits for them before the
		// worker runs.
		await(() -> WiOffer.getSettings() != null);
		// Collects each CHECK_PENDING_REGISTER intent; the final wait expects exactly one.
		final List<Intent> got = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.wiyun.offer.CHECK_PENDING_REGISTER"));

		// taken up in the market, its registration not yet seen
		Offer club = offer("of-club", "com.example.snowclub", 3);
		OfferDatabase.save(club);
		// save(id, 1) flags the offer as pending; the final wait checks that the worker clears
		// that flag.
		OfferDatabase.save(club.getId(), 1);
		// downloaded, and its app is installed since
		Offer weather = offer("of-weather", "com.example.skyweather", 1);
		OfferDatabase.save(weather);
		OfferDatabase.updateStatus(weather.getId(), 1);
		PackageInfo info = new PackageInfo();
		info.packageName = weather.getPackageName();
		// Installing the package is what the worker must notice to move the status-1 offer on.
		shadowOf(app.getPackageManager()).installPackage(info);

		OfferWorker.startWorker();
		// The worker runs asynchronously, so all three outcomes are polled together until they all
		// hold.
		await(() -> OfferDatabase.getOfferByPackage("com.example.skyweather").getStatus() == 2
				&& !OfferDatabase.getOfferByPackage("com.example.snowclub").isPending() && got.size() == 1);
	}

	/**
	 * The id doubles as the name, and the URL is a market link built from the package; objective
	 * is stored as the number given.
	 */
	static Offer offer(String id, String pkg, int objective) {
		Offer o = new Offer();
		o.setId(id);
		o.setName(id);
		o.setUrl("market://details?id=" + pkg);
		o.setPackageName(pkg);
		o.setObjective(objective);
		return o;
	}
}
