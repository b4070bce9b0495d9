/*
 * Runs the app lock's settings screen. Each row of the inflated layout either flips a stored
 * preference or opens a dialog, and an on/off image next to the row is kept in step with that
 * value. onCreateView binds the views, sends every row click to onClick, and paints each switch
 * from PrefUtils; later clicks write the new value with commit and repaint the same switch. Some
 * rows gate each other: the number and hidden-icon rows respond only while dial launch is on, and
 * a hidden icon locks the dial launch row. Results from the image picker and the device admin
 * prompt come back through onActivityResult.
 */
package com.welnevel.lockapps.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.welnevel.lockapps.R;
import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.activity.MainActivity.FragmentRefreshListener;
import com.welnevel.lockapps.ad.Admob;
import com.welnevel.lockapps.adapter.BackgroundAdapter;
import com.welnevel.lockapps.receivers.MyDeviceAdminReceiver;
import com.welnevel.lockapps.service.AppLockService;
import com.welnevel.lockapps.service.LockService;
import com.welnevel.lockapps.util.PrefUtils;

import java.util.List;

/**
 * Serves as the one click listener for every row and as the refresh listener handed to
 * MainActivity, so a new row needs both a setOnClickListener call in onCreateView and a case in
 * onClick.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class StatisticsFragment extends Fragment implements OnClickListener, FragmentRefreshListener {
	private Activity activity;
	private PrefUtils mPrefUtils;
	private static final String TAG = "SettingsFragment";
	// Request code for the gallery pick; onActivityResult uses it to tell that result apart from
	// ACTIVATION_REQUEST.
	private static final int IMG_REQ_CODE = 0;
	private static final int ACTIVATION_REQUEST = 47; // identifies the device admin request
	// Both admin fields are set in onCreateView; the uninstall row sends deviceAdmin to the system
	// prompt, and onActivityResult uses both to drop admin rights.
	private DevicePolicyManager devicePolicyManager;
	private ComponentName deviceAdmin;
	private RelativeLayout imgDrawer;
	private RelativeLayout enableApp;
	private RelativeLayout background;
	private RelativeLayout patternColor;
	private RelativeLayout lockMode;
	private RelativeLayout patternVisible;
	private RelativeLayout vibration;
	private RelativeLayout showNotification;
	private RelativeLayout startAppWithCall;
	private RelativeLayout numberToCall;
	private RelativeLayout hideIcon;
	private RelativeLayout uninstall;
	private ImageView swEnableApp;
	// Application context taken in onAttach; used for service calls and preference access,
	// including inside dialog listeners.
	private Context mContext;
	// Dialogs live in fields so their anonymous listeners can dismiss them; each open builds a new
	// Dialog and replaces the earlier reference.
	private Dialog dialogBackgroundColor;
	private Dialog dialogLockType;
	private Dialog dialogAddNumber;
	private ImageView swPatternVisible;
	private ImageView swShowNotification;
	private ImageView swStartAppWithCall;
	private ImageView swVibration;
	private ImageView swHideIcon;
	private ImageView swUninstall;
	private TextView titleStartAppWithCall;
	private TextView contentStartAppWithCall;
	private TextView titleNumberToCall;
	private TextView contentNumberToCall;
	private TextView titleHideIcon;
	private TextView contentHideIcon;
	private TextView lockTypeDetail;
	private View dividerPatternVisible;

	//AD
	private Admob ad;
	// Banner view filled by the Admob helper; the same helper also shows interstitials from
	// onClick and toggleService.
	private AdView adView;

	// Runs before onCreateView, so activity and mContext are already set when the views, ads and
	// dialogs that use them are built.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		mContext = this.activity.getApplicationContext();
		super.onAttach(activity);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).setFragmentRefreshListener(this);
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		//AD
		ad = new Admob(activity);
		// The ad helper must exist before any click arrives, because the background row and
		// toggleService call displayInterstitial on it.
		adView = (AdView) rootView.findViewById(R.id.ad_view_fragment_setting);
		ad.adsBanner_Setting(adView);

		// The component names the app's admin receiver; it identifies which admin the add-admin
		// prompt activates and which one removeActiveAdmin drops.
		devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		deviceAdmin = new ComponentName(activity, MyDeviceAdminReceiver.class);
		View v = rootView.findViewById(R.id.statusBarBackground);

		// Sizes and colours the placeholder view at the top of the layout to stand in for the
		// system status bar.
		setStatusBarColor(activity, v, getResources().getColor(R.color.background_status_bar));
		// initialization PrefUtils
		mPrefUtils = new PrefUtils(getActivity());
		// Binding view
		imgDrawer = (RelativeLayout) rootView.findViewById(R.id.fr_setting_back);
		enableApp = (RelativeLayout) rootView.findViewById(R.id.rl_enable_app);
		background = (RelativeLayout) rootView.findViewById(R.id.rl_background);
		patternColor = (RelativeLayout) rootView.findViewById(R.id.rl_pattern_color);
		lockMode = (RelativeLayout) rootView.findViewById(R.id.rl_lock_mode);
		patternVisible = (RelativeLayout) rootView.findViewById(R.id.rl_visible_pattern);
		vibration = (RelativeLayout) rootView.findViewById(R.id.rl_vibration);
		showNotification = (RelativeLayout) rootView.findViewById(R.id.rl_show_notification);
		startAppWithCall = (RelativeLayout) rootView.findViewById(R.id.rl_start_with_call);
		numberToCall = (RelativeLayout) rootView.findViewById(R.id.rl_number);
		hideIcon = (RelativeLayout) rootView.findViewById(R.id.rl_hide_icon);
		uninstall = (RelativeLayout) rootView.findViewById(R.id.rl_uninstall);
		swEnableApp = (ImageView) rootView.findViewById(R.id.arrow_enable_app);
		swPatternVisible = (ImageView) rootView.findViewById(R.id.arrow_visible_pattern);
		swShowNotification = (ImageView) rootView.findViewById(R.id.arrow_show_notification);
		swStartAppWithCall = (ImageView) rootView.findViewById(R.id.arrow_start_with_call);
		swVibration = (ImageView) rootView.findViewById(R.id.arrow_vibration);
		swHideIcon = (ImageView) rootView.findViewById(R.id.arrow_hide_icon);
		swUninstall = (ImageView) rootView.findViewById(R.id.arrow_uninstall);
		lockTypeDetail = (TextView) rootView.findViewById(R.id.txt_content_blocking_mode);
		titleStartAppWithCall = (TextView) rootView.findViewById(R.id.txt_start_with_call_title);
		contentStartAppWithCall = (TextView) rootView.findViewById(R.id.txt_start_with_call_content);
		titleNumberToCall = (TextView) rootView.findViewById(R.id.txt_number_title);
		contentNumberToCall = (TextView) rootView.findViewById(R.id.txt_number_content);
		titleHideIcon = (TextView) rootView.findViewById(R.id.txt_hide_icon_title);
		contentHideIcon = (TextView) rootView.findViewById(R.id.txt_hide_icon_content);
		dividerPatternVisible = rootView.findViewById(R.id.divider_visible_pattern);

		enableApp.setOnClickListener(this);
		lockMode.setOnClickListener(this);
		patternVisible.setOnClickListener(this);
		vibration.setOnClickListener(this);
		showNotification.setOnClickListener(this);
		startAppWithCall.setOnClickListener(this);
		numberToCall.setOnClickListener(this);
		hideIcon.setOnClickListener(this);
		background.setOnClickListener(this);
		patternColor.setOnClickListener(this);
		uninstall.setOnClickListener(this);
		imgDrawer.setOnClickListener(this);

		/**
		 * For enable app
		 */
		if (AppLockService.isRunning(activity.getApplicationContext())) {
			// This switch reflects whether AppLockService is actually running, not a stored
			// preference.
			swEnableApp.setImageResource(R.drawable.btn_setup_on);
		} else {
			swEnableApp.setImageResource(R.drawable.btn_setup_off);
		}

		/**
		 * For Pattern Visible
		 */
		boolean checkVisiblePattern = mPrefUtils.getBoolean(R.string.pref_key_pattern_stealth, R.bool.pref_def_pattern_stealth);

		// The stealth preference is inverted on screen: stealth false means the pattern is
		// visible, so the switch shows on; stealth true shows off.
		if (!checkVisiblePattern) {
			swPatternVisible.setImageResource(R.drawable.btn_setup_on);
		} else {
			swPatternVisible.setImageResource(R.drawable.btn_setup_off);
		}

		/**
		 * For Show Notification
		 */
		boolean checkShowNotification = mPrefUtils.getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification);

		if (!checkShowNotification) {
			swShowNotification.setImageResource(R.drawable.btn_setup_off);
		} else {
			swShowNotification.setImageResource(R.drawable.btn_setup_on);
		}

		/**
		 * For vibrate
		 */
		boolean checkVibration = mPrefUtils.getBoolean(R.string.pref_key_vibrate, R.bool.pref_def_vibrate);

		if (!checkVibration) {
			swVibration.setImageResource(R.drawable.btn_setup_off);
		} else {
			swVibration.setImageResource(R.drawable.btn_setup_on);
		}

		/**
		 * For start app with call
		 */
		boolean checkStartWithCall = mPrefUtils.getBoolean(R.string.pref_key_dial_launch, R.bool.pref_def_dial_launch);

		// With dial launch off, the number and hide-icon rows are disabled, so their click
		// listeners do not fire, and their texts turn grey. This has to match the
		// rl_start_with_call case in onClick.
		if (!checkStartWithCall) {

			swStartAppWithCall.setImageResource(R.drawable.btn_setup_off);
			numberToCall.setEnabled(false);
			hideIcon.setEnabled(false);
			titleNumberToCall.setTextColor(getResources().getColor(R.color.color_disable));
			contentNumberToCall.setTextColor(getResources().getColor(R.color.color_disable));
			titleHideIcon.setTextColor(getResources().getColor(R.color.color_disable));
			contentHideIcon.setTextColor(getResources().getColor(R.color.color_disable));
		} else {
			swStartAppWithCall.setImageResource(R.drawable.btn_setup_on);
			numberToCall.setEnabled(true);
			hideIcon.setEnabled(true);
			titleNumberToCall.setTextColor(getResources().getColor(R.color.black));
			contentNumberToCall.setTextColor(getResources().getColor(R.color.color_network_text_secure));
			titleHideIcon.setTextColor(getResources().getColor(R.color.black));
			contentHideIcon.setTextColor(getResources().getColor(R.color.color_network_text_secure));
		}

		/**
		 * For hide icon
		 */
		boolean checkHideIcon = mPrefUtils.getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon);

		// A hidden icon disables the dial launch row, so dial launch cannot be switched off while
		// the app has no launcher icon. This runs after the dial launch block, so both rules apply
		// together on first paint.
		if (!checkHideIcon) {
			swHideIcon.setImageResource(R.drawable.btn_setup_off);
			startAppWithCall.setEnabled(true);
			titleStartAppWithCall.setTextColor(getResources().getColor(R.color.black));
			contentStartAppWithCall.setTextColor(getResources().getColor(R.color.color_network_text_secure));
		} else {
			swHideIcon.setImageResource(R.drawable.btn_setup_on);
			startAppWithCall.setEnabled(false);
			titleStartAppWithCall.setTextColor(getResources().getColor(R.color.color_disable));
			contentStartAppWithCall.setTextColor(getResources().getColor(R.color.color_disable));
		}

		// The uninstall switch comes from the stored flag, which onActivityResult keeps;
		// DevicePolicyManager is not asked here.
		boolean checkDeviceAdmin = mPrefUtils.getBoolean(R.string.pref_key_device_admin, R.bool.pref_def_device_admin);

		if (!checkDeviceAdmin) {
			swUninstall.setImageResource(R.drawable.btn_setup_off);
		} else {
			swUninstall.setImageResource(R.drawable.btn_setup_on);
		}

		return rootView;
	}

	// On KitKat and later the window gets a translucent status bar, so content draws beneath it
	// and the placeholder view is grown to the status bar height and filled with the colour. On
	// older versions the placeholder is collapsed to zero height.
	public void setStatusBarColor(Activity mActivity, View statusBar, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window w = mActivity.getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			//actionBar
			getActionBarHeight(mActivity);
			//statusBar
			int statusBarHeight = getStatusBarHeight();
			// Changing the layout params height works here because the view has not been laid out
			// yet; this runs during onCreateView.
			statusBar.getLayoutParams().height = statusBarHeight;
			statusBar.setBackgroundColor(color);
		} else {
			statusBar.getLayoutParams().height = 0;
		}
	}

	// Resolves the theme's actionBarSize attribute and converts its complex dimension to pixels
	// for the current display; gives 0 when the theme does not define the attribute.
	public int getActionBarHeight(Activity mActivity) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return actionBarHeight;
	}

	// Looks up the platform dimension by name; if the identifier is not found, resourceId is 0 and
	// the result stays 0, which leaves the placeholder collapsed.
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// Dispatches on the clicked view's id; ids with no case fall to default and do nothing.
	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fr_setting_back:
			((MainActivity) getActivity()).openDrawer();
			break;
		case R.id.rl_enable_app:
			toggleService();
			break;

		case R.id.rl_background:
			showDialogBackground();
			// The interstitial is requested after the background dialog is shown.
			ad.displayInterstitial();
			break;

		case R.id.rl_lock_mode:
			showDialogLockMode();
			break;
		case R.id.rl_visible_pattern:
			boolean checkVisiblePattern = mPrefUtils.getBoolean(R.string.pref_key_pattern_stealth, R.bool.pref_def_pattern_stealth);

			// Flips the stored stealth flag and uses the same inverted image mapping as
			// onCreateView: writing false shows on, writing true shows off.
			if (checkVisiblePattern) {
				mPrefUtils.put(R.string.pref_key_pattern_stealth, false).commit();
				swPatternVisible.setImageResource(R.drawable.btn_setup_on);
			} else {
				mPrefUtils.put(R.string.pref_key_pattern_stealth, true).commit();

				swPatternVisible.setImageResource(R.drawable.btn_setup_off);
			}
			break;
		case R.id.rl_vibration:
			boolean checkVibration = mPrefUtils.getBoolean(R.string.pref_key_vibrate, R.bool.pref_def_vibrate);

			if (checkVibration) {
				mPrefUtils.put(R.string.pref_key_vibrate, false).commit();

				swVibration.setImageResource(R.drawable.btn_setup_off);
			} else {
				mPrefUtils.put(R.string.pref_key_vibrate, true).commit();

				swVibration.setImageResource(R.drawable.btn_setup_on);
			}
			break;

		case R.id.rl_show_notification:
			boolean checkShowNotification = mPrefUtils.getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification);

			if (checkShowNotification) {
				mPrefUtils.put(R.string.pref_key_show_notification, false).commit();

				swShowNotification.setImageResource(R.drawable.btn_setup_off);
			} else {
				mPrefUtils.put(R.string.pref_key_show_notification, true).commit();
				swShowNotification.setImageResource(R.drawable.btn_setup_on);
			}
			// The service is restarted after the synchronous commit, so the stored value is
			// already updated when it starts again.
			AppLockService.restart(activity.getApplicationContext());
			break;

		case R.id.rl_start_with_call:
			boolean checkStartWithCall = mPrefUtils.getBoolean(R.string.pref_key_dial_launch, R.bool.pref_def_dial_launch);

			// Mirrors the dial launch block in onCreateView: turning it off greys out and disables
			// the number and hide-icon rows, and turning it on restores them.
			if (checkStartWithCall) {
				mPrefUtils.put(R.string.pref_key_dial_launch, false).commit();
				swStartAppWithCall.setImageResource(R.drawable.btn_setup_off);
				numberToCall.setEnabled(false);
				hideIcon.setEnabled(false);
				titleNumberToCall.setTextColor(getResources().getColor(R.color.color_disable));
				contentNumberToCall.setTextColor(getResources().getColor(R.color.color_disable));
				titleHideIcon.setTextColor(getResources().getColor(R.color.color_disable));
				contentHideIcon.setTextColor(getResources().getColor(R.color.color_disable));
			} else {
				mPrefUtils.put(R.string.pref_key_dial_launch, true).commit();
				swStartAppWithCall.setImageResource(R.drawable.btn_setup_on);
				numberToCall.setEnabled(true);
				hideIcon.setEnabled(true);
				titleNumberToCall.setTextColor(getResources().getColor(R.color.black));
				contentNumberToCall.setTextColor(getResources().getColor(R.color.color_network_text_secure));
				titleHideIcon.setTextColor(getResources().getColor(R.color.black));
				contentHideIcon.setTextColor(getResources().getColor(R.color.color_network_text_secure));
			}
			break;

		case R.id.rl_number:
			showDialogAddNumber();
			break;

		case R.id.rl_hide_icon:
			boolean checkHideIcon = mPrefUtils.getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon);

			// Showing the icon again enables the dial launch row and also re-enables the number
			// row with its normal colours. This click is only possible while dial launch is on, so
			// that matches the dial launch state.
			if (checkHideIcon) {
				mPrefUtils.put(R.string.pref_key_hide_launcher_icon, false).commit();
				swHideIcon.setImageResource(R.drawable.btn_setup_off);
				numberToCall.setEnabled(true);
				PrefUtils.setHideApplication(getActivity(), false);
				startAppWithCall.setEnabled(true);
				titleStartAppWithCall.setTextColor(getResources().getColor(R.color.black));
				contentStartAppWithCall.setTextColor(getResources().getColor(R.color.color_network_text_secure));
				titleNumberToCall.setTextColor(getResources().getColor(R.color.black));
				contentNumberToCall.setTextColor(getResources().getColor(R.color.color_network_text_secure));
			} else {
				mPrefUtils.put(R.string.pref_key_hide_launcher_icon, true).commit();
				swHideIcon.setImageResource(R.drawable.btn_setup_on);
				startAppWithCall.setEnabled(false);
				// PrefUtils.setHideApplication is called after the flag is committed, and its
				// argument always matches the value just written.
				PrefUtils.setHideApplication(getActivity(), true);
				titleStartAppWithCall.setTextColor(getResources().getColor(R.color.color_disable));
				contentStartAppWithCall.setTextColor(getResources().getColor(R.color.color_disable));
			}
			break;

		case R.id.rl_uninstall:
			/** Activate device administration */
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Please activate the device administrator for App Lock to prevent it from being uninstalled. Deactivate this first if you waunt to force stop or uninstall App Lock");
			// The add-admin prompt is launched on every tap, whatever the current state;
			// onActivityResult then reads the stored flag to decide whether to record activation
			// or remove the admin.
			startActivityForResult(intent, ACTIVATION_REQUEST);
			break;
		default:
			break;
		}
	}

	// Starts or stops the lock service based on its live running state. It updates the switch
	// image and MainActivity's status indicator to match, and shows an interstitial only on the
	// stop path.
	private void toggleService() {
		if (AppLockService.isRunning(mContext)) {
			Log.d(TAG, "toggleService() Service is running, now stopping");
			ad.displayInterstitial();
			AppLockService.stop(mContext);
			swEnableApp.setImageResource(R.drawable.btn_setup_off);
			((MainActivity) getActivity()).setStatus(false);
		} else {
			// When the service is not running, toggle is the call used to start it, and the switch
			// is set to on straight away.
			AppLockService.toggle(mContext);
			swEnableApp.setImageResource(R.drawable.btn_setup_on);
			((MainActivity) getActivity()).setStatus(true);
		}
	}

	// Builds a fresh untitled dialog on each call. The chosen lock type code goes to
	// LockService.showCreate, and the lock type text on this screen is updated later by onResume
	// or onRefreshFragmentSetting.
	public void showDialogLockMode() {
		dialogLockType = new Dialog(activity);
		dialogLockType.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLockType.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogLockType.setContentView(R.layout.dialog_lock_mode);
		TextView password = (TextView) dialogLockType.findViewById(R.id.btn_password);
		TextView pattern = (TextView) dialogLockType.findViewById(R.id.btn_pattern);
		password.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 1 = password lock
				LockService.showCreate(activity.getApplicationContext(), 1);
				dialogLockType.dismiss();
			}
		});
		pattern.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 2 = pattern lock
				LockService.showCreate(activity.getApplicationContext(), 2);
				dialogLockType.dismiss();
			}
		});
		dialogLockType.show();
	}

	// Refreshes the lock type line on every return to the screen. A current type of 1 shows the
	// password text and hides the pattern visibility row with its divider; any other value shows
	// the pattern text and the row.
	@Override
	public void onResume() {
		if (mPrefUtils.getCurrentLockTypeInt() == 1) {
			lockTypeDetail.setText("Secured with password lock");
			patternVisible.setVisibility(View.GONE);
			dividerPatternVisible.setVisibility(View.GONE);
		} else {
			lockTypeDetail.setText("Secured with pattern lock");
			patternVisible.setVisibility(View.VISIBLE);
			dividerPatternVisible.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	// Offers a grid of preset backgrounds plus a gallery option. The dialog cannot be closed by an
	// outside touch, so it ends only through a grid choice, the gallery button, or the back key.
	public void showDialogBackground() {
		dialogBackgroundColor = new Dialog(activity);
		dialogBackgroundColor.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogBackgroundColor.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogBackgroundColor.setCanceledOnTouchOutside(false);
		dialogBackgroundColor.setContentView(R.layout.dialog_background);

		// Grid positions index into this array, so the adapter must list its items in the same
		// order as background_color_name.
		final String[] colorNames = mContext.getResources().getStringArray(R.array.background_color_name);
		GridView gridview = (GridView) dialogBackgroundColor.findViewById(R.id.grid_view_background);
		TextView fromGallery = (TextView) dialogBackgroundColor.findViewById(R.id.dlg_background_from_gallery);
		fromGallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The gallery chooser is started before this dialog is dismissed, and the picked
				// image reaches onActivityResult after that.
				backgroundFromGallery();
				dialogBackgroundColor.dismiss();
			}
		});

		gridview.setAdapter(new BackgroundAdapter(activity.getApplicationContext()));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int position, long id) {
				// Stores the colour name under the same key that a gallery pick fills with an
				// image URI, so the key holds either form. For example, position 0 stores the
				// first name in the array.
				new PrefUtils(mContext).put(R.string.pref_key_background,
						colorNames[position]).commit();
				dialogBackgroundColor.dismiss();
			}
		});

		dialogBackgroundColor.show();
	}

	// Opens a dialog to edit the dial launch number, prefilled with the stored number or the
	// default string resource when none is stored.
	public void showDialogAddNumber() {
		dialogAddNumber = new Dialog(activity);
		dialogAddNumber.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogAddNumber.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogAddNumber.setCanceledOnTouchOutside(false);
		dialogAddNumber.setContentView(R.layout.dialog_add_number);

		final EditText edtNumber = (EditText) dialogAddNumber.findViewById(R.id.edt_manual);
		TextView btOK = (TextView) dialogAddNumber.findViewById(R.id.bt_ok_manual);
		TextView btCancel = (TextView) dialogAddNumber.findViewById(R.id.bt_cancel_manual);
		edtNumber.setText(mPrefUtils.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number));
		edtNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Keeps the soft keyboard open while the field has focus, so the number can be
					// typed without tapping again.
					dialogAddNumber.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		btOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog closes before the input is checked, so rejected input is dropped.
				// Reopening prefills the stored number, not the rejected text.
				dialogAddNumber.dismiss();
				if (!checkCharacter(edtNumber.getText().toString())) {
					Toast.makeText(activity, "Fail, Only add * # and number", Toast.LENGTH_SHORT).show();
				} else {
					mPrefUtils.put(R.string.pref_key_dial_launch_number, edtNumber.getText().toString()).commit();
					Toast.makeText(activity, "Add successfully", Toast.LENGTH_SHORT).show();
				}
			}
		});

		btCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialogAddNumber.dismiss();

			}
		});

		dialogAddNumber.show();
	}

	// True only for a non-empty string made of digits, star and hash: "*123#" passes, while "12
	// 3", "+1" and "" fail because the pattern needs at least one allowed character and nothing
	// else.
	public boolean checkCharacter(String check) {
		return check.matches("[0-9*#]+");
	}

	// Builds an image pick intent and starts a chooser only if at least one activity resolves it
	// with the default category; otherwise it shows a toast and nothing is launched.
	private void backgroundFromGallery() {
		Log.d("", "background");
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		final PackageManager packageManager = getActivity().getPackageManager();
		final List<ResolveInfo> ris = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (ris.size() > 0) {
			startActivityForResult(Intent.createChooser(intent, null), IMG_REQ_CODE);
		} else {
			Toast.makeText(getActivity(), "Error - No gallery app(?)", Toast.LENGTH_SHORT).show();
		}
	}

	// Handles the two request codes this fragment uses; results with any other code pass through
	// super only.
	@Override
	public void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// A cancelled pick leaves the stored background unchanged. The URI is stored with apply,
		// which writes asynchronously.
		if (req == IMG_REQ_CODE && res == Activity.RESULT_OK) {
			// Stores the picked content URI as a string under the background key, replacing any
			// preset colour name held there.
			String image = data.getData().toString();
			mPrefUtils.put(R.string.pref_key_background, image).apply();
			Toast.makeText(getActivity(), R.string.background_changed, Toast.LENGTH_SHORT).show();
		} else if (req == ACTIVATION_REQUEST) {
			if (res == Activity.RESULT_OK) {
				boolean checkDeviceAdmin = mPrefUtils.getBoolean(R.string.pref_key_device_admin, R.bool.pref_def_device_admin);
				Log.e(TAG, String.valueOf(checkDeviceAdmin));
				// On an OK result the stored flag is flipped. If it was already set, the switch
				// turns off, the admin is removed and false is stored; otherwise activation is
				// recorded as true.
				if (checkDeviceAdmin) {
					swUninstall.setImageResource(R.drawable.btn_setup_off);
					devicePolicyManager.removeActiveAdmin(deviceAdmin);
					mPrefUtils.put(R.string.pref_key_device_admin, false).commit();
				} else {
					swUninstall.setImageResource(R.drawable.btn_setup_on);
					// Activated !
					Log.i(TAG, "Administration enabled!");
					mPrefUtils.put(R.string.pref_key_device_admin, true).commit();
				}
			} else {
				// Any non-OK result, such as the user backing out of the prompt, stores false and
				// shows off, even if the flag was set before.
				Log.i(TAG, "Administration enable FAILED!");
				swUninstall.setImageResource(R.drawable.btn_setup_off);
				mPrefUtils.put(R.string.pref_key_device_admin, false).commit();
			}
		}
	}

	// Does nothing here; only onRefreshFragmentSetting changes this screen.
	@Override
	public void onRefreshFragmentApp() {

	}

	// Type 2 shows the pattern text along with the pattern visibility row and divider; any other
	// value shows the password text and hides them.
	@Override
	public void onRefreshFragmentSetting(int type) {
		if (type == 2) {
			lockTypeDetail.setText("Secured with pattern lock");
			patternVisible.setVisibility(View.VISIBLE);
			dividerPatternVisible.setVisibility(View.VISIBLE);

		} else {
			lockTypeDetail.setText("Secured with password lock");
			patternVisible.setVisibility(View.GONE);
			dividerPatternVisible.setVisibility(View.GONE);
		}
	}
}
