package com.welnevel.lockapps.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the lock window over whatever is on screen: the create lock (1 = password, 2 = pattern)
 * or the compare lock of a package.
 */
public class LockService extends Service {
	public static final String ACTION_CREATE = "com.welnevel.lockapps.service.action.create";
	public static final String ACTION_COMPARE = "com.welnevel.lockapps.service.action.compare";
	public static final String ACTION_HIDE = "com.welnevel.lockapps.service.action.hide";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_PACKAGE_NAME = "packageName";

	public static void showCreate(Context context, int type) {
		context.startService(new Intent(context, LockService.class).setAction(ACTION_CREATE)
				.putExtra(EXTRA_TYPE, type));
	}

	public static void showCompare(Context context, String packageName) {
		context.startService(new Intent(context, LockService.class).setAction(ACTION_COMPARE)
				.putExtra(EXTRA_PACKAGE_NAME, packageName));
	}

	public static void hide(Context context) {
		context.startService(new Intent(context, LockService.class).setAction(ACTION_HIDE));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
