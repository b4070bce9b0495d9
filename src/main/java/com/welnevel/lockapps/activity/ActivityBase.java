/*
 * Joins each subclass to MainApp's message bus for as long as it exists. onCreate builds the
 * handler and adds it, onDestroy removes it, and each Message that arrives goes to
 * invalidate(Object) with the Message itself as the argument.
 */
package com.welnevel.lockapps.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.welnevel.lockapps.MainApp;

/**
 * Base of the app's activities: while created, each is joined to MainApp's message bus through
 * an ActivityHandler that hands every message to invalidate(Object).
 */
public abstract class ActivityBase extends Activity {
	protected Object control;
	private ActivityHandler activityHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler carries the concrete subclass's class name, so each screen registers under
		// its own name.
		activityHandler = new ActivityHandler(getClass().getName()) {
			@Override
			public void callback(Message msg) {
				invalidate(msg);
			}
		};
		((MainApp) getApplication()).addHandler(activityHandler);
	}

	/**
	 * The handler is taken off the bus before the activity goes away, so no message reaches a
	 * destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		((MainApp) getApplication()).removeHandler(activityHandler);
		super.onDestroy();
	}

	public abstract void invalidate();

	public abstract void invalidate(Object object);
}
