/*
 * Robolectric tests for save slots, further ApiClient calls, the portrait crop with face framing,
 * InstanceLock and NoticeDatabase. setUp reuses GameJobsTest's freshService and signIn, then adds
 * a listener that puts every dispatched ApiResponse into got; tests wait on its size and check
 * event ids and bodies. The crop tests share openCrop, which writes a 200 x 100 picture to the
 * cache directory and waits until the crop screen has set its highlight.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.server.GameServer;

/** Save slots, the remaining service calls, the portrait crop, the instance lock and the notice database. */
@RunWith(RobolectricTestRunner.class)
public class SlotsAndCallsTest {
	/**
	 * Written from the event-dispatching thread, so every access locks the list itself.
	 */
	final List<ApiResponse> got = new ArrayList<ApiResponse>();

	@Before
	public void setUp() throws Exception {
		GameJobsTest.freshService();
		GameJobsTest.signIn(GameJobsTest.SECRET);
		// Added after sign-in has finished, so sign-in answers dispatched before this are not in
		// got.
		EventCenter.getInstance().addListener(new EventListener() {
			public void onEvent(ApiResponse response) {
				synchronized (got) {
					got.add(response);
				}
			}
		});
	}

	@Test
	public void saveGameDialogSavesASlotWithProgressListsAndDeletesIt() throws Exception {
		// A 5000-byte blob of zeros to be saved in the slot.
		Intent intent = new Intent().putExtra("blob", new byte[5000]);
		final SaveGameDialog dialog = Robolectric.buildActivity(SaveGameDialog.class, intent).setup().get();
		final ListView list = (ListView) dialog.findViewById(ResourceHelper.getId("wy_panel"));
		// Waits for the dialog's first answer, so got.get(1) below is a later one.
		GameJobsTest.awaitCount(got, 1);
		((EditText) dialog.findViewById(ResourceHelper.getId("wy_et_title"))).setText("Level 3");
		((EditText) dialog.findViewById(ResourceHelper.getId("wy_et_content"))).setText("before the ice cave");
		dialog.findViewById(ResourceHelper.getId("wy_b_upload")).performClick();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("Level 3: before the ice cave", list.getAdapter().getItem(0));
		ProgressBar bar = (ProgressBar) dialog.findViewById(ResourceHelper.getId("wy_pb_upload"));
		// The bar's maximum must be above the 5000 blob bytes, and the bar must end full.
		assertTrue(bar.getMax() > 5000);
		assertEquals(bar.getMax(), bar.getProgress());
		// A long click on row 0 deletes the slot just saved.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		// The second answer, event 81, lists the slot with its 5000-byte blob.
		assertEquals(81, got.get(1).eventId);
		assertEquals(5000, ((JSONObject) got.get(1).body).getJSONArray("slots").getJSONObject(0).getInt("blob_size"));
	}

	@Test
	public void remainingCallsReachTheStandInAndAreDispatchedWithTheirEventIds() throws Exception {
		ApiClient.addFriend("1", null);
		ApiClient.getNeighbors(31.5, 121.25, 0, 10);
		ApiClient.postActivity("first snow", new byte[] { 1, 2, 3 });
		ApiClient.getSnsChannels();
		ApiClient.getSnsAuthUrl("mail", true);
		ApiClient.checkpoint(new String[] { "level", "3" });
		// The "mine" tag given here must come back as the tag of the event 94 answer.
		ApiClient.sendWithPath("/topics", "POST", "mine", false, "title", "Hi");
		GameJobsTest.awaitCount(got, 7);
		// Asked only after the first seven answers are in; the total of nine is then sorted, since
		// arrival order is not fixed.
		ApiClient.getFriends(WiGame.getMyId(), 0, 10);
		ApiClient.replyTopic(null, "1", "me too", new byte[] { 4, 5 });
		GameJobsTest.awaitCount(got, 9);
		String auth = null;
		List<Integer> events = new ArrayList<Integer>();
		for (ApiResponse r : got) {
			assertFalse(r.eventId + " " + r.body, r.failed);
			events.add(r.eventId);
		}
		java.util.Collections.sort(events);
		assertEquals("[26, 28, 30, 60, 65, 94, 95, 96, 97]", events.toString());
		for (ApiResponse r : got) {
			if (r.eventId == 94) {
				assertEquals("mine", r.tag);
			} else if (r.eventId == 96) {
				auth = ((JSONObject) r.body).getString("url");
				assertTrue(auth.startsWith("http://127.0.0.1:18082/"));
			} else if (r.eventId == 60 || r.eventId == 65) {
				// the picture part arrived with its bytes
				JSONArray posts = ((JSONObject) r.body).getJSONArray("list");
				// The last post's "pic" equals the number of picture bytes sent: 3 for
				// postActivity (event 60), 2 for replyTopic (event 65).
				assertEquals(r.eventId == 60 ? 3 : 2, posts.getJSONObject(posts.length() - 1).getInt("pic"));
			}
		}
		// the sign-in cookie goes with the auth URL, on the configured host
		assertTrue(CookieManager.getInstance().getCookie(auth).contains("sns_auth="));
	}

