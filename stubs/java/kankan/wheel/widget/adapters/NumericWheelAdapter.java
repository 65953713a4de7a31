/*
 * Stand-in for the kankan android-wheel widget: a small working replacement written from this
 * app's calls, not the library's code.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/** Wheel adapter showing the numbers minValue..maxValue, both included. */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context, 0, 0);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return String.valueOf(minValue + index);
	}
}
