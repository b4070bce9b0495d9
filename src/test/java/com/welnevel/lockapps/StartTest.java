/*
 * Launches MainActivity the way the launcher would and checks what the first start shows, requests
 * and stores. launch() is shared with the other test classes, so the status text and the
 * started-service record they see all begin from this path.
 */
package com.welnevel.lockapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.service.LockService;
import com.welnevel.lockapps.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the app the way the launcher does: through its launcher entry. */
	static MainActivity launch(Application app) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The entry is the first MAIN/LAUNCHER match in this package, and its targetActivity names
		// the class, so the entry is expected to be an alias. If no entry matches, for example
		// with the icon hidden, get(0) throws IndexOutOfBoundsException.
		ResolveInfo entry = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Intent intent = new Intent(main).setClassName(app, entry.activityInfo.targetActivity);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void firstStartAsksForAPatternAndSaysEnabled() {
		MainActivity activity = launch(app);

		assertEquals("App Lock is enabled.", ((TextView) activity.findViewById(R.id.txt_status_app)).getText().toString());
		// With no lock saved, the start asks LockService to create one, passing type 2 in
		// EXTRA_TYPE, and writes defaults for performance and orientation.
		Intent lock = shadowOf(app).getNextStartedService();
		assertEquals(LockService.ACTION_CREATE, lock.getAction());
		assertEquals(2, lock.getIntExtra(LockService.EXTRA_TYPE, 0));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("250", prefs.getString(app.getString(R.string.pref_key_performance), null));
		assertEquals("portrait", prefs.getString(app.getString(R.string.pref_key_orientation), null));
	}

	@Test
	public void withAPasswordTheStatusComesFromTheService() {
		// A saved pattern is enough to change the status the start shows.
		new PrefUtils(app).put(R.string.pref_key_pattern, "0124").commit();

		MainActivity activity = launch(app);

		assertEquals("App Lock is disabled.", ((TextView) activity.findViewById(R.id.txt_status_app)).getText().toString());
	}
}
