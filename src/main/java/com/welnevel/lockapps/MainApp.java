/*
 * Application-wide message bus: the send helpers build a Message from the given what, arg1, arg2
 * and obj, then queue it on the single AppMainHandler. That handler broadcasts every message to
 * each registered ActivityHandler that is enabled. handlerList is shared by the add and remove
 * methods and the dispatch loop, so a handler receives only messages dispatched while it is
 * registered.
 */
package com.welnevel.lockapps;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welnevel.lockapps.activity.ActivityHandler;

import java.util.ArrayList;
import java.util.List;

public class MainApp extends Application {
	public static final String TAG = "MainApp";
	private AppMainHandler mainHandler = new AppMainHandler();
	/**
	 * Registered receivers in insertion order; dispatch walks this list by index, so earlier
	 * registrations are called first.
	 */
	private List<ActivityHandler> handlerList = new ArrayList<ActivityHandler>();

	public AppMainHandler getMainHandler() {
		return mainHandler;
	}

	public void addHandler(ActivityHandler handler) {
		handlerList.add(handler);
	}

	public void removeHandlerAll() {
		handlerList.clear();
	}

	public void removeHandler(ActivityHandler handler) {
		// List.remove relies on ActivityHandler.equals, which compares className, so this drops
		// the first registered handler with the same className, not necessarily this exact
		// instance.
		handlerList.remove(handler);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "mApp onCreate");
	}

	public void startAppContext() {

	}

	/**
	 * Built in a field initializer with the no-argument Handler constructor, so it is tied to the
	 * looper of the thread that constructs MainApp, and callbacks run there.
	 */
	class AppMainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int size;

			// No case tests msg.what, so every message falls to default and is broadcast to all
			// enabled handlers.
			switch (msg.what) {

				default:
					// Size is read once, so a handler added by a callback is not reached in this
					// pass. An exception from get or from a callback is caught per entry, so the
					// remaining handlers still run.
					size = handlerList.size();
					for (int i = 0; i < size; i++) {
						try{
						ActivityHandler activityHandler = handlerList.get(i);
						// kiem tra enable ?
						if (activityHandler.isEnable()) {
							activityHandler.callback(msg);
						}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					break;
			}
		}
	}

	public void exit() {

	}

	public void sendMessageToMainHandler(int inputWhat) {
		// null cannot be an int, so this resolves to the (int, Object) overload; obj is null and
		// arg1 and arg2 stay 0.
		sendMessageToMainHandler(inputWhat, null);
	}
	public void sendMessageToMainHandler(int inputWhat, int inputArg1) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.arg1 = inputArg1;
		mainHandler.sendMessage(msg);
	}
	
	
	/**
	 * inputDelay is in milliseconds, passed straight to sendMessageDelayed; arg1, arg2 and obj
	 * keep their defaults.
	 */
	public void sendMessageToMainHandlerWithDelay(int inputWhat, int inputDelay) {
		Message msg = new Message();
		msg.what = inputWhat;
		mainHandler.sendMessageDelayed(msg,inputDelay);
	}
	public void sendMessageToMainHandlerWithDelay(int inputWhat,int inputArg1, int inputDelay) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.arg1 = inputArg1;
		mainHandler.sendMessageDelayed(msg,inputDelay);
	}
	public void sendMessageToMainHandlerWithDelay(int inputWhat,Object inputObj, int inputDelay) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.obj=inputObj;
		mainHandler.sendMessageDelayed(msg,inputDelay);
	}
	public void sendMessageToMainHandlerWithDelay(int inputWhat,Object inputObj,int inputArg1, int inputDelay) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.obj=inputObj;
		msg.arg1 = inputArg1;
		mainHandler.sendMessageDelayed(msg,inputDelay);
	}
	
	
	public void sendMessageToMainHandler(int inputWhat,int inputArg1,int inputArg2) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.arg1=inputArg1;
		msg.arg2=inputArg2;
		mainHandler.sendMessage(msg);
	}
	
	/**
	 * Front-of-queue sends are handled ahead of every message already waiting on the handler,
	 * delayed or not.
	 */
	public void sendMessageToMainHandlerAtFront(int inputWhat,int inputArg1,int inputArg2) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.arg1=inputArg1;
		msg.arg2=inputArg2;
		mainHandler.sendMessageAtFrontOfQueue(msg);
	}	

	public void sendMessageToMainHandler(int inputWhat, Object inputObj) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.obj=inputObj;
		mainHandler.sendMessage(msg);
	}
	
	public void sendMessageToMainHandlerAtFront(int inputWhat, Object inputObj) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.obj=inputObj;
		mainHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	public void sendMessageToMainHandler(int inputWhat, Object inputObj,int inputArg1) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.obj=inputObj;
		msg.arg1=inputArg1;
		mainHandler.sendMessage(msg);
	}
	
	public void sendMessageToMainHandlerAtFront(int inputWhat, Object inputObj,int inputArg1) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.obj=inputObj;
		msg.arg1=inputArg1;
		mainHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	public void sendMessageToMainHandler(int inputWhat,Object inputObj, int inputArg1,int inputArg2) {
		Message msg = new Message();
		msg.what = inputWhat;
		msg.obj=inputObj;
		msg.arg1 = inputArg1;
		msg.arg2=inputArg2;
		mainHandler.sendMessage(msg);
	}

	/**
	 * Returns the same object as getMainHandler, typed as a plain Handler.
	 */
	public Handler getAppMainHandler(){
		return mainHandler;
	}
}
