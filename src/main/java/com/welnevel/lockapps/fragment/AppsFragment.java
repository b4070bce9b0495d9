/*
 * Lists every launchable package once, sorted by label, with an icon showing whether it is locked.
 * A tap flips that package in PrefUtils and redraws the rows. Typing in the search field rebuilds
 * the adapter's rows from the full list mApps, while mApps itself never changes after
 * onCreateView. The title and search bars swap visibility through onClick, and MainActivity is
 * told when searching starts and stops.
 */
package com.welnevel.lockapps.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.welnevel.lockapps.R;
import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.activity.MainActivity.FragmentRefreshListener;
import com.welnevel.lockapps.ad.Admob;
import com.welnevel.lockapps.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launchable apps, one row per package sorted by label; a tap locks or unlocks the package in
 * PrefUtils, where AppLockService reads it. The search bar filters the rows by label.
 */
public class AppsFragment extends Fragment implements OnClickListener, FragmentRefreshListener {
	private Activity activity;
	private PackageManager pm;
	private PrefUtils mPrefUtils;
	private final List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
	private ArrayAdapter<ResolveInfo> mAdapter;
	private View actionBar;
	private View actionBarSearch;
	private EditText edtSearch;

	@Override
	public void onAttach(Activity activity) {
		// The activity is kept for the context, the package manager and the casts to MainActivity
		// used later.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) activity).setFragmentRefreshListener(this);
		View rootView = inflater.inflate(R.layout.fragment_applist, container, false);
		// The banner loads as soon as the view is made.
		new Admob(activity).adsBanner_App((AdView) rootView.findViewById(R.id.ad_view_fragment_app));
		pm = activity.getPackageManager();
		mPrefUtils = new PrefUtils(activity);

		actionBar = rootView.findViewById(R.id.actionbar_fr_app);
		actionBarSearch = rootView.findViewById(R.id.actionbar_fr_app_search);
		edtSearch = (EditText) rootView.findViewById(R.id.fr_app_name_search);
		// Back opens the drawer, search swaps in the search bar, back-from-search ends the search,
		// and clear empties the field.
		rootView.findViewById(R.id.fr_app_back).setOnClickListener(this);
		rootView.findViewById(R.id.fr_app_search).setOnClickListener(this);
		rootView.findViewById(R.id.fr_app_back_search).setOnClickListener(this);
		rootView.findViewById(R.id.fr_app_clear_search).setOnClickListener(this);

		// One row per package: locking works by package, whatever its launcher entries.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The app's own package is put in first, so it never shows up in its own list.
		Set<String> seen = new HashSet<String>();
		seen.add(activity.getPackageName());
		for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
			// Set.add returns false for a package already seen, so only the first launcher
			// activity of each package is kept.
			if (seen.add(ri.activityInfo.packageName)) {
				mApps.add(ri);
			}
		}
		// Sorts by the label the launcher shows, which is also the text the search matches.
		Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));

		// The adapter gets its own copy, so the clear and addAll of the search filter never touch
		// mApps. The layout id 0 is never used because getView inflates the row itself.
		mAdapter = new ArrayAdapter<ResolveInfo>(activity, 0, new ArrayList<ResolveInfo>(mApps)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: LayoutInflater.from(activity).inflate(R.layout.applist_item_app, parent, false);
				// The lock icon is read from PrefUtils every time a row is bound, so
				// notifyDataSetChanged is enough to show a new state.
				ResolveInfo ri = getItem(position);
				((ImageView) row.findViewById(R.id.listIcon)).setImageDrawable(ri.loadIcon(pm));
				((TextView) row.findViewById(R.id.listName)).setText(ri.loadLabel(pm));
				((ImageView) row.findViewById(R.id.applist_item_image)).setImageResource(
						mPrefUtils.isLocked(ri.activityInfo.packageName) ? R.drawable.ic_action_secure
								: R.drawable.ic_action_not_secure);
				return row;
			}
		};
		ListView listView = (ListView) rootView.findViewById(R.id.lv_app);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ResolveInfo ri = mAdapter.getItem(position);
				// The new state is the opposite of the stored one. For example, a package that is
				// not locked gets locked, and the toast says it was locked.
				boolean lock = !mPrefUtils.isLocked(ri.activityInfo.packageName);
				mPrefUtils.setLocked(ri.activityInfo.packageName, lock);
				Toast.makeText(activity, getString(lock ? R.string.apps_toast_locked_single
						: R.string.apps_toast_unlocked_single, ri.loadLabel(pm)), Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
			}
		});

		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The match ignores case and looks anywhere in the label. An empty query matches
				// every label, so clearing the field brings back the whole list.
				String query = s.toString().toLowerCase();
				List<ResolveInfo> shown = new ArrayList<ResolveInfo>();
				for (ResolveInfo ri : mApps) {
					if (ri.loadLabel(pm).toString().toLowerCase().contains(query)) {
						shown.add(ri);
					}
				}
				// Stops clear and addAll from each firing a refresh, so the list redraws once, at
				// the final notifyDataSetChanged.
				mAdapter.setNotifyOnChange(false);
				mAdapter.clear();
				mAdapter.addAll(shown);
				mAdapter.notifyDataSetChanged();
			}
		});
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fr_app_back:
			((MainActivity) activity).openDrawer();
			break;
		case R.id.fr_app_search:
			((MainActivity) activity).setSearch(true);
			actionBar.setVisibility(View.GONE);
			actionBarSearch.setVisibility(View.VISIBLE);
			edtSearch.requestFocus();
			break;
		// Ending the search tells MainActivity first, then resets the bars and the filter through
		// onRefreshFragmentApp.
		case R.id.fr_app_back_search:
			((MainActivity) activity).setSearch(false);
			onRefreshFragmentApp();
			break;
		case R.id.fr_app_clear_search:
			// Emptying the field runs afterTextChanged, which shows all rows again.
			edtSearch.setText("");
			break;
		default:
			break;
		}
	}

	/** Ends the search: the title bar comes back and the whole list is shown again. */
	@Override
	public void onRefreshFragmentApp() {
		actionBarSearch.setVisibility(View.GONE);
		actionBar.setVisibility(View.VISIBLE);
		// This goes through the same TextWatcher as typing does, so the full list comes back.
		edtSearch.setText("");
	}

	/**
	 * The settings screen's refresh does nothing in this fragment.
	 */
	@Override
	public void onRefreshFragmentSetting(int position) {
	}
}
