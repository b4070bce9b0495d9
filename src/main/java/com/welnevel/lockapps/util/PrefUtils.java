/*
 * Reads and writes the app's settings in the default SharedPreferences. Keys and defaults are
 * given as resource ids and turned into strings here. The locked packages are kept under a plain
 * string key as a string set, always read as a copy. Hiding the launcher icon is done by turning a
 * launcher component off or on, not by a stored value.
 */
package com.welnevel.lockapps.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.welnevel.lockapps.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings in the default SharedPreferences, keyed by the R.string pref_key_* names,
 * with defaults from the matching R.bool / R.string pref_def_* values.
 */
public class PrefUtils {
	/** The launcher entry that hiding the icon disables; MainActivity itself stays reachable. */
	public static final String LAUNCHER_ALIAS = "com.welnevel.lockapps.activity.MainActivityAlias";

	/** The packages chosen on the app list; R.java names no key for them. */
	private static final String KEY_LOCKED_APPS = "locked_apps";

	private final Context mContext;
	private final SharedPreferences mPrefs;

	public PrefUtils(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Both put methods return the editor uncommitted, so the caller must commit it.
	 */
	public SharedPreferences.Editor put(int keyResId, String value) {
		return mPrefs.edit().putString(mContext.getString(keyResId), value);
	}

	public SharedPreferences.Editor put(int keyResId, boolean value) {
		return mPrefs.edit().putBoolean(mContext.getString(keyResId), value);
	}

	/**
	 * The default comes from an R.bool resource, so defResId must be a bool id.
	 */
	public boolean getBoolean(int keyResId, int defResId) {
		return mPrefs.getBoolean(mContext.getString(keyResId), mContext.getResources().getBoolean(defResId));
	}

	public String getString(int keyResId, int defResId) {
		return mPrefs.getString(mContext.getString(keyResId), mContext.getString(defResId));
	}

	/** 1 for a password lock; any other stored type is a pattern lock (2). */
	public int getCurrentLockTypeInt() {
		String type = getString(R.string.pref_key_lock_type, R.string.pref_def_lock_type);
		// Any stored type other than the password value, including the default, counts as a
		// pattern (2).
		return mContext.getString(R.string.pref_val_lock_type_password).equals(type) ? 1 : 2;
	}

	/** True while the lock of the current type has nothing stored. */
	public boolean isCurrentPasswordEmpty() {
		// The key follows the saved lock type, so the answer is about that type only.
		int key = getCurrentLockTypeInt() == 1 ? R.string.pref_key_password : R.string.pref_key_pattern;
		String value = mPrefs.getString(mContext.getString(key), null);
		return value == null || value.length() == 0;
	}

	public Set<String> getLockedApps() {
		// This works on a copy, so the set inside SharedPreferences is never changed in place and
		// callers can edit the result freely.
		return new HashSet<String>(mPrefs.getStringSet(KEY_LOCKED_APPS, new HashSet<String>()));
	}

	public boolean isLocked(String packageName) {
		return getLockedApps().contains(packageName);
	}

	public void setLocked(String packageName, boolean locked) {
		// Read, change, write back. Adding a package twice or removing an absent one leaves the
		// set the same, and commit writes it before returning.
		Set<String> apps = getLockedApps();
		if (locked) {
			apps.add(packageName);
		} else {
			apps.remove(packageName);
		}
		mPrefs.edit().putStringSet(KEY_LOCKED_APPS, apps).commit();
	}

	/** Takes the launcher icon away (or brings it back) by disabling the launcher alias. */
	public static void setHideApplication(Context context, boolean hide) {
		// DONT_KILL_APP keeps the running app alive while the component's state changes.
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, LAUNCHER_ALIAS),
				hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
						: PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
}
