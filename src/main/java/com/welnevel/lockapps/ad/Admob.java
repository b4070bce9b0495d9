/*
 * Loads Google Mobile Ads: a banner on whichever AdView a screen hands in, and one interstitial
 * that starts loading when the object is built and is shown only if it has finished loading by
 * then.
 */
package com.welnevel.lockapps.ad;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The banner and the interstitial of the settings and app list screens.
 */
public class Admob {
	private InterstitialAd interstitial;

	/**
	 * The interstitial request goes out at once, so by the time displayInterstitial is called it
	 * may already be loaded.
	 */
	public Admob(Activity activity) {
		interstitial = new InterstitialAd(activity);
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	public void adsBanner_Setting(AdView adView) {
		adView.loadAd(new AdRequest.Builder().build());
	}

	public void adsBanner_App(AdView adView) {
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * If the ad has not loaded yet, nothing happens and nothing is retried.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
}
