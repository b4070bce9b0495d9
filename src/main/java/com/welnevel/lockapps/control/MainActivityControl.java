/*
 * Keeps the MainActivity passed to its constructor.
 */
package com.welnevel.lockapps.control;

import com.welnevel.lockapps.activity.MainActivity;

/**
 * The control object that MainActivity keeps for itself.
 */
public class MainActivityControl {
	private MainActivity activity;

	public MainActivityControl(MainActivity activity) {
		this.activity = activity;
	}
}