	@Test
	public void cropImageFramesTheCentreAndUploadsItAsThePortrait() throws Exception {
		CropImage crop = openCrop();
		assertTrue(crop.highlightView.hasFocus());
		// An 80 x 80 square centred on the 200 x 100 picture: the centre is (100, 50) and the side
		// is 80, so left = 100 - 40 = 60 and top = 50 - 40 = 10.
		assertEquals(new Rect(60, 10, 140, 90), crop.highlightView.getCropRect());
		crop.findViewById(ResourceHelper.getId("save")).performClick();
		GameJobsTest.awaitCount(got, 1);
		// Saving the crop uploads the portrait, answered as event 23.
		assertEquals(23, got.get(0).eventId);
		assertFalse(got.get(0).failed);
		assertTrue(crop.isFinishing());
	}

	/** The crop screen on a 200 x 100 picture, once its frames are set (no face detection: Robolectric has none). */
	static CropImage openCrop() throws Exception {
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent().putExtra("image-path", file.getPath()).putExtra("faceDetection", false);
		final CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return crop.highlightView != null;
			}
		});
		return crop;
	}

	/**
	 * FaceDetector.Face has no public constructor or setters, so it is built through its private
	 * constructor with a null detector and its mid-point and eye-distance fields are set by
	 * reflection.
	 */
	static FaceDetector.Face face(float x, float y, float eyes) throws Exception {
		Constructor<FaceDetector.Face> c = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
		c.setAccessible(true);
		FaceDetector.Face f = c.newInstance((FaceDetector) null);
		for (Object[] v : new Object[][] { { "mMidPointX", x }, { "mMidPointY", y }, { "mEyesDist", eyes } }) {
			Field field = FaceDetector.Face.class.getDeclaredField((String) v[0]);
			field.setAccessible(true);
			field.setFloat(f, (Float) v[1]);
		}
		return f;
	}

	@Test
	public void faceCropTaskFramesEachFaceInsideTheImageAndLetsThePlayerPick() throws Exception {
		CropImage crop = openCrop();
		// The frames openCrop set up are removed so only the task's own boxes are counted.
		crop.cropView.highlightViews.clear();
		crop.highlightView = null;
		FaceCropTask task = new FaceCropTask(crop);
		// a face at the left edge is shrunk about its centre to fit, one inside keeps its box
		task.faces[0] = face(10, 50, 10);
		task.faces[1] = face(150, 50, 5);
		task.faceCount = 2;
		// Run directly on the test thread; idle then runs any main-looper work before the checks.
		task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(crop.multiFace);
		assertEquals(2, crop.cropView.highlightViews.size());
		// The box half-width is twice the eye distance; the left face would reach from -10 to 30,
		// so it is shrunk about its centre 10 to a half-width of 10, giving 0 to 20; the right
		// face, with half-width 10, keeps 140 to 160.
		assertEquals(new Rect(0, 40, 20, 60), crop.cropView.highlightViews.get(0).getCropRect());
		assertEquals(new Rect(140, 40, 160, 60), crop.cropView.highlightViews.get(1).getCropRect());
		// With more than one face no box is chosen, and the player picks one.
		assertEquals(null, crop.highlightView);
	}

	@Test
	public void instanceLockIsHeldByOneIdUntilReleasedOrStale() throws Exception {
		// The same id may acquire again, another id is refused, and a release by an id that does
		// not hold the lock leaves it held.
		assertTrue(InstanceLock.acquire("app.one"));
		assertTrue(InstanceLock.acquire("app.one"));
		assertFalse(InstanceLock.acquire("app.two"));
		InstanceLock.release("app.two");
		assertFalse(InstanceLock.acquire("app.two"));
		File lock = new File(Environment.getExternalStorageDirectory(), ".wiyun/winotice/lock");
		// The lock file is aged 11 minutes, which the next acquire treats as stale and takes over.
		lock.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);
		assertTrue(InstanceLock.acquire("app.two"));
		InstanceLock.release("app.two");
		// A release by the holder deletes the lock file.
		assertFalse(lock.exists());
		assertTrue(InstanceLock.acquire("app.one"));
		InstanceLock.release("app.one");
	}

	@Test
	public void noticeDatabaseKeepsOneRowAPackageAndItsFlags() {
		// The notice database is used with external storage reported as mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertFalse(NoticeDatabase.isNotified("org.example.a"));
		// Marking a package that has no row yet adds nothing, so it still reads as not clicked.
		NoticeDatabase.markClicked("org.example.a");
		assertFalse(NoticeDatabase.isClicked("org.example.a"));
		NoticeDatabase.addPackage("org.example.a");
		// Adding the same package twice keeps one row, and the clicked flag is set only by
		// markClicked.
		NoticeDatabase.addPackage("org.example.a");
		assertTrue(NoticeDatabase.isNotified("org.example.a"));
		assertFalse(NoticeDatabase.isClicked("org.example.a"));
		NoticeDatabase.markClicked("org.example.a");
		assertTrue(NoticeDatabase.isClicked("org.example.a"));
		assertFalse(NoticeDatabase.isNotified("org.example.b"));
	}
}
