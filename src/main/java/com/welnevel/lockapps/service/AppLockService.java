package com.welnevel.lockapps.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Locks the chosen apps when they come to the front (skeleton: completed by its issue). */
public class AppLockService extends Service {
	public static boolean isRunning(Context context) {
		return false;
	}

	public static void toggle(Context context) {
	}

	public static void stop(Context context) {
	}

	public static void restart(Context context) {
	}

	/** Called by the lock when packageName was unlocked: it stays open while it is in front. */
	public static void unlocked(Context context, String packageName) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
