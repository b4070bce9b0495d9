/*
 * Draws the lock as a full-screen system overlay instead of an activity. It has two modes: create,
 * where a new password or pattern is entered twice and saved, and compare, where the stored one is
 * checked for a package. Each start action replaces any window already shown, and every way of
 * closing removes the window and stops the service. A correct compare entry tells AppLockService
 * which package is now open. The first lock ever saved also starts AppLockService.
 */
package com.welnevel.lockapps.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnevel.lockapps.MainApp;
import com.welnevel.lockapps.R;
import com.welnevel.lockapps.util.PrefUtils;
import com.welnevel.lockapps.view.PatternView;

import java.util.Arrays;

/**
 * Puts the lock window over whatever is on screen: the create lock (1 = password, 2 = pattern)
 * or the compare lock of a package.
 */
public class LockService extends Service implements View.OnClickListener, PatternView.OnPatternListener {
	/**
	 * Intent actions and extras read by onStartCommand. The static helpers below build them.
	 */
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

	/**
	 * Hiding goes through startService too, so an instance that is showing a window is the one
	 * that removes it.
	 */
	public static void hide(Context context) {
		context.startService(new Intent(context, LockService.class).setAction(ACTION_HIDE));
	}

	/**
	 * Ten digit buttons plus the delete key (left) and the enter key (right). All of them share
	 * onClick.
	 */
	private static final int[] NUMBER_BUTTONS = {R.id.numlock_b0, R.id.numlock_b1, R.id.numlock_b2,
			R.id.numlock_b3, R.id.numlock_b4, R.id.numlock_b5, R.id.numlock_b6, R.id.numlock_b7,
			R.id.numlock_b8, R.id.numlock_b9, R.id.numlock_bLeft, R.id.numlock_bRight};

