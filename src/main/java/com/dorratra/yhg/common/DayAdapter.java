/*
 * Supplies the day labels for a wheel picker, one item per day from 1 up to the month length given
 * at construction; TimeActivity builds a new one whenever the month length changes.
 */
package com.dorratra.yhg.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorratra.yhg.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class DayAdapter extends AbstractWheelTextAdapter{
	public static final int StartDay=1;//开始的日子
	private int dayCount=31;//多少天
	protected DayAdapter(Context context,int maxDayCount) {
		super(context, R.layout.wheel_layout, 0);
		this.dayCount=maxDayCount;
		setItemTextResource(R.id.wheel_layout_show);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view=super.getItem(index, cachedView, parent);
		return view;
	}
	@Override
	public int getItemsCount() {
		return dayCount;
	}
	@Override
	protected CharSequence getItemText(int index) {
		// Shows the day number with the 日 suffix: with StartDay 1, index 0 shows "1日" and index 27
		// shows "28日".
		return new StringBuilder().append(index+StartDay).append("日").toString();
	}
}
