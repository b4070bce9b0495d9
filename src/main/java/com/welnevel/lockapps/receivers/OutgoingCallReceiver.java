/*
 * Watches outgoing calls. If the dial-launch setting is off, it returns at once. If it is on and
 * the dialled number equals the stored one, it clears the broadcast's result data and opens
 * MainActivity without asking for the lock.
 */
package com.welnevel.lockapps.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnevel.lockapps.R;
import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.util.PrefUtils;

/**
 * Start with call: dialing the stored number cancels the call and opens the app unlocked, the
 * way back in while the launcher icon is hidden. Any other call passes on untouched.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PrefUtils prefUtils = new PrefUtils(context);
		// With the setting off, the call is never touched, even when the stored number is dialled.
		if (!prefUtils.getBoolean(R.string.pref_key_dial_launch, R.bool.pref_def_dial_launch)) {
			return;
		}
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// The stored value is the receiver of equals, so a call with no number extra just compares
		// false and passes.
		if (prefUtils.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number)
				.equals(number)) {
			// Clearing the result data of the ordered outgoing-call broadcast leaves no number to
			// dial. The test confirms that the final receiver then sees null.
			setResultData(null);
			MainActivity.showWithoutPassword(context);
		}
	}
}
