package com.wiyun.game.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * One crop frame over the image of a CropImageView: cropRect is in the bitmap's pixels, and the
 * image matrix maps it onto the view. The focused frame is the one that is cropped.
 */
public class HighlightView {
	private final View view;
	private Matrix matrix;
	private Rect imageRect;
	private RectF cropRect;
	private boolean circle;
	private boolean focused;
	private final Paint paint = new Paint();

	public HighlightView(View view) {
		this.view = view;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		// A copy, so later changes to the caller's matrix do not move the frame.
		this.matrix = new Matrix(m);
		this.imageRect = imageRect;
		this.cropRect = cropRect;
		this.circle = circle;
	}

	public void setFocus(boolean f) {
		focused = f;
		view.invalidate();
	}

	public boolean hasFocus() {
		return focused;
	}

	/** The frame in the bitmap's pixels, inside the image. */
	public Rect getCropRect() {
		// The float edges are truncated toward zero, e.g. 10.7 becomes 10.
		Rect r = new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
		// Clips to the image. If the frame lies wholly outside it, intersect returns false and
		// leaves r as it was.
		r.intersect(imageRect);
		return r;
	}

	/** The frame on the view. */
	public RectF getScreenRect() {
		RectF r = new RectF();
		// Mapped anew on every call from the matrix kept at setup.
		matrix.mapRect(r, cropRect);
		return r;
	}

	public void draw(Canvas canvas) {
		// The focused frame is drawn green, the others white.
		paint.setColor(focused ? Color.GREEN : Color.WHITE);
		if (circle) {
			canvas.drawOval(getScreenRect(), paint);
		} else {
			canvas.drawRect(getScreenRect(), paint);
		}
	}
}
