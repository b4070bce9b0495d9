package com.welnevel.lockapps.fragment;

import android.app.Fragment;

/** The list of apps to lock (skeleton: completed by the app list issue). */
public class AppsFragment extends Fragment {
}
