/*
 * Exercises LockService's lock window end to end: creating a pattern or password, unlocking with
 * it, wrong entries, vibration, the background colour and the back key. Tests start MainActivity
 * or call LockService.showCompare, and Robolectric only records the service starts these cause.
 * lock() then plays those requests into one lazily built LockService and finds the lock window
 * among the window manager's views. draw() and type() feed touches and button clicks to that
 * window, and the assertions read its title and footer, the saved preferences and the latest
 * toast. lock() must be called after anything that may start a service, because a null result is
 * how a closed window is detected.
 */
package com.welnevel.lockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.service.AppLockService;
import com.welnevel.lockapps.service.LockService;
import com.welnevel.lockapps.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;


@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PrefUtils prefs = new PrefUtils(app);
	/**
	 * Built on the first LockService request and then kept, so the window and any state the
	 * service holds carry across lock() calls within one test.
	 */
	private LockService service;
	/**
	 * Counts AppLockService start requests; that service is never run here.
	 */
	private int appLockStarts;

	/** Hands the started LockService intents to the service, then returns the lock window or null. */
	private View lock() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(LockService.class.getName())) {
				if (service == null) service = Robolectric.buildService(LockService.class).create().get();
				service.onStartCommand(intent, 0, 1);
			} else if (intent.getComponent().getClassName().equals(AppLockService.class.getName())) {
				appLockStarts++;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
		// The lock window is the view holding lock_root_view; other window-manager views are
		// skipped.
		for (View view : wm.getViews()) {
			if (view.findViewById(R.id.lock_root_view) != null) return view;
		}
		return null;
	}

	private static String text(View lock, int id) {
		return ((TextView) lock.findViewById(id)).getText().toString();
	}

	private static void draw(View lock, int... cells) {
		View pattern = lock.findViewById(R.id.patternView);
		float x = 0, y = 0;
		for (int i = 0; i < cells.length; i++) {
			// Cells 0 to 8 run row by row over a 3x3 grid, and each touch lands on a cell's
			// centre. For example, cell 5 is in column 2, so x is 5/6 of the width, and in row 1,
			// so y is half the height.
			x = pattern.getWidth() * (cells[i] % 3 * 2 + 1) / 6f;
			y = pattern.getHeight() * (cells[i] / 3 * 2 + 1) / 6f;
			// The first cell is sent as DOWN and every later one as MOVE, all with time 0.
			pattern.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The UP is sent at the last cell. With no cells it is the only event and lands at 0,0.
		pattern.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Digits, '<' for numlock_bLeft (delete) and '=' for numlock_bRight (OK). */
	private static void type(View lock, String keys) {
		int[] digits = {R.id.numlock_b0, R.id.numlock_b1, R.id.numlock_b2, R.id.numlock_b3, R.id.numlock_b4,
				R.id.numlock_b5, R.id.numlock_b6, R.id.numlock_b7, R.id.numlock_b8, R.id.numlock_b9};
		for (char key : keys.toCharArray()) {
			// Any other character indexes past digits: for example 'a' gives 49 and an
			// ArrayIndexOutOfBoundsException.
			int id = key == '<' ? R.id.numlock_bLeft : key == '=' ? R.id.numlock_bRight : digits[key - '0'];
			lock.findViewById(id).performClick();
		}
	}

	@Test
	public void patternIsCreatedOnFirstStartThenUnlocksTheApp() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// No pattern is saved, so the first start opens the create screen.
		View lock = lock();
		assertEquals(app.getString(R.string.pattern_change_head), text(lock, R.id.lock_tv_title));
		// Three cells are refused; four are accepted, and the screen then asks for confirmation.
		draw(lock, 0, 1, 2);
		assertEquals(app.getString(R.string.pattern_change_error), text(lock, R.id.lock_tv_footer));
		draw(lock, 0, 1, 2, 5);
		assertEquals(app.getString(R.string.pattern_change_confirm), text(lock, R.id.lock_tv_title));
		// A confirmation that differs sends the flow back to the first entry.
		draw(lock, 0, 1, 2, 4);
		assertEquals(app.getString(R.string.pattern_change_not_match), text(lock, R.id.lock_tv_footer));
		assertEquals(app.getString(R.string.pattern_change_head), text(lock, R.id.lock_tv_title));
		// An entry plus a matching confirmation saves the pattern, closes the window and starts
		// AppLockService once.
		draw(lock, 0, 1, 2, 5);
		draw(lock, 0, 1, 2, 5);
		assertNull(lock());
		assertEquals(1, appLockStarts);
		assertEquals("0125", prefs.getString(R.string.pref_key_pattern, R.string.pref_def_background));
		assertEquals(2, prefs.getCurrentLockTypeInt());
		assertEquals(app.getString(R.string.pattern_change_saved), ShadowToast.getTextOfLatestToast());
		main.pause().stop().destroy();
		// Drains whatever the teardown started so it cannot leak into the next launch.
		lock();

		// The app's own lock, with the vibrate and background settings.
		prefs.put(R.string.pref_key_vibrate, true).commit();
		prefs.put(R.string.pref_key_background, "Red").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		lock = lock();
		assertEquals("App Lock", text(lock, R.id.lock_tv_title));
		assertEquals(app.getString(R.string.locker_pattern_default), text(lock, R.id.lock_tv_footer));
		assertEquals(0xFFE53935, ((ColorDrawable) lock.findViewById(R.id.lock_iv_background).getBackground()).getColor());
		// A wrong pattern vibrates for 40 ms and leaves the window up.
		draw(lock, 0, 1, 2, 4);
		assertEquals(40, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(app.getString(R.string.locker_invalid_pattern), text(lock, R.id.lock_tv_footer));
		assertNotNull(lock());
		draw(lock, 0, 1, 2, 5);
		assertNull(lock());
		main.pause().stop().destroy();
		lock();

		main = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(lock());
		// Pausing the app removes its own lock window.
		main.pause();
		assertNull(lock());
	}

	@Test
	public void passwordIsCreatedFromSettingsThenUnlocksAnotherApp() {
		prefs.put(R.string.pref_key_pattern, "0125").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DrawerTest.tapRow(main, R.id.rl_drawer_setting);
		main.findViewById(R.id.rl_lock_mode).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_password).performClick();
		View lock = lock();
		assertEquals(app.getString(R.string.password_change_head), text(lock, R.id.lock_tv_title));
		// OK with nothing typed is refused as empty.
		type(lock, "=");
		assertEquals(app.getString(R.string.password_empty), text(lock, R.id.lock_tv_footer));
		type(lock, "12=");
		// A confirmation that differs restarts entry, so the next value typed is a new first
		// entry.
		type(lock, "13=");
		assertEquals(app.getString(R.string.password_change_not_match), text(lock, R.id.lock_tv_footer));
		// Typing 1239 and then delete leaves 123, which becomes the first entry.
		type(lock, "1239<=");
		assertEquals(app.getString(R.string.password_change_confirm), text(lock, R.id.lock_tv_title));
		type(lock, "123=");
		assertNull(lock());
		// Unlike the pattern flow, saving a password starts no AppLockService.
		assertEquals(0, appLockStarts);
		assertEquals("123", prefs.getString(R.string.pref_key_password, R.string.pref_def_background));
		assertEquals(1, prefs.getCurrentLockTypeInt());
		assertEquals(app.getString(R.string.password_change_saved), ShadowToast.getTextOfLatestToast());
		// Message 10001 relabels the open settings screen.
		assertEquals("Secured with password lock", ((TextView) main.findViewById(R.id.txt_content_blocking_mode)).getText());
		assertEquals(View.GONE, main.findViewById(R.id.rl_visible_pattern).getVisibility());

		PackageInfo mail = new PackageInfo();
		mail.packageName = "com.example.mail";
		mail.applicationInfo = new ApplicationInfo();
		mail.applicationInfo.packageName = mail.packageName;
		mail.applicationInfo.nonLocalizedLabel = "Mail";
		shadowOf(app.getPackageManager()).installPackage(mail);
		// A lock for another installed package shows that package's label as its title.
		LockService.showCompare(app, "com.example.mail");
		lock = lock();
		assertEquals("Mail", text(lock, R.id.lock_tv_title));
		type(lock, "99=");
		// A wrong password clears the typed field and keeps the window up.
		assertEquals(app.getString(R.string.locker_invalid_password), text(lock, R.id.lock_tv_footer));
		assertEquals("", text(lock, R.id.passwordTextView));
		assertNotNull(lock());
		// Back on the lock window sends the user home and closes the window.
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertNull(lock());

		LockService.showCompare(app, "com.example.mail");
		type(lock(), "123=");
		assertNull(lock());
	}
}
