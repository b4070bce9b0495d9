/*
 * Drives MainActivity's navigation drawer, options menu and back key, then checks which fragment
 * the frame container holds, whether the drawer is open and which intents or services were
 * started. Each test launches the app through its launcher entry in start(), which also empties
 * the record of started services, so later checks see only what the test itself caused. settle()
 * stands in for frame drawing, so every drawer open or close must be followed by it before
 * drawerOpen() is asked. tapRow() and settle() are public and static so other test classes can
 * reuse them.
 */
package com.welnevel.lockapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.fragment.AppsFragment;
import com.welnevel.lockapps.fragment.StatisticsFragment;
import com.welnevel.lockapps.service.LockService;
import com.welnevel.lockapps.util.PrefUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drawer, the options menu and back. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private DrawerLayout drawer;

	/** Runs the drawer's slide to its end, frame by frame, as drawing would. */
	public static void settle(MainActivity activity) {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/** Opens the drawer as the user does and taps one of its rows. */
	public static void tapRow(MainActivity activity, int row) {
		activity.openDrawer();
		// The open must finish before the click, so the row is tapped while the drawer counts as
		// open. The second settle lets the closing slide that the tap starts run out before
		// callers assert.
		settle(activity);
		activity.findViewById(row).performClick();
		settle(activity);
	}

	private boolean drawerOpen() {
		return drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer));
	}

	private Object shown() {
		return activity.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Before
	public void start() {
		activity = StartTest.launch(app);
		drawer = activity.findViewById(R.id.drawer_layout);
		// Launch has already started a LockService create request (StartTest checks it). Without
		// clearing, the first test would read that request instead of the one the settings tap
		// starts.
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void settingNeedsALockFirstThenOpensAndAppLockGoesBack() {
		// With no pattern saved, the settings row keeps the app list and asks LockService to
		// create a lock instead.
		tapRow(activity, R.id.rl_drawer_setting);
		assertTrue(shown() instanceof AppsFragment);
		assertEquals(LockService.ACTION_CREATE, shadowOf(app).getNextStartedService().getAction());

		// Once a pattern is stored, the same row shows the settings screen and the drawer ends
		// closed.
		new PrefUtils(app).put(R.string.pref_key_pattern, "0124").commit();
		tapRow(activity, R.id.rl_drawer_setting);
		assertTrue(shown() instanceof StatisticsFragment);
		assertFalse(drawerOpen());

		tapRow(activity, R.id.rl_drawer_add_blacklist);
		assertTrue(shown() instanceof AppsFragment);
	}

	@Test
	public void moreAppsAndRateOpenTheStorePagesAndTheRestOnlyLog() {
		tapRow(activity, R.id.rl_drawer_more_app);
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.welnevel.callblacklist", more.getDataString());

		tapRow(activity, R.id.rl_drawer_rate_app);
		assertEquals("https://play.google.com/store/apps/details?id=com.welnevel.lockapps",
				shadowOf(app).getNextStartedActivity().getDataString());

		// These three rows start no activity and leave the app list in place.
		for (int row : new int[] { R.id.rl_drawer_add_whitelist, R.id.rl_drawer_calls_history, R.id.rl_drawer_sms_history }) {
			tapRow(activity, row);
			assertNull(shadowOf(app).getNextStartedActivity());
			assertTrue(shown() instanceof AppsFragment);
		}
	}

	@Test
	public void theOptionsMenuTogglesTheDrawer() {
		activity.openOptionsMenu();
		settle(activity);
		assertTrue(drawerOpen());
		// The open drawer invalidated the menu; preparing it again, as a window does then, keeps it open.
		activity.onPrepareOptionsMenu(null);
		settle(activity);
		assertTrue(drawerOpen());
		// A second open of the menu, after closing it, closes the drawer again.
		activity.closeOptionsMenu();
		activity.openOptionsMenu();
		settle(activity);
		assertFalse(drawerOpen());
	}

	@Test
	public void backEndsASearchThenExitsOnASecondPressWithinTwoSeconds() {
		activity.setSearch(true);
		// Back while searching only ends the search and keeps the activity.
		activity.onBackPressed();
		assertFalse(activity.isSearch());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
		// After 2100 ms the earlier press no longer counts, so the next press only re-arms the
		// exit and the press right after it finishes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnSettingsOpensTheDrawerAndClosingItShowsTheAppList() {
		new PrefUtils(app).put(R.string.pref_key_pattern, "0124").commit();
		tapRow(activity, R.id.rl_drawer_setting);
		assertTrue(shown() instanceof StatisticsFragment);

		// On the settings screen, back opens the drawer instead of leaving the app.
		activity.onBackPressed();
		settle(activity);
		assertTrue(drawerOpen());
		assertFalse(activity.isFinishing());

		// Closing the drawer from there puts the app list back.
		drawer.closeDrawers();
		settle(activity);
		assertTrue(shown() instanceof AppsFragment);
	}

	@Test
	public void theBackArrowsOfTheAppListAndSettingsOpenTheDrawer() {
		activity.findViewById(R.id.fr_app_back).performClick();
		settle(activity);
		assertTrue(drawerOpen());

		new PrefUtils(app).put(R.string.pref_key_pattern, "0124").commit();
		// The drawer is still open from the arrow above, so the settings row is clicked directly
		// instead of through tapRow.
		activity.findViewById(R.id.rl_drawer_setting).performClick();
		settle(activity);
		activity.findViewById(R.id.fr_setting_back).performClick();
		settle(activity);
		assertTrue(drawerOpen());
	}
}
