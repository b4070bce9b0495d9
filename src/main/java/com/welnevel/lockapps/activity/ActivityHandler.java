/*
 * Base for a listener that MainApp broadcasts messages to: subclasses implement callback, and the
 * dispatcher calls it only while isEnable is true. Identity comes from the className given at
 * construction, which equals compares and MainApp's removeHandler relies on.
 */
package com.welnevel.lockapps.activity;

import android.os.Message;

/**
 * ActivityHandler contains handler that listen for message
 * 
 */
public abstract class ActivityHandler {

	private boolean enable = true;
	private String ownerName = null;
	public String className = null;

	public ActivityHandler(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * A null or non-ActivityHandler argument yields false. Two distinct objects with the same
	 * className are equal.
	 */
	@Override
	public boolean equals(Object o) {
		ActivityHandler tempActivityHandler;
		boolean result = false;
		try {
			tempActivityHandler = (ActivityHandler) o;
		} catch (ClassCastException ex) {
			return result;
		}

		if (tempActivityHandler != null
				&& className.equals(tempActivityHandler.className)) {
			result = true;
		}
		return result;
	}

	public abstract void callback(Message msg);

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String name) {
		ownerName = name;
	}
}
