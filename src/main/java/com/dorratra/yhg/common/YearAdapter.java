/*
 * Supplies a wheel picker with 100 year labels, each drawn in the shared wheel_layout item, whose
 * wheel_layout_show view receives the text.
 */
package com.dorratra.yhg.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorratra.yhg.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class YearAdapter extends AbstractWheelTextAdapter {

	public static final int StartYear = 2000;
	public static final int YearCount = 100;

	protected YearAdapter(Context context) {
		super(context, R.layout.wheel_layout, 0);
		setItemTextResource(R.id.wheel_layout_show);
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Adds StartYear to the index and appends the 年 suffix, so index 0 gives 2000年 and index
		// 99 gives 2099年.
		return new StringBuilder(String.valueOf(index + StartYear)).append("年").toString();
	}

	@Override
	public int getItemsCount() {
		return YearCount;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		return super.getItem(index, cachedView, parent);
	}

}
