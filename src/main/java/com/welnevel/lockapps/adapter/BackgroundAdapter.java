/*
 * Feeds a grid with one coloured cell per entry of the background colour array. The colours are
 * read once in the constructor, and a cell's position is both its item id and its index into that
 * array.
 */
package com.welnevel.lockapps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welnevel.lockapps.R;

/**
 * One cell per lock background colour, in the order of R.array.background_color, which matches
 * R.array.background_color_name index for index.
 */
public class BackgroundAdapter extends BaseAdapter {
	private final Context mContext;
	private final int[] mColors;

	public BackgroundAdapter(Context context) {
		mContext = context;
		// The array is read once, so a change to the resource needs a new adapter.
		mColors = context.getResources().getIntArray(R.array.background_color);
	}

	@Override
	public int getCount() {
		return mColors.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the colour as a boxed Integer (ARGB), not a view or a name.
		return mColors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused and only its colour is changed, so every cell must come from
		// background_grid_single.
		View cell = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.background_grid_single, parent, false);
		cell.findViewById(R.id.grid_image).setBackgroundColor(mColors[position]);
		return cell;
	}
}