	/**
	 * The overlay's root. It is null whenever no window is attached.
	 */
	private View mRoot;
	private int mType;
	/** The package to unlock, or null while creating. */
	private String mPackageName;
	/** The first entry of a create, waiting for its confirmation. */
	private String mFirst;
	private boolean mVibrate;
	private TextView mTitle;
	private TextView mFooter;
	private TextView mPassword;
	private PatternView mPattern;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CREATE.equals(intent.getAction())) {
			// A create request without a type falls back to a pattern (2).
			show(intent.getIntExtra(EXTRA_TYPE, 2), null);
		} else if (ACTION_COMPARE.equals(intent.getAction())) {
			// A compare uses whatever lock type is saved, not one chosen by the caller.
			show(new PrefUtils(this).getCurrentLockTypeInt(), intent.getStringExtra(EXTRA_PACKAGE_NAME));
		} else {
			// ACTION_HIDE, and any other action, closes the window and stops the service.
			hideLock();
		}
		return START_NOT_STICKY;
	}

	private void show(int type, String packageName) {
		// An existing window is removed first, so a second request replaces the lock instead of
		// stacking a new one on top of it.
		removeLock();
		mType = type;
		mPackageName = packageName;
		mFirst = null;
		PrefUtils prefs = new PrefUtils(this);
		mVibrate = prefs.getBoolean(R.string.pref_key_vibrate, R.bool.pref_def_vibrate);
		// The window takes the keys, so back is caught here.
		mRoot = new FrameLayout(this) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Keys other than back go through normally to the window's views.
				if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
					return super.dispatchKeyEvent(event);
				}
				// Both the down and the up of back are consumed, so back never reaches what is
				// underneath. The action is taken once, on the up.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					onBack();
				}
				return true;
			}
		};
		View.inflate(this, R.layout.activity_locker, (ViewGroup) mRoot);
		mTitle = (TextView) mRoot.findViewById(R.id.lock_tv_title);
		mFooter = (TextView) mRoot.findViewById(R.id.lock_tv_footer);
		ViewGroup lockView = (ViewGroup) mRoot.findViewById(R.id.lock_lockview);
		// Type 1 shows the number pad. Any other type shows the pattern grid.
		if (type == 1) {
			View.inflate(this, R.layout.view_lock_number, lockView);
			mPassword = (TextView) mRoot.findViewById(R.id.passwordTextView);
			mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			for (int id : NUMBER_BUTTONS) {
				mRoot.findViewById(id).setOnClickListener(this);
			}
		} else {
			View.inflate(this, R.layout.view_lock_pattern, lockView);
			mPattern = (PatternView) mRoot.findViewById(R.id.patternView);
			mPattern.setStealth(prefs.getBoolean(R.string.pref_key_pattern_stealth, R.bool.pref_def_pattern_stealth));
			mPattern.setOnPatternListener(this);
		}

		// The background is a colour name of R.array.background_color_name or an image URI.
		ImageView background = (ImageView) mRoot.findViewById(R.id.lock_iv_background);
		String name = prefs.getString(R.string.pref_key_background, R.string.pref_def_background);
		// indexOf gives -1 when the stored value is not a colour name, and the value is then
		// loaded as an image URI.
		int index = Arrays.asList(getResources().getStringArray(R.array.background_color_name)).indexOf(name);
		if (index >= 0) {
			// Colour names and colours share the same index. For example, the third name takes the
			// third colour.
			TypedArray colors = getResources().obtainTypedArray(R.array.background_color);
			background.setBackgroundColor(colors.getColor(index, 0));
			colors.recycle();
		} else {
			background.setImageURI(Uri.parse(name));
		}

		ImageView icon = (ImageView) mRoot.findViewById(R.id.lock_iv_app_icon);
		// A create shows this app's own icon and the change heading. A compare shows the locked
		// app.
		if (packageName == null) {
			icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
			mTitle.setText(text(R.string.password_change_head, R.string.pattern_change_head));
		} else {
			try {
				ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
				icon.setImageDrawable(info.loadIcon(getPackageManager()));
				mTitle.setText(info.loadLabel(getPackageManager()));
			} catch (PackageManager.NameNotFoundException e) {
				mTitle.setText(packageName);
			}
			mFooter.setText(text(R.string.locker_password_default, R.string.locker_pattern_default));
		}

		// A full-screen overlay. The window type depends on the SDK, and the only flag is
		// FLAG_LAYOUT_IN_SCREEN, so the window takes focus and receives the keys.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
		// Portrait is forced when the setting is portrait, which is also its default.
		if (getString(R.string.pref_val_orientation_portrait).equals(prefs.getString(
				R.string.pref_key_orientation, R.string.pref_val_orientation_portrait))) {
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(mRoot, params);
	}

	/**
	 * Picks the password text for type 1 and the pattern text otherwise.
	 */
	private int text(int passwordText, int patternText) {
		return mType == 1 ? passwordText : patternText;
	}

	private void vibrate() {
		if (mVibrate) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(40);
		}
	}

	/** numlock_bLeft deletes the last digit, numlock_bRight enters the number. */
	@Override
	public void onClick(View v) {
		vibrate();
		CharSequence number = mPassword.getText();
		if (v.getId() == R.id.numlock_bLeft) {
			// Removes the last digit. An empty field stays empty.
			mPassword.setText(number.subSequence(0, Math.max(0, number.length() - 1)));
		} else if (v.getId() == R.id.numlock_bRight) {
			onEntry(number.toString());
		} else {
			// A digit button adds its own label to the entry.
			mPassword.append(((Button) v).getText());
		}
	}

	@Override
	public void onPatternCellAdded() {
		vibrate();
	}

	@Override
	public void onPatternDetected(String pattern) {
		onEntry(pattern);
	}

	private void onEntry(String entry) {
		if (mType == 1) {
			// The input is cleared before the entry is judged, so every outcome starts again from
			// empty.
			mPassword.setText("");
		} else {
			mPattern.clear();
		}
		int key = text(R.string.pref_key_password, R.string.pref_key_pattern);
		if (mPackageName != null) {
			// The entry is compared with the saved value of the current type. With nothing saved,
			// the value is null and the compare always fails.
			if (entry.equals(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(key), null))) {
				hideLock();
				AppLockService.unlocked(this, mPackageName);
			} else {
				mFooter.setText(text(R.string.locker_invalid_password, R.string.locker_invalid_pattern));
			}
		} else if (entry.length() == 0 || mType == 2 && entry.length() < 4) {
			mFooter.setText(text(R.string.password_empty, R.string.pattern_change_error));
		} else if (mFirst == null) {
			mFirst = entry;
			mTitle.setText(text(R.string.password_change_confirm, R.string.pattern_change_confirm));
			mFooter.setText("");
		} else if (!mFirst.equals(entry)) {
			mFirst = null;
			mTitle.setText(text(R.string.password_change_head, R.string.pattern_change_head));
			mFooter.setText(text(R.string.password_change_not_match, R.string.pattern_change_not_match));
		} else {
			PrefUtils prefs = new PrefUtils(this);
			// This is read before saving, so it tells whether any lock of the saved type existed
			// before this one.
			boolean first = prefs.isCurrentPasswordEmpty();
			// The value and the lock type are committed at once, so a compare right after this
			// reads them.
			prefs.put(key, entry).commit();
			prefs.put(R.string.pref_key_lock_type, getString(text(R.string.pref_val_lock_type_password,
					R.string.pref_val_lock_type_pattern))).commit();
			Toast.makeText(this, text(R.string.password_change_saved, R.string.pattern_change_saved),
					Toast.LENGTH_SHORT).show();
			hideLock();
			// Only the very first lock starts AppLockService. Later changes leave it as it was.
			if (first) {
				startService(new Intent(this, AppLockService.class));
			}
			((MainApp) getApplication()).sendMessageToMainHandler(10001, mType);
		}
	}

	/** Back on an app's lock goes to the home screen; back on a create closes it. */
	private void onBack() {
		// Back on an app's lock goes to the home screen, so the locked app is left behind the
		// closed window.
		if (mPackageName != null) {
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		hideLock();
	}

	private void hideLock() {
		removeLock();
		// Stopping the service after removing the window makes onDestroy's removeLock do nothing.
		stopSelf();
	}

	private void removeLock() {
		// The null check lets hideLock and onDestroy both call this without removing the view
		// twice.
		if (mRoot != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mRoot);
			mRoot = null;
		}
	}

	@Override
	public void onDestroy() {
		removeLock();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
