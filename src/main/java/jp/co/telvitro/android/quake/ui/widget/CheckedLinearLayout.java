/*
 * Linear layout that keeps a checked flag and exposes it through Checkable. setChecked and toggle
 * store the flag and call refreshDrawableState, so the framework rebuilds the drawable state
 * through onCreateDrawableState, which merges state_checked in while the flag is set.
 */
package jp.co.telvitro.android.quake.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/** チェックボックスの機能をもった Linear Layout */
public class CheckedLinearLayout extends LinearLayout implements
		Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean checked;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CheckedLinearLayout(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CheckedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// 複数の付加ステートを扱うために、最終引数に多きめの値を指定.
		final int[] drawableState = super
				.onCreateDrawableState(extraSpace + 1);
		// The extra slot reserved above leaves room for the single state_checked entry merged
		// here.
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is refreshed only when the value actually changes.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		this.checked = !this.checked;
		refreshDrawableState();
	}
}
