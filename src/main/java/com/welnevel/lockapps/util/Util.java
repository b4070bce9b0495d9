/*
 * Turns dp into pixels and works out the navigation drawer's sizes from the screen's width in dp.
 */
package com.welnevel.lockapps.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class Util {
	public static int dpToPx(Context context, int dp) {
		// The product is rounded to the nearest pixel. For example, 48 dp at density 2.75 is 132
		// px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** The drawer's width in dp: the screen's width less 56 dp, at most 320 dp. */
	public static int navigationDrawerWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels are turned into dp and truncated. For example, 1080 px at density 3 is 360 dp,
		// which gives a drawer of 304.
		int screenWidthDp = (int) (metrics.widthPixels / metrics.density);
		// A wide screen is capped. For example, 1440 px at density 3.5 is 411 dp, minus 56 is 355,
		// so the drawer is 320.
		return Math.min(screenWidthDp - 56, 320);
	}

	/** The drawer's header image height in dp: 16:9 of the drawer's width. */
	public static int navigationDrawerImageHeight(Context context) {
		// The division is on integers. For example, 304 * 9 / 16 = 171.
		return navigationDrawerWidth(context) * 9 / 16;
	}
}
