/*
 * Stand-in for the kankan android-wheel widget: a small working replacement written from this
 * app's calls, not the library's code.
 */
package kankan.wheel.widget;

/** Told when a wheel's current item changes. */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
