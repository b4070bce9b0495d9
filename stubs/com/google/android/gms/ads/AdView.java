// Stand-in for Google Mobile Ads' AdView: an empty view that can be inflated from a layout and
// shows no ad. The real SDK is not served from a registry reachable here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Nothing is fetched: the view stays empty. */
	public void loadAd(AdRequest request) {
	}
}
