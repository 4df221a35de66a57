package com.wiyun.offer;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The layer that AdContainer lays over its Activity's content to hold an offer's popup; the
 * container closes it on a tap or after a while.
 */
class PopupLayer extends FrameLayout {
	/**
	 * No behaviour of its own beyond FrameLayout's.
	 */
	PopupLayer(Context context) {
		super(context);
	}
}
