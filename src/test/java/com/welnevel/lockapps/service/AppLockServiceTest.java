/*
 * Drives AppLockService under Robolectric the way the system would: the static calls toggle,
 * restart and stop only queue start or stop requests on the shadow application, and runStarted and
 * runStopped then replay those requests against a ServiceController. The first test checks the
 * running flag, MainActivity's status text, the broadcasts MainActivity listens for, and the
 * foreground notification, which depends on the show-notification preference. The second test
 * fakes foreground apps with usage events. It checks that a locked package makes the service ask
 * LockService to compare once, and that it stays open after unlocking until another app comes to
 * the front.
 */
package com.welnevel.lockapps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welnevel.lockapps.R;
import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.util.PrefUtils;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
	/**
	 * The action and category strings are written out here rather than read from the service, so a
	 * change to the service's strings makes these tests fail.
	 */
	private static final String STARTED = "com.welnevel.lockapps.service.intent.action.service_started";
	private static final String STOPPED = "com.welnevel.lockapps.service.intent.action.service_stopped";
	private static final String CATEGORY = "com.welnevel.lockapps.service.intent.category.service_start_stop_event";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Set by runStarted, and replaced on every restart, so destroyService and runStopped always
	 * act on the latest instance.
	 */
	private ServiceController<AppLockService> controller;

	/** The running state is static: a failed test must not leave the service running. */
	@After
	public void destroyService() {
		// Skipped when the service is not running, for example because the test already stopped
		// it.
		if (AppLockService.isRunning(app)) {
			controller.destroy();
		}
	}

	/** What the system does with a start request: create the service and deliver the command. */
	private void runStarted() {
		Intent start = shadowApp.getNextStartedService();
		assertEquals(AppLockService.class.getName(), start.getComponent().getClassName());
		// No flags and start id 1; onCreate runs before onStartCommand, as on a device.
		controller = Robolectric.buildService(AppLockService.class, start).create().startCommand(0, 1);
	}

	/** What the system does with a stop request: destroy the service. */
	private void runStopped() {
		Intent stop = shadowApp.getNextStoppedService();
		assertEquals(AppLockService.class.getName(), stop.getComponent().getClassName());
		controller.destroy();
	}

	private void assertLastBroadcastReachesMain(String action) {
		List<Intent> sent = shadowApp.getBroadcastIntents();
		// Only the newest broadcast is checked, so each call must come right after the start or
		// stop it is meant to see.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(action, last.getAction());
		assertTrue(last.hasCategory(CATEGORY));
		// A non-empty result means some registered receiver matches both the action and the
		// category.
		assertFalse("MainActivity's receiver listens", shadowApp.getReceiversForIntent(last).isEmpty());
	}

	@Test
	public void settingsSwitchEnablesAndDisables() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView status = main.findViewById(R.id.txt_status_app);
		// Drops any start requests already queued, so the next one runStarted reads comes from
		// toggle.
		shadowApp.clearStartedServices();
		assertFalse(AppLockService.isRunning(app));

		AppLockService.toggle(app);
		runStarted();
		assertTrue(AppLockService.isRunning(app));
		// updateStatus is called before each check so that the text reflects the current running
		// state.
		main.updateStatus();
		assertEquals("App Lock is enabled.", status.getText().toString());
		assertLastBroadcastReachesMain(STARTED);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(app.getString(R.string.notification_title),
				notification.extras.getString(Notification.EXTRA_TITLE));

		// "Show notification" off: restart brings the service back without one.
		new PrefUtils(app).put(R.string.pref_key_show_notification, false).commit();
		// restart queues both a stop and a start; they are replayed stop first, so the old
		// instance is destroyed before a new one reads the preference.
		AppLockService.restart(app);
		runStopped();
		runStarted();
		assertTrue(AppLockService.isRunning(app));
		// Reads the new controller's service, which never called startForeground, so no
		// notification was recorded.
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());

		AppLockService.stop(app);
		runStopped();
		assertFalse(AppLockService.isRunning(app));
		main.updateStatus();
		assertEquals("App Lock is disabled.", status.getText().toString());
		assertLastBroadcastReachesMain(STOPPED);
	}

	private void bringToFront(String packageName) {
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		// Wall time is not faked: stamp it 1 ms back so that a query ending now already holds it.
		shadowOf(usm).addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED);
		// Advances the main looper's fake clock by 600 ms so that work the service posted there
		// runs and can see the new event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The package the lock was started for, or null if no lock was asked for. */
	private String lockShown() {
		// Taking the request removes it from the queue, so each call sees only the requests made
		// since the previous call.
		Intent intent = shadowApp.getNextStartedService();
		if (intent == null) {
			return null;
		}
		assertEquals(LockService.class.getName(), intent.getComponent().getClassName());
		assertEquals(LockService.ACTION_COMPARE, intent.getAction());
		return intent.getStringExtra(LockService.EXTRA_PACKAGE_NAME);
	}

	@Test
	public void lockedAppIsLockedUntilUnlockedAndLeft() {
		// Marked as locked before the service starts, so the first foreground check already sees
		// it.
		new PrefUtils(app).setLocked("com.example.locked", true);
		AppLockService.toggle(app);
		runStarted();

		bringToFront("com.example.locked");
		assertEquals("com.example.locked", lockShown());
		// Two more seconds with the same app in front must not queue a second request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull("the lock is asked for once", lockShown());

		// Right entry while the lock's own app is in front, then back to the unlocked app.
		bringToFront(app.getPackageName());
		AppLockService.unlocked(app, "com.example.locked");
		bringToFront("com.example.locked");
		assertNull("stays open after unlocking", lockShown());

		// Moving to another app ends the unlocked state, as the final check shows.
		bringToFront("com.example.free");
		assertNull("an app not locked is left alone", lockShown());

		bringToFront("com.example.locked");
		assertEquals("locked again after another app", "com.example.locked", lockShown());
	}
}
