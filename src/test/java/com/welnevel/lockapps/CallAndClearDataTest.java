/*
 * Robolectric tests. Two tests send outgoing-call broadcasts and check whether the call is
 * cancelled and MainActivity is opened. The other two check ClearDataActivity, which asks for this
 * app's compare lock and closes on cancel, and which only shows a toast and closes when the icon
 * is hidden. Settings are written through PrefUtils before each scenario.
 */
package com.welnevel.lockapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welnevel.lockapps.activity.ClearDataActivity;
import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.service.LockService;
import com.welnevel.lockapps.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start with call, and the clear-data dialog. */
@RunWith(RobolectricTestRunner.class)
public class CallAndClearDataTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String resultData;

	/**
	 * An ordered broadcast with the number as its first result data, and a final receiver that
	 * records the data left after the app's receivers have run. Idling the main looper delivers
	 * everything before the asserts.
	 */
	private void dial(String number) {
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				resultData = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialingTheStoredNumberOpensTheAppUnlockedAndCancelsTheCall() {
		// A saved pattern means a lock exists that could be asked for.
		PrefUtils prefs = new PrefUtils(app);
		prefs.put(R.string.pref_key_pattern, "0124").commit();
		prefs.put(R.string.pref_key_dial_launch, true).commit();
		prefs.put(R.string.pref_key_dial_launch_number, "*12#").commit();

		// A number other than the stored one keeps its data and opens nothing.
		dial("5550100");
		assertEquals("5550100", resultData);
		assertNull(shadowOf(app).getNextStartedActivity());

		dial("*12#");
		assertNull(resultData);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

		// The service list is emptied, so the loop below sees only services started while
		// MainActivity is set up from the call's intent. None of them may be a compare lock.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(MainActivity.class, open).setup();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			assertNotEquals(LockService.ACTION_COMPARE, started.getAction());
		}
	}

	@Test
	public void dialLaunchOffLetsTheStoredNumberThrough() {
		// Dial launch is left at its default, and the default number goes through with its data
		// unchanged.
		dial(app.getString(R.string.pref_def_dial_launch_number));
		assertEquals(app.getString(R.string.pref_def_dial_launch_number), resultData);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void clearDataAsksForTheLockAndClosesOnCancel() {
		// Building the activity must start a compare lock for this app's own package.
		ClearDataActivity activity = Robolectric.buildActivity(ClearDataActivity.class).setup().get();
		Intent lock = shadowOf(app).getNextStartedService();
		assertEquals(LockService.ACTION_COMPARE, lock.getAction());
		assertEquals(app.getPackageName(), lock.getStringExtra(LockService.EXTRA_PACKAGE_NAME));

		activity.findViewById(R.id.btCancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clearDataWithTheIconHiddenOnlyTellsToShowItAndCloses() {
		// With the icon hidden, pressing OK shows the toast and closes the activity.
		new PrefUtils(app).put(R.string.pref_key_hide_launcher_icon, true).commit();
		ClearDataActivity activity = Robolectric.buildActivity(ClearDataActivity.class).setup().get();

		activity.findViewById(R.id.btOK).performClick();

		assertEquals("Show icon Apps Lock to home screen before clear data", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
