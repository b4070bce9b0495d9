/*
 * Checks the app list screen: which installed apps it lists and in what order, the lock toggle on
 * tap, and the name search. installApps() registers three packages with the shadow package manager
 * before every test, two with a launcher filter and one without. The helpers lay the window out at
 * 480x800 before reading rows, because a ListView creates its row views only during layout. They
 * then read labels or lock icons, or click a row, by position.
 */
package com.welnevel.lockapps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnevel.lockapps.R;
import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {
	/**
	 * The package the lock tests toggle and check; its label Alpha sorts first.
	 */
	private static final String ALPHA = "com.example.alpha";

	@Before
	public void installApps() {
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		addApp(spm, "com.example.zebra", "Zebra", true);
		addApp(spm, ALPHA, "Alpha", true);
		addApp(spm, "com.example.service", "Hidden", false);
	}

	private static void addApp(ShadowPackageManager spm, String pkg, String label, boolean launcher) {
		// Each app gets one activity, named after its package plus .Main, that carries the given
		// label.
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo info = spm.addActivityIfNotPresent(c);
		info.nonLocalizedLabel = label;
		if (launcher) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			spm.addIntentFilterForActivity(c, filter);
		}
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted to the main looper before the screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_container) instanceof AppsFragment);
		return activity;
	}

	/** The rows the list shows once the screen is laid out (480x800). */
	private static ListView laidOut(MainActivity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return activity.findViewById(R.id.lv_app);
	}

	private static String names(MainActivity activity) {
		ListView list = laidOut(activity);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows laid out on screen are counted, so a list taller than 800 pixels would be
			// cut short here.
			sb.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(R.id.listName)).getText());
		}
		return sb.toString();
	}

	private static int rowImage(MainActivity activity, int position) {
		ImageView image = laidOut(activity).getChildAt(position).findViewById(R.id.applist_item_image);
		// Compares icons by the resource id each drawable was built from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static void tap(MainActivity activity, int position) {
		ListView list = laidOut(activity);
		// The row id comes from the adapter for that position, as a real tap would pass it.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void listsLauncherAppsAndTapTogglesTheLockKeptAcrossFragments() {
		MainActivity activity = start();
		// This app's own launcher entry and the app with no launcher activity are left out.
		assertEquals("Alpha,Zebra", names(activity));
		// Alpha sorts before Zebra even though Zebra was added first, and it starts unlocked.
		assertEquals(R.drawable.ic_action_not_secure, rowImage(activity, 0));

		tap(activity, 0);
		// The tap stores the lock in preferences, which is why the new activity below reads it
		// back.
		assertTrue(new PrefUtils(activity).isLocked(ALPHA));
		assertEquals("Alpha locked", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_secure, rowImage(activity, 0));

		// A second activity sees the saved lock and keeps Zebra unlocked; tapping again unlocks
		// Alpha.
		MainActivity again = start();
		assertEquals(R.drawable.ic_action_secure, rowImage(again, 0));
		assertEquals(R.drawable.ic_action_not_secure, rowImage(again, 1));
		tap(again, 0);
		assertFalse(new PrefUtils(again).isLocked(ALPHA));
		assertEquals("Alpha unlocked", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_not_secure, rowImage(again, 0));
	}

	@Test
	public void searchFiltersByNameAndBackEndsIt() {
		MainActivity activity = start();
		View titleBar = activity.findViewById(R.id.actionbar_fr_app);
		View searchBar = activity.findViewById(R.id.actionbar_fr_app_search);
		activity.findViewById(R.id.fr_app_search).performClick();
		assertTrue(activity.isSearch());
		assertEquals(View.VISIBLE, searchBar.getVisibility());
		assertEquals(View.GONE, titleBar.getVisibility());

		((EditText) activity.findViewById(R.id.fr_app_name_search)).setText("zeB");
		// The filter ignores case, so zeB finds Zebra.
		assertEquals("Zebra", names(activity));

		// Back ends the search, swaps the two bars back and shows the full list again.
		activity.onBackPressed();
		assertFalse(activity.isSearch());
		assertEquals(View.GONE, searchBar.getVisibility());
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		assertEquals("Alpha,Zebra", names(activity));
	}
}
