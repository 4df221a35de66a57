package com.mt.airad;

import android.graphics.Bitmap;

/**
 * Each image may be null until a skin arrives; AdHost then shows nothing in its place.
 */
class AdResources {
	// the banner skin in use, set by AdImageCache
	protected static Bitmap close;
	protected static Bitmap bannerBg;
	protected static Bitmap bannerFg;
	protected static Bitmap adConner;
}
