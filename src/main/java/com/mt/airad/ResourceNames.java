package com.mt.airad;

/**
 * The four names match AdResources' four Bitmap fields, in the same order.
 */
class ResourceNames {
	// the banner skin images, as named by the server and stored under .airAD/1.3/
	protected static final String[] FILE_NAMES = { "close", "banner_bg", "banner_fg", "ad_conner" };
}
