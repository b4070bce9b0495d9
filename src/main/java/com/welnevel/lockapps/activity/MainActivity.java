/*
 * Main screen behind the lock: drawer rows map to positions passed to displayView, which builds a
 * Runnable that swaps in a fragment or opens a store page and runs once the drawer closes. A
 * process-wide random token carried in an intent extra marks launches that are already unlocked,
 * so showLockerIfNotUnlocked prompts only when that extra is missing and a password exists. A
 * receiver for service start and stop broadcasts is registered in onResume and unregistered in
 * onPause. MainApp messages arrive through invalidate(Object), and fragments register a
 * FragmentRefreshListener to be told to refresh.
 */
package com.welnevel.lockapps.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnevel.lockapps.R;
import com.welnevel.lockapps.ad.Admob;
import com.welnevel.lockapps.control.MainActivityControl;
import com.welnevel.lockapps.fragment.AppsFragment;
import com.welnevel.lockapps.fragment.StatisticsFragment;
import com.welnevel.lockapps.service.AppLockService;
import com.welnevel.lockapps.service.LockService;
import com.welnevel.lockapps.util.PrefUtils;
import com.welnevel.lockapps.util.Util;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.util.UUID;

@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends ActivityBase implements View.OnClickListener
{
	private BroadcastReceiver mReceiver;
	private static final String EXTRA_UNLOCKED = "com.welnevel.lockapps.locker.unlocked";
	/**
	 * Created lazily by unlockToken and shared by every instance in the process.
	 */
	private static String sUnlockToken;
	private RelativeLayout imgDrawer;
	private RelativeLayout rlAppLock;
	private RelativeLayout rlPhotoLock;
	private RelativeLayout rlScreenLock;
	private RelativeLayout rlThemes;
	private RelativeLayout rlSetting;
	private RelativeLayout rlMoreApp;
	private RelativeLayout rlRate;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private RelativeLayout mDrawerRelativeLayout;
	private TextView txtStatus;
	private Context mContext;
	private Admob ad;
	private boolean isSearch = false;
	private boolean isFirstStart = false;
	/**
	 * Position last passed to displayView; onBackPressed branches on it, with 1 for the apps list
	 * and 5 for statistics.
	 */
	private int posFragment = 1;
	private IntentFilter mFilter;
	private Dialog dlgRate;
	private Handler mHandler = new Handler();
	private FragmentRefreshListener fragmentRefreshListener;

	public interface FragmentRefreshListener
	{
		public void onRefreshFragmentApp();

		public void onRefreshFragmentSetting(int position);
	}

	/**
	 * Set by displayView and consumed, then cleared, either when the drawer closes or at the end
	 * of onCreate.
	 */
	private Runnable mPendingRunnable = null;
	/**
	 * True for 2000 ms after a back press that only showed the exit toast.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		control = new MainActivityControl(this);

		// No password yet: show the create-password screen and mark first start, so the status
		// reads enabled without querying the service.
		if (new PrefUtils(mContext).isCurrentPasswordEmpty())
		{
			LockService.showCreate(getApplicationContext(), 2);
			isFirstStart = true;
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Both preferences are overwritten on every creation, so values set elsewhere do not
		// survive a re-creation of this screen.
		new PrefUtils(mContext).put(
				R.string.pref_key_performance,
				getString(R.string.pref_val_perf_very_high)).commit();

		new PrefUtils(mContext).put(
				R.string.pref_key_orientation,
				getString(R.string.pref_val_orientation_portrait)).commit();
		StartAppSDK.init(this, "201796550", false);
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig().setTheme(SplashConfig.Theme.SKY));
		setContentView(R.layout.activity_main);
		handleIntent();
		mReceiver = new ServiceStateReceiver();

		// Matches only intents carrying this category and one of the two actions.
		mFilter = new IntentFilter();
		mFilter.addCategory("com.welnevel.lockapps.service.intent.category.service_start_stop_event");
		mFilter.addAction("com.welnevel.lockapps.service.intent.action.service_started");
		mFilter.addAction("com.welnevel.lockapps.service.intent.action.service_stopped");

		// Admob ad
		ad = new Admob(this);

		mDrawerRelativeLayout = (RelativeLayout) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Drawer width and header height come from Util in dp and are converted to pixels for this
		// device's density.
		mDrawerRelativeLayout.getLayoutParams().width = Util
				.dpToPx(mContext, Util.navigationDrawerWidth(mContext));
		imgDrawer = (RelativeLayout) findViewById(R.id.image_view);
		imgDrawer.getLayoutParams().height = Util.dpToPx(mContext,
				Util.navigationDrawerImageHeight(mContext));
		rlAppLock = (RelativeLayout) findViewById(R.id.rl_drawer_add_blacklist);
		rlPhotoLock = (RelativeLayout) findViewById(R.id.rl_drawer_add_whitelist);
		rlThemes = (RelativeLayout) findViewById(R.id.rl_drawer_calls_history);
		rlScreenLock = (RelativeLayout) findViewById(R.id.rl_drawer_sms_history);
		rlSetting = (RelativeLayout) findViewById(R.id.rl_drawer_setting);
		rlMoreApp = (RelativeLayout) findViewById(R.id.rl_drawer_more_app);
		rlRate = (RelativeLayout) findViewById(R.id.rl_drawer_rate_app);
		txtStatus = (TextView) findViewById(R.id.txt_status_app);
		if (isFirstStart)
			setStatus(true);
		else
			updateStatus();
		rlAppLock.setOnClickListener(this);
		rlPhotoLock.setOnClickListener(this);
		rlThemes.setOnClickListener(this);
		rlScreenLock.setOnClickListener(this);
		rlSetting.setOnClickListener(this);
		rlMoreApp.setOnClickListener(this);
		rlRate.setOnClickListener(this);

		// relock is false here, so after any prompt the token is written into the intent; the
		// onResume that follows then sees it and does not prompt again.
		showLockerIfNotUnlocked(false);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.application_name,
				R.string.application_name)
		{
			// Runs the navigation chosen in displayView only after the drawer has finished
			// closing.
			public void onDrawerClosed(View view)
			{
				invalidateOptionsMenu();
				if (mPendingRunnable != null)
				{
					mHandler.post(mPendingRunnable);
					mPendingRunnable = null;
				}
			}

			public void onDrawerOpened(View drawerView)
			{
				invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		if (savedInstanceState == null)
		{
			// on first time display view for first nav item
			displayView(1);
		}

		// Posts the runnable left by displayView(1) directly instead of waiting for a
		// drawer-closed callback. Clearing it keeps onDrawerClosed from posting it a second time.
		if (mPendingRunnable != null)
		{
			mHandler.post(mPendingRunnable);
			mPendingRunnable = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Each call flips the drawer: it opens if closed and closes if open.
		boolean drawerOpen = mDrawerLayout
				.isDrawerOpen(mDrawerRelativeLayout);
		if (!drawerOpen)
		{
			mDrawerLayout.openDrawer(mDrawerRelativeLayout);
		}
		else
		{
			mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The drawer is toggled once, in onCreateOptionsMenu. Each drawer callback invalidates the
		// menu, so preparing it again must leave the drawer as it is.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only records the choice and closes the drawer; the work happens in the runnable. Positions
	 * 2, 3 and 4 hit default, and 6 and 7 open the store, so fragment stays null and the error is
	 * logged. Example: the settings row passes 5; with no password set, this shows the create
	 * screen instead of StatisticsFragment.
	 */
	private void displayView(int position)
	{

		posFragment = position;
		// Final copy captured by the runnable, so a later displayView call cannot change which
		// view this runnable builds.
		final int position2 = posFragment;
		// runs once the drawer has closed
		mPendingRunnable = new Runnable()
		{

			@Override
			public void run()
			{
				Fragment fragment = null;
				switch (position2)
				{
					case 1:
						fragment = new AppsFragment();
						break;
					case 5:
						if (new PrefUtils(mContext)
								.isCurrentPasswordEmpty())
						{
							LockService.showCreate(mContext.getApplicationContext(), 2);
						}
						else
							fragment = new StatisticsFragment();
						break;

					case 6:
						// more apps
						Toast.makeText(mContext, "Thank you for using our apps!",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.welnevel.callblacklist"));
						// The activity is started from the application context, which is not an
						// Activity, so the new-task flag is required.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
						break;
					case 7:
						// rate apps
						Toast.makeText(mContext, "Thank you for rating and comment!",
								Toast.LENGTH_SHORT).show();
						String appPackage = getApplicationContext().getPackageName();
						Intent intentRate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
						intentRate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intentRate);
						break;
					default:
						break;
				}

				if (fragment != null)
				{
					FragmentManager fragmentManager = getFragmentManager();
					// Replaces whatever fragment currently occupies frame_container.
					fragmentManager.beginTransaction()
							.replace(R.id.frame_container, fragment)
							.commit();
					fragmentManager.beginTransaction().addToBackStack(null);
				}
				else
				{
					// error in creating fragment
					Log.e("MainActivity", "Error in creating fragment");
				}
			}
		};

		mDrawerLayout.closeDrawer(mDrawerRelativeLayout);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("Main", "onResume");
		startAppAd.onResume();
		// check to see if unLocker has been called
		showLockerIfNotUnlocked(true);
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// screen is resumed; the two calls must stay paired.
		this.registerReceiver(mReceiver, mFilter);
		updateLayout();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// hide dialog locking if it is show
		startAppAd.onPause();
		LockService.hide(this);
		this.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy()
	{
		Log.v("Main", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("", "onNewIntent");
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls, including the token check in
		// onResume, see the new extras, such as a token from showWithoutPassword.
		setIntent(intent);
		handleIntent();

	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Launches this screen carrying the current token, so the next unlock check passes without a
	 * prompt. Non-Activity contexts get the new-task flag, which starting an activity from them
	 * requires.
	 */
	public static void showWithoutPassword(Context context)
	{
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(EXTRA_UNLOCKED, unlockToken());

		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(intent);
	}

	/**
	 * Example: after showWithoutPassword, onCreate finds the token, skips the prompt and keeps the
	 * extra; the first onResume passes, then relock removes it, so returning after onPause prompts
	 * again. A plain launch prompts in onCreate, and the token it then stores spares the immediate
	 * onResume.
	 */
	private void showLockerIfNotUnlocked(boolean relock)
	{
		// equals is called on the token, so a missing extra compares as false instead of throwing.
		boolean unlocked = unlockToken().equals(
				this.getIntent().getStringExtra(EXTRA_UNLOCKED));

		// With no password set there is nothing to check, so no prompt is shown.
		if (new PrefUtils(this).isCurrentPasswordEmpty())
		{
			unlocked = true;
		}

		if (!unlocked) LockService.showCompare(this, getPackageName());

		if (relock)
		{
			this.getIntent().removeExtra(EXTRA_UNLOCKED);
		}
		else
		{
			this.getIntent().putExtra(EXTRA_UNLOCKED, unlockToken());
		}
	}

	/**
	 * synchronized so racing first calls share one UUID. It lasts for the process, so tokens in
	 * intents from an earlier process no longer match.
	 */
	private static synchronized String unlockToken()
	{
		if (sUnlockToken == null)
		{
			sUnlockToken = UUID.randomUUID().toString();
		}
		return sUnlockToken;
	}

	/**
	 * Only logs whether AppLockService reports running; the status text is left unchanged.
	 */
	private void updateLayout()
	{
		Log.d("Main",
				"UPDATE LAYOUT Setting service state: "
						+ AppLockService.isRunning(this));
	}

	private void handleIntent()
	{
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rl_drawer_add_blacklist:
				displayView(1);
				break;
			case R.id.rl_drawer_add_whitelist:
				displayView(4);
				break;
			case R.id.rl_drawer_calls_history:
				displayView(2);
				break;
			case R.id.rl_drawer_sms_history:
				displayView(3);
				break;
			case R.id.rl_drawer_setting:
				displayView(5);
				break;
			case R.id.rl_drawer_more_app:
				displayView(6);
				break;
			case R.id.rl_drawer_rate_app:
				displayView(7);
				break;

			default:
				break;

		}
	}

	public void openDrawer()
	{
		mDrawerLayout.openDrawer(mDrawerRelativeLayout);
	}

	public boolean isSearch()
	{
		return isSearch;
	}

	public void setSearch(boolean isSearch)
	{
		this.isSearch = isSearch;
	}

	@Override
	public void onBackPressed()
	{
		// Back during a search on the apps list ends the search and refreshes the list instead of
		// leaving.
		if (isSearch && posFragment == 1)
		{
			isSearch = false;

			if (getFragmentRefreshListener() != null)
				getFragmentRefreshListener().onRefreshFragmentApp();
		}
		else if (posFragment == 5)
		{
			// From statistics, back returns to the apps list and opens the drawer.
			displayView(1);
			openDrawer();
		}
		else
		{

			// A second press within 2000 ms of the first exits through the default back handling.
			if (doubleBackToExitPressedOnce)
			{
				super.onBackPressed();
				return;
			}

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT)
					.show();

			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	/**
	 * ================================== HANDLE MESSAGE
	 * ====================================
	 **/

	@Override
	public void invalidate()
	{

	}

	@Override
	public void invalidate(Object object)
	{
		// object must be a Message. what 10001 forwards arg1 as a position to the registered
		// listener; other values are ignored.
		Message msg = (Message) object;
		switch (msg.what)
		{
			case 10001:
			{
				if (getFragmentRefreshListener() != null)
				{
					getFragmentRefreshListener()
							.onRefreshFragmentSetting(msg.arg1);
				}
			}
			break;

			default:
				break;
		}
	}

	public FragmentRefreshListener getFragmentRefreshListener()
	{
		return fragmentRefreshListener;
	}

	public void setFragmentRefreshListener(
			FragmentRefreshListener fragmentRefreshListener)
	{
		this.fragmentRefreshListener = fragmentRefreshListener;
	}

	/**
	 * Reads the live service state, unlike setStatus, which shows whatever state it is given.
	 */
	public void updateStatus()
	{
		if (!AppLockService.isRunning(mContext))
		{
			txtStatus.setText("App Lock is disabled.");
		}
		else
		{
			txtStatus.setText("App Lock is enabled.");
		}
	}

	public void setStatus(boolean isEnable)
	{
		if (!isEnable)
		{
			txtStatus.setText("App Lock is disabled.");
		}
		else
		{
			txtStatus.setText("App Lock is enabled.");
		}
	}

	/**
	 * Reacts to the service start and stop broadcasts matched by mFilter. It only logs and calls
	 * updateLayout, so txtStatus is not refreshed by it.
	 */
	private class ServiceStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("MainACtivity",
					"Received broadcast (action=" + intent.getAction());
			updateLayout();

		}
	}
}
