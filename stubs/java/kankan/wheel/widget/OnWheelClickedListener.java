/*
 * Stand-in for the kankan android-wheel widget: a small working replacement written from this
 * app's calls, not the library's code.
 */
package kankan.wheel.widget;

/** Told when an item shown on a wheel is tapped. */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
