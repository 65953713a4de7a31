/*
 * Supplies twelve month labels to a wheel picker. With StartMonth 0, the wheel index equals the
 * 0-based Calendar.MONTH value, which TimeActivity passes to and reads from the wheel directly.
 */
package com.dorratra.yhg.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorratra.yhg.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class MonthAdapter extends AbstractWheelTextAdapter{
	private static final int MonthCount=12;//多少个月份
	public static final int StartMonth=0;//开始的月份
	protected MonthAdapter(Context context) {
		super(context, R.layout.wheel_layout,0);
		setItemTextResource(R.id.wheel_layout_show);
	}
	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view=super.getItem(index, cachedView, parent);
		return view;
	}
	@Override
	public int getItemsCount() {
		return MonthCount;
	}
	@Override
	protected CharSequence getItemText(int index) {
		// Adds 1 for display: index 0 shows "1月" and index 11 shows "12月".
		return new StringBuilder().append(index+StartMonth+1).append("月").toString();
	}
}
