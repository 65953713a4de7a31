/*
 * Numeric wheel of bare year numbers from StartYear to StartYear + YearCount, that is 2000 up to
 * 2100.
 */
package com.dorratra.yhg.common;

import android.content.Context;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class YearAdapter3 extends NumericWheelAdapter {

	public static final int StartYear = 2000;
	public static final int YearCount = 100;

	public YearAdapter3(Context context) {
		super(context, StartYear, StartYear + YearCount);
	}
}
