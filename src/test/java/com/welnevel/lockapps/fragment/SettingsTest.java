/*
 * Checks the settings screen's rows with a password lock already stored, so the settings row opens
 * that screen rather than asking for a lock. Each click idles the main looper. The test then reads
 * the row's preference through PrefUtils and its on/off image by the drawable resource it was
 * built from. Dialog rows are driven through the latest dialog. Rows that start an activity for a
 * result are answered with receiveResult, which feeds that result back to the activity.
 */
package com.welnevel.lockapps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welnevel.lockapps.DrawerTest;
import com.welnevel.lockapps.R;
import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.receivers.MyDeviceAdminReceiver;
import com.welnevel.lockapps.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity activity;
	private View root;
	private PrefUtils prefs;

	@Before
	public void openSettings() {
		prefs = new PrefUtils(RuntimeEnvironment.getApplication());
		// Lock type and password are both saved before the activity starts, so the settings tap
		// opens the screen instead of starting lock creation.
		prefs.put(R.string.pref_key_lock_type, RuntimeEnvironment.getApplication().getString(R.string.pref_val_lock_type_password)).commit();
		prefs.put(R.string.pref_key_password, "1234").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DrawerTest.tapRow(activity, R.id.rl_drawer_setting);
		// root is the settings fragment's view, and every click() lookup searches only inside it.
		root = activity.getFragmentManager().findFragmentById(R.id.frame_container).getView();
	}

	private void click(int id) {
		root.findViewById(id).performClick();
		// Runs work the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSwitch(int imageId, boolean on) {
		int res = shadowOf(((ImageView) root.findViewById(imageId)).getDrawable()).getCreatedFromResId();
		assertEquals(on ? R.drawable.btn_setup_on : R.drawable.btn_setup_off, res);
	}

	@Test
	public void eachSwitchFlipsItsPrefAndImage() {
		// Turning the app on also updates the status text on the main screen.
		click(R.id.rl_enable_app);
		assertSwitch(R.id.arrow_enable_app, true);
		assertEquals("App Lock is enabled.", ((TextView) activity.findViewById(R.id.txt_status_app)).getText().toString());

		// Columns are: the row, its switch image, the preference key, the default, and 1 where the
		// image shows the inverse of the preference.
		int[][] rows = {
				{ R.id.rl_visible_pattern, R.id.arrow_visible_pattern, R.string.pref_key_pattern_stealth, R.bool.pref_def_pattern_stealth, 1 },
				{ R.id.rl_vibration, R.id.arrow_vibration, R.string.pref_key_vibrate, R.bool.pref_def_vibrate, 0 },
				{ R.id.rl_show_notification, R.id.arrow_show_notification, R.string.pref_key_show_notification, R.bool.pref_def_show_notification, 0 },
				{ R.id.rl_start_with_call, R.id.arrow_start_with_call, R.string.pref_key_dial_launch, R.bool.pref_def_dial_launch, 0 } };
		for (int[] row : rows) {
			// Two clicks per row check both directions and leave the preference as it started.
			for (int i = 0; i < 2; i++) {
				boolean before = prefs.getBoolean(row[2], row[3]);
				click(row[0]);
				boolean after = prefs.getBoolean(row[2], row[3]);
				assertEquals(!before, after);
				// visible pattern shows "on" while stealth is off
				assertSwitch(row[1], after != (row[4] == 1));
			}
		}
	}

	@Test
	public void hideIconDisablesTheLauncherAliasAndShowingEnablesIt() {
		PackageManager pm = activity.getPackageManager();
		ComponentName alias = new ComponentName(activity, PrefUtils.LAUNCHER_ALIAS);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
		// Exactly one launcher entry exists at the start.
		assertEquals(1, pm.queryIntentActivities(launcher, 0).size());
		click(R.id.rl_start_with_call);

		// Hiding disables the alias component. That removes the launcher entry while MainActivity
		// still resolves by class, and it disables the call-start row.
		click(R.id.rl_hide_icon);
		assertSwitch(R.id.arrow_hide_icon, true);
		assertTrue(prefs.getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
		assertEquals(0, pm.queryIntentActivities(launcher, 0).size());
		assertNotNull(pm.resolveActivity(new Intent(activity, MainActivity.class), 0));
		assertFalse(root.findViewById(R.id.rl_start_with_call).isEnabled());

		// Showing the icon again re-enables both the alias and the row.
		click(R.id.rl_hide_icon);
		assertSwitch(R.id.arrow_hide_icon, false);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
		assertEquals(1, pm.queryIntentActivities(launcher, 0).size());
		assertTrue(root.findViewById(R.id.rl_start_with_call).isEnabled());
	}

	@Test
	public void pickingAColourOrAGalleryImageStoresIt() {
		click(R.id.rl_background);
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = dialog.findViewById(R.id.grid_view_background);
		ListAdapter adapter = grid.getAdapter();
		String[] names = activity.getResources().getStringArray(R.array.background_color_name);
		int[] colors = activity.getResources().getIntArray(R.array.background_color);
		// The grid shows one cell per colour name.
		assertEquals(names.length, adapter.getCount());

		View cell = adapter.getView(2, null, grid);
		assertEquals(colors[2], ((ColorDrawable) cell.findViewById(R.id.grid_image).getBackground()).getColor());
		// Picking cell 2 stores that cell's name, not its colour, and dismisses the dialog.
		grid.performItemClick(cell, 2, 2);
		assertEquals(names[2], prefs.getString(R.string.pref_key_background, R.string.pref_def_background));
		assertFalse(dialog.isShowing());

		// A gallery image is stored as its URI.
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		// Registers an activity that answers an image ACTION_PICK; the request the gallery button
		// then starts is a chooser.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
		click(R.id.rl_background);
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_background_from_gallery).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		// The OK result's data URI is stored as text in the background preference.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals("content://media/1", prefs.getString(R.string.pref_key_background, R.string.pref_def_background));
		assertEquals(activity.getString(R.string.background_changed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the number dialog, types the number and presses OK.
	 */
	private void enterNumber(String number) {
		click(R.id.rl_number);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_manual)).setText(number);
		dialog.findViewById(R.id.bt_ok_manual).performClick();
	}

	@Test
	public void aNumberWithALetterIsRefusedAndAGoodOneKept() {
		// A letter makes the number refused, leaving #1234 in place; a value made of *, # and
		// digits is kept.
		enterNumber("12a4");
		assertEquals("#1234", prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number));
		enterNumber("*#5678");
		assertEquals("*#5678", prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number));
	}

	@Test
	public void deviceAdminResultSetsAndClearsItsPref() {
		ShadowActivity shadow = shadowOf(activity);
		// The same OK result sets the preference in the first round and clears it in the second,
		// and the switch image follows it.
		for (boolean expected : new boolean[] { true, false }) {
			click(R.id.rl_uninstall);
			// Each click asks to add MyDeviceAdminReceiver as a device admin.
			Intent request = shadow.getNextStartedActivityForResult().intent;
			assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
			assertEquals(new ComponentName(activity, MyDeviceAdminReceiver.class),
					request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
			shadow.receiveResult(request, Activity.RESULT_OK, null);
			assertEquals(expected, prefs.getBoolean(R.string.pref_key_device_admin, R.bool.pref_def_device_admin));
			assertSwitch(R.id.arrow_uninstall, expected);
		}
	}
}
