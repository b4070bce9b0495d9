// Stand-in for the StartApp SDK's entry point: it records nothing and contacts no server.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {
	public static void init(Activity activity, String appId, boolean returnAds) {
	}
}
