/*
 * Keeps a list of HighlightView frames and draws each one over the image after the image itself.
 * When a finger lifts, every frame whose on-screen rectangle holds the point gains focus, and
 * every other frame loses it, so a tap outside all frames clears them all.
 */
package com.wiyun.game.crop;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The image to crop with its crop frames; a tap inside a frame focuses that frame.
 */
public class CropImageView extends ImageView {
	public ArrayList<HighlightView> highlightViews = new ArrayList<HighlightView>();

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHighlightView(HighlightView hv) {
		highlightViews.add(hv);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (HighlightView hv : highlightViews) {
				hv.setFocus(hv.getScreenRect().contains(event.getX(), event.getY()));
			}
		}
		// Returning true consumes every event, the down included, which the view must take for the
		// later up to reach it.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : highlightViews) {
			hv.draw(canvas);
		}
	}
}
