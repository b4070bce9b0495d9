/*
 * Keeps a repeating check on the main looper that reads the last ten seconds of usage events and
 * takes the newest move to the front as the current app. When that app changes, is locked in
 * PrefUtils and is not the one just unlocked, it asks LockService for the compare lock. The
 * running flag and the unlocked package are static, so the static helpers and LockService can read
 * and set them without a binding. Start and stop are announced by broadcasts limited to this
 * package.
 */
package com.welnevel.lockapps.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welnevel.lockapps.R;
import com.welnevel.lockapps.util.PrefUtils;

/** Locks the chosen apps when they come to the front. */
public class AppLockService extends Service {
	/**
	 * The actions and category of the start and stop broadcasts.
	 */
	private static final String ACTION_STARTED = "com.welnevel.lockapps.service.intent.action.service_started";
	private static final String ACTION_STOPPED = "com.welnevel.lockapps.service.intent.action.service_stopped";
	private static final String CATEGORY = "com.welnevel.lockapps.service.intent.category.service_start_stop_event";
	private static final String CHANNEL_ID = "app_lock";
	private static final int NOTIFICATION_ID = 1;
	/** How far back each look reads the usage events; the latest move to the front wins. */
	private static final long EVENT_WINDOW_MS = 10000;

	/**
	 * Set in onCreate and cleared in onDestroy, and read through isRunning, which ignores its
	 * context.
	 */
	private static boolean sRunning;
	/** The package unlocked while it is in front; cleared when another app comes to the front. */
	private static String sUnlockedPackage;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PrefUtils mPrefUtils;
	private UsageStatsManager mUsageStats;
	private long mInterval;
	/**
	 * The last app seen in front. The lock is offered only when this changes.
	 */
	private String mForeground;

	/**
	 * The check runs, then schedules itself again after mInterval milliseconds. It keeps going
	 * until onDestroy removes it.
	 */
	private final Runnable mCheck = new Runnable() {
		@Override
		public void run() {
			checkForeground();
			mHandler.postDelayed(this, mInterval);
		}
	};

	public static boolean isRunning(Context context) {
		return sRunning;
	}

	public static void toggle(Context context) {
		if (isRunning(context)) {
			stop(context);
		} else {
			// Starting the service runs onCreate, which sets sRunning and begins the checks.
			context.startService(new Intent(context, AppLockService.class));
		}
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, AppLockService.class));
	}

	/** Stops and starts a running service so that it reads the settings again. */
	public static void restart(Context context) {
		// A stopped service is left stopped. Restarting it makes onCreate read the interval and
		// the notification setting again.
		if (isRunning(context)) {
			stop(context);
			context.startService(new Intent(context, AppLockService.class));
		}
	}

	/** Called by the lock when packageName was unlocked: it stays open while it is in front. */
	public static void unlocked(Context context, String packageName) {
		sUnlockedPackage = packageName;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sRunning = true;
		mPrefUtils = new PrefUtils(this);
		mUsageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		// The performance setting is stored as a string of milliseconds and parsed here. A value
		// that is not a number throws.
		mInterval = Long.parseLong(mPrefUtils.getString(R.string.pref_key_performance, R.string.pref_val_perf_very_high));
		// The service runs in the foreground only when the notification setting is on.
		if (mPrefUtils.getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification)) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		// The first check runs right away instead of after one interval.
		mHandler.post(mCheck);
		sendStateBroadcast(ACTION_STARTED);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The pending check is removed first, so no check runs after the flag is cleared.
		mHandler.removeCallbacks(mCheck);
		sRunning = false;
		sendStateBroadcast(ACTION_STOPPED);
		super.onDestroy();
	}

	private void checkForeground() {
		long now = System.currentTimeMillis();
		UsageEvents events = mUsageStats.queryEvents(now - EVENT_WINDOW_MS, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String top = null;
		// Events come oldest first, so the last MOVE_TO_FOREGROUND in the window is the app now in
		// front.
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				top = event.getPackageName();
			}
		}
		// No move to the front in the last ten seconds gives null, and nothing changes. Seeing the
		// same app again does not bring the lock back.
		if (top == null || top.equals(mForeground)) {
			return;
		}
		mForeground = top;
		// After X is unlocked, X stays open. When Y comes to the front, the unlock is cleared.
		// When X returns, its lock is shown again.
		if (!top.equals(sUnlockedPackage)) {
			sUnlockedPackage = null;
			if (mPrefUtils.isLocked(top)) {
				LockService.showCompare(this, top);
			}
		}
	}

	private Notification buildNotification() {
		Notification.Builder builder;
		// Android O and later need a channel before a notification can be built with it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.notification_title))
				.setContentText(getString(R.string.notification_state_locked))
				.build();
	}

	private void sendStateBroadcast(String action) {
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(action).addCategory(CATEGORY).setPackage(getPackageName()));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
