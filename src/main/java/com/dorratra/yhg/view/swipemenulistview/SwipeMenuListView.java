/*
 * ListView whose rows open a button menu on a horizontal swipe. setAdapter wraps the caller's
 * adapter in MenuAdapter, which puts each row view into a MenuRow beside a hidden menu that the
 * creator builds once per MenuRow. Touch handling detects a mostly horizontal drag: a leftward one
 * opens the menu of the row under the down point, and anything else closes all menus. Only one row
 * is open at a time, tracked by mOpenPosition, and getView reapplies it so recycled rows agree.
 */
package com.dorratra.yhg.view.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.database.DataSetObserver;

/**
 * 侧滑菜单列表：行向左滑动时在行右边显示菜单按钮，向右滑动收起；点击按钮回调 OnMenuItemClickListener。
 */
public class SwipeMenuListView extends ListView {

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	/**
	 * Compared with each MenuRow's bound position, not its child index.
	 */
	private int mOpenPosition = -1;// 显示菜单的行，-1 表示没有

	private int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mSwiping;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenPosition = -1;
		// Null is passed through unwrapped.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	// 显示 position 行的菜单（-1 全部收起）
	private void openMenu(int position) {
		mOpenPosition = position;
		// Only the rows on screen are updated; the rest pick up the state when getView binds them.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof MenuRow) {
				MenuRow row = (MenuRow) child;
				row.showMenu(row.position == mOpenPosition);
			}
		}
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		// The drag must pass the touch slop and be more than twice as wide as tall: with slop 16,
		// dx 40 and dy 15 is a swipe, but dx 40 and dy 25 is not.
		return dx > mTouchSlop && dx > 2 * Math.abs(ev.getY() - mDownY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			// Returning true takes the rest of the gesture from the child, so it arrives at
			// onTouchEvent below.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (!mSwiping && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && isSwipe(ev)) {
			mSwiping = true;
			// Uses the down point, not the current one. When no row is there, pointToPosition
			// gives -1, getChildAt returns null and the swipe closes all menus.
			View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
			// 向左滑打开该行菜单，向右滑收起
			if (ev.getX() < mDownX && child instanceof MenuRow) {
				openMenu(((MenuRow) child).position);
			} else {
				openMenu(-1);
			}
			// 不再当作点击或滚动
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (mSwiping) {
			// Every event of the swipe is consumed; the latch clears on up or cancel.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mSwiping = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 一行：原来的行视图 + 右边的菜单按钮
	 */
	private class MenuRow extends LinearLayout {
		int position;
		View content;
		SwipeMenu menu;
		LinearLayout menuLayout;

		MenuRow(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			menuLayout = new LinearLayout(context);
			menuLayout.setOrientation(LinearLayout.HORIZONTAL);
			menuLayout.setVisibility(View.GONE);
			addView(menuLayout, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		void setContent(View view) {
			// A recycled content view handed back by the inner adapter is kept in place rather
			// than re-added.
			if (view == content) return;
			if (content != null) removeView(content);
			content = view;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int height = lp == null ? LayoutParams.WRAP_CONTENT : lp.height;
			// Width 0 with weight 1 lets the content fill what the menu leaves, index 0 keeps it
			// left of the menu, and its own height is kept.
			addView(view, 0, new LinearLayout.LayoutParams(0, height, 1));
		}

		void setMenu(SwipeMenu swipeMenu) {
			menu = swipeMenu;
			menuLayout.removeAllViews();
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView button = new TextView(getContext());
				button.setText(item.getTitle());
				if (item.getTitleSize() > 0) button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				button.setTextColor(item.getTitleColor());
				button.setBackground(item.getBackground());
				button.setGravity(Gravity.CENTER);
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu closes before the callback, and position is read at click time,
						// so it is the row's current binding, not the one at creation.
						openMenu(-1);
						if (mOnMenuItemClickListener != null) {
							mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				menuLayout.addView(button, new LinearLayout.LayoutParams(
						item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			}
		}

		void showMenu(boolean show) {
			menuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 把调用方的 adapter 的每一行包进 MenuRow
	 */
	private class MenuAdapter extends BaseAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
			// The row's old content is passed as the inner convertView, so the caller's adapter
			// can reuse it.
			row.setContent(mAdapter.getView(position, row.content, parent));
			row.position = position;
			// The menu is created only for a new MenuRow, so recycled rows keep their first menu
			// whatever position they show.
			if (row.menu == null && mMenuCreator != null) {
				SwipeMenu menu = new SwipeMenu();
				mMenuCreator.create(menu);
				row.setMenu(menu);
			}
			row.showMenu(position == mOpenPosition);
			return row;
		}
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}
}
