package com.welnevel.lockapps.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** The lock window (skeleton: completed by the lock screen issue). */
public class LockService extends Service {
	public static void showCreate(Context context, int type) {
	}

	public static void showCompare(Context context, String packageName) {
	}

	public static void hide(Context context) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
