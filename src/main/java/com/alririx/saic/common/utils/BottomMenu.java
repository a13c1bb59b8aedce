/*
 * Bottom menu entry that marks its choice by the selected state and a 10% enlargement, with
 * onSelete and onSuoFang as the two switches.
 */
package com.alririx.saic.common.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One entry of the file manager's bottom menu (layout files_manager). It is a LinearLayout, so
 * its icon and label are child views; being selected passes down to them, so their selectors and
 * colour lists show the choice.
 */
public class BottomMenu extends LinearLayout {
	/** 选中时放大的比例 */
	private static final float SELECTED_SCALE = 1.1f;

	public BottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 选中：shows this entry as the chosen one.
	 */
	public void onSelete() {
		setSelected(true);
		// Scaling pivots on the view's centre by default, so the entry grows evenly on all sides.
		setScaleX(SELECTED_SCALE);
		setScaleY(SELECTED_SCALE);
	}

	/**
	 * 缩放回原样：back to normal once another entry is chosen.
	 */
	public void onSuoFang() {
		setSelected(false);
		setScaleX(1f);
		setScaleY(1f);
	}
}
