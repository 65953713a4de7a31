/*
 * Stand-in for the kankan android-wheel widget: a small working replacement written from this
 * app's calls, not the library's code.
 */
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical column showing the current item in the middle with two neighbours above and below,
 * each built by the adapter's getItem. Tapping a shown item tells the click listeners its index;
 * dragging up or down moves the current item by one per item height.
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 5;

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem = 0;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private Drawable centerDrawable;
	private int[] shadowColors;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		buildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index (kept within the adapter's items); the change listeners hear of a change. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return;
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		buildItems();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
			listener.onChanged(this, old, currentItem);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	/** The foreground marks the current item with a bar above and below it. */
	public void setWheelForeground(int resource) {
		centerDrawable = getContext().getDrawable(resource);
		invalidate();
	}

	/** Shadow gradient over the items above and below the current one, from the edge inwards. */
	public void setShadowColor(int start, int middle, int end) {
		shadowColors = new int[] { start, middle, end };
		invalidate();
	}

	private void buildItems() {
		View[] cached = new View[getChildCount()];
		for (int i = 0; i < cached.length; i++)
			cached[i] = getChildAt(i);
		removeAllViews();
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return;
		for (int row = 0; row < VISIBLE_ITEMS; row++) {
			final int index = currentItem - VISIBLE_ITEMS / 2 + row;
			boolean shown = index >= 0 && index < viewAdapter.getItemsCount();
			// rows past either end keep their height but show nothing
			View item = viewAdapter.getItem(shown ? index : 0, row < cached.length ? cached[row] : null, this);
			item.setVisibility(shown ? VISIBLE : INVISIBLE);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners))
						listener.onItemClicked(WheelView.this, index);
				}
			});
			addView(item);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastY = event.getY();
		return event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getY() - lastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastY = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
			int itemHeight = getChildAt(0).getHeight();
			int steps = (int) ((lastY - event.getY()) / itemHeight);
			if (steps != 0) {
				lastY -= steps * itemHeight;
				setCurrentItem(currentItem + steps);
			}
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() < VISIBLE_ITEMS)
			return;
		View center = getChildAt(VISIBLE_ITEMS / 2);
		if (shadowColors != null) {
			GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
			top.setBounds(0, 0, getWidth(), center.getTop());
			top.draw(canvas);
			GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
			bottom.setBounds(0, center.getBottom(), getWidth(), getHeight());
			bottom.draw(canvas);
		}
		if (centerDrawable != null) {
			int bar = (int) Math.max(1, getResources().getDisplayMetrics().density);
			centerDrawable.setBounds(0, center.getTop(), getWidth(), center.getTop() + bar);
			centerDrawable.draw(canvas);
			centerDrawable.setBounds(0, center.getBottom() - bar, getWidth(), center.getBottom());
			centerDrawable.draw(canvas);
		}
	}
}
