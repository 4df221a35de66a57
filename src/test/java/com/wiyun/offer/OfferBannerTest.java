/*
 * Runs an OfferBanner end to end under Robolectric. The local OfferServer is fed the offer list
 * and banner JSON, and the banner loads the one offer the database has not marked as taken. A tap
 * followed by "earn immediately" downloads the APK and starts the install intent. The test then
 * hands package-added and package-removed broadcasts to the manifest's receivers and watches the
 * offer's status and PackageTracker's list. The Notices shadow keeps every notification posted, so
 * the progress notification can still be read after the download cancels it. earn and find are
 * shared helpers that OfferSdkRulesTest also calls.
 */
package com.wiyun.offer;

import static com.wiyun.offer.OfferWallTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvolix.snow.R;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.server.OfferServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The banner's jobs against the stand-in server: an offer shown, "earn immediately" downloading its APK, its package installed and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OfferBannerTest.Notices.class)
public class OfferBannerTest {
	/**
	 * Package name of the offer the banner shows; the install, removal and database lookups below
	 * all key on it.
	 */
	static final String PKG = "com.example.snowball";

	@Test
	public void bannerOfferDownloadsItsApkAndFollowsItsPackage() throws Exception {
		OfferServer.start().give(new File("src/test/resources/wioffer/offers.json"))
				.give(new File("src/test/resources/wioffer/banner.json"));
		// The APK is written under the external storage directory (see the parent asserted below),
		// so storage must read as mounted before anything downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		final Activity activity = controller.get();
		WiOffer.init(activity, "test-app", "test-secret");
		// the offers taken up already are not shown
		for (String id : new String[] { "of-puzzle", "of-weather", "of-club" }) {
			Offer taken = new Offer();
			taken.setId(id);
			OfferDatabase.save(taken);
		}
		final OfferBanner banner = new OfferBanner(activity, "test-app", "test-secret");
		activity.setContentView(banner);
		// The banner fetches its offer off the main thread, so the test polls until it holds one.
		await(() -> banner.hasAd());
		assertEquals("Snowball Fight", banner.currentOffer.getName());
		assertNotNull(banner.currentOffer.getIcon());

		// Child 0 is the ad view the banner is showing.
		earn(activity, banner.getChildAt(0));
		// The install intent is started only once the file is written, so waiting for it also
		// waits for the download.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data URI path is the downloaded file, which must sit in the SDK's folder
		// and match the served fixture byte for byte.
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer"), apk.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File("src/test/resources/wioffer/snowball.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		// After the download the offer is stored under its package with status 1.
		assertEquals(1, OfferDatabase.getOfferByPackage(PKG).getStatus());
		// the progress notification, gone once the download is done
		View note = Notices.posted.get(0).contentView.apply(activity, null);
		assertEquals(SdkResources.getString("downloading") + " \"Snowball Fight\"...",
				((TextView) note.findViewById(R.id.down_title)).getText().toString());
		// The shadow's own list empties once the download cancels its notification, while
		// Notices.posted still holds it.
		await(() -> shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

		// the system may start the app's process for the broadcast: the SDK has no context there yet
		WiOffer.initContext(null);
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		// The package goes into the package manager before the broadcast so that it is installed
		// when the receivers run, as on a device.
		shadowOf(activity.getPackageManager()).installPackage(info);
		deliver(activity, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		// After the add, the offer's status is 2 and PackageTracker holds exactly one pending
		// package.
		await(() -> OfferDatabase.getOfferByPackage(PKG).getStatus() == 2 && PackageTracker.pendingPackages.size() == 1);

		// Deleted first so the removal broadcast matches the package manager's state.
		shadowOf(activity.getPackageManager()).deletePackage(PKG);
		deliver(activity, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
		// the receiver's thread drops the package from the list before it records it
		await(() -> PackageTracker.pendingPackages.isEmpty() && NoticeDatabase.isRecorded(PKG));
		// Destroying the activity closes the banner's screen.
		controller.destroy();
	}

	/** Taps the offer, and in its popup "earn immediately". */
	static void earn(Activity activity, View ad) {
		// A DOWN then an UP at (5, 5), inside the view, make one tap; both events use time 0 and
		// no meta state.
		ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// The popup's button is searched for from the decor view by its localized text; if it is
		// not there, find returns null and performClick fails the test with a
		// NullPointerException.
		find(activity.getWindow().getDecorView(), SdkResources.getString("earn_immediately")).performClick();
	}

	/**
	 * Hands a package broadcast to the receivers the manifest registers for it, as the system does
	 * (Robolectric's own delivery drops the filters' data scheme).
	 */
	static void deliver(Context context, Intent intent) throws Exception {
		// Resolves receivers through the manifest's intent filters, data scheme included.
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// An add must reach three receivers and a removal two; the action string is the assertion
		// message, so a failure names the broadcast.
		assertEquals(intent.getAction(), intent.getAction().endsWith("ADDED") ? 3 : 2, receivers.size());
		// Each receiver class is built by reflection through its no-argument constructor, and its
		// onReceive runs at once on the calling thread.
		for (ResolveInfo r : receivers) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(context, intent);
		}
	}

	/** Keeps the notifications posted, which the download cancels when it ends. */
	@Implements(NotificationManager.class)
	public static class Notices extends ShadowNotificationManager {
		/**
		 * Static, so every shadow instance adds to the same list and it lasts for the whole test;
		 * Vector's methods are synchronized.
		 */
		static final List<Notification> posted = new Vector<Notification>();

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			// The notification is recorded before the shadow stores it, so a later cancel does not
			// remove it from this list.
			posted.add(notification);
			super.notify(tag, id, notification);
		}
	}

	/**
	 * Depth-first search for the first Button whose text equals text exactly, in child order;
	 * returns null when no view matches.
	 */
	static Button find(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
