/*
 * Reads its options from the starting intent, shows the decoded picture in a CropImageView and
 * starts FaceCropTask on a separate thread. The task is given this activity and works through its
 * fields and handler. Save cuts the chosen frame from the full bitmap, compresses it to PNG at
 * quality 100 and passes the bytes to ApiClient.updatePortrait.
 */
package com.wiyun.game;

import java.io.ByteArrayOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.wiyun.game.crop.CropImageView;
import com.wiyun.game.crop.HighlightView;

/**
 * Crops the picture of the extra "image-path" to the player's portrait: FaceCropTask frames the
 * faces it finds (or the centre), and "save" uploads the focused frame as the portrait.
 */
public class CropImage extends Activity implements View.OnClickListener {
	CropImageView cropView;
	Bitmap bitmap;
	int aspectX;
	int aspectY;
	boolean circleCrop;
	boolean faceDetection;
	boolean multiFace;
	final Handler handler = new Handler();
	HighlightView highlightView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayout("wy_activity_cropimage"));
		cropView = (CropImageView) findViewById(ResourceHelper.getId("image"));
		findViewById(ResourceHelper.getId("save")).setOnClickListener(this);
		findViewById(ResourceHelper.getId("discard")).setOnClickListener(this);
		// Without extras, the frame is square (1:1), not circular, and face detection is on.
		aspectX = getIntent().getIntExtra("aspectX", 1);
		aspectY = getIntent().getIntExtra("aspectY", 1);
		circleCrop = getIntent().getBooleanExtra("circleCrop", false);
		faceDetection = getIntent().getBooleanExtra("faceDetection", true);
		bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image-path"));
		// A missing path or an image that cannot be decoded leaves bitmap null, so the activity
		// closes before FaceCropTask ever starts.
		if (bitmap == null) {
			finish();
			return;
		}
		cropView.setImageBitmap(bitmap);
		new Thread(new FaceCropTask(this)).start();
	}

	public void onClick(View v) {
		if (v.getId() == ResourceHelper.getId("save")) {
			// highlightView is the fallback. A focused frame in cropView.highlightViews replaces
			// it, and if several are focused the last one wins.
			HighlightView hv = highlightView;
			for (HighlightView h : cropView.highlightViews) {
				if (h.hasFocus()) {
					hv = h;
				}
			}
			// With no frame at all, save does nothing and the activity stays open.
			if (hv == null) {
				return;
			}
			Rect r = hv.getCropRect();
			Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			cropped.compress(Bitmap.CompressFormat.PNG, 100, png);
			ApiClient.updatePortrait(png.toByteArray());
		}
		// Discard, and any save that found a frame, end here and close the activity. Discard
		// uploads nothing.
		finish();
	}
}
