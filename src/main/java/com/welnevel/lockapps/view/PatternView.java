/*
 * Records a touch stroke over a 3x3 grid as a string of cell digits. Each touch event checks every
 * cell's hit box, ACTION_DOWN starts a new string, and ACTION_UP hands the string to the listener.
 * Drawing reads the same string to colour the chosen dots and join them in order unless stealth is
 * on. clear empties the string and redraws.
 */
package com.welnevel.lockapps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 3x3 grid of dots. A stroke collects the dots it passes over, each once, as the digits 0-8
 * (row by row) and reports them in order when the finger lifts.
 */
public class PatternView extends View {
	public interface OnPatternListener {
		void onPatternCellAdded();

		void onPatternDetected(String pattern);
	}

	/**
	 * The chosen cells in the order they were touched. Each digit appears at most once.
	 */
	private final StringBuilder mCells = new StringBuilder();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener mListener;
	/** Stealth draws neither the chosen dots nor the path. */
	private boolean mStealth;

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The line width is 8 dp turned into pixels.
		mPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void setStealth(boolean stealth) {
		mStealth = stealth;
	}

	public void clear() {
		mCells.setLength(0);
		invalidate();
	}

	private float centerX(int cell) {
		// Columns and rows are centred at 1/6, 3/6 and 5/6 of the view. For example, cell 5 is
		// column 2 and row 1, so its centre is at 5/6 of the width and half the height.
		return getWidth() * (cell % 3 * 2 + 1) / 6f;
	}

	private float centerY(int cell) {
		return getHeight() * (cell / 3 * 2 + 1) / 6f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch throws away the last stroke.
			mCells.setLength(0);
		}
		// The hit box reaches min(width, height) / 9 on each side of a centre. For example, a 900
		// px view gives 100 px.
		float hit = Math.min(getWidth(), getHeight()) / 9f;
		for (int cell = 0; cell < 9; cell++) {
			// A cell already in the string is skipped, so passing over it again adds nothing.
			if (Math.abs(event.getX() - centerX(cell)) < hit && Math.abs(event.getY() - centerY(cell)) < hit
					&& mCells.indexOf(String.valueOf(cell)) < 0) {
				mCells.append(cell);
				// A listener must be set before the first touch, because it is called with no null
				// check.
				mListener.onPatternCellAdded();
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The stroke is reported on every lift, even when it is empty or short. The receiver
			// decides whether it is valid.
			mListener.onPatternDetected(mCells.toString());
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 18f;
		for (int cell = 0; cell < 9; cell++) {
			// In stealth every dot is drawn white and no lines are drawn, so the stroke cannot be
			// seen.
			boolean chosen = !mStealth && mCells.indexOf(String.valueOf(cell)) >= 0;
			mPaint.setColor(chosen ? 0xFF43A047 : 0xFFFFFFFF);
			canvas.drawCircle(centerX(cell), centerY(cell), radius, mPaint);
		}
		if (mStealth) {
			return;
		}
		mPaint.setColor(0xFF43A047);
		// Each pair of cells next to each other in the string is joined, in the order they were
		// touched.
		for (int i = 1; i < mCells.length(); i++) {
			int from = mCells.charAt(i - 1) - '0';
			int to = mCells.charAt(i) - '0';
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mPaint);
		}
	}
}
