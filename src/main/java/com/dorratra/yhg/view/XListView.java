/*
 * ListView with a refresh header row and a load-more footer row. A tap on either's content, or a
 * touch that ends more than 60dp below its start while the first row is visible (or above it while
 * the last row is), starts refresh or load-more. A flag then blocks repeats until the caller calls
 * stopRefresh or stopLoadMore. The footer starts hidden and disabled.
 */
package com.dorratra.yhg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratra.yhg.R;

/**
 * 带刷新头和加载更多尾的列表。头部固定占第 0 行（调用方用 position - 1），
 * 点击头部或在顶部下拉刷新；点击尾部或在底部上拉加载更多。
 */
public class XListView extends ListView {

	private IXListViewListener mListener;

	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mFooterContent;
	private TextView mFooterHint;

	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;

	private float mDownY;
	private int mPullDistance;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// At density 3 this is 180 px.
		mPullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);

		View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefresh();
			}
		});
		// Added before any adapter; with isSelectable false the row cannot be selected or clicked
		// as an item.
		addHeaderView(header, null, false);

		View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Only the content is hidden; the header row still occupies position 0.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHint.setText("下拉或点击刷新");
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText("加载更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最后更新：" + time);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	private void startRefresh() {
		if (!mEnablePullRefresh || mPullRefreshing) return;
		// The flag is set before the callback, so a listener that finishes synchronously and calls
		// stopRefresh still resets it.
		mPullRefreshing = true;
		mHeaderHint.setText("正在刷新...");
		if (mListener != null) mListener.onRefresh();
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) return;
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		if (mListener != null) mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - mDownY;
			// Example at density 3: down at y 100 and up at y 300 gives dy 200, above 180, so
			// refresh starts if row 0 is visible. getCount includes header and footer, so the
			// bottom case needs the footer row in view.
			if (dy > mPullDistance && getFirstVisiblePosition() == 0) {
				// 顶部下拉
				startRefresh();
			} else if (-dy > mPullDistance && getLastVisiblePosition() == getCount() - 1) {
				// 底部上拉
				startLoadMore();
			}
			break;
		}
		// The event is always passed on, so normal scrolling and clicks still happen.
		return super.onTouchEvent(ev);
	}

	/**
	 * 刷新和加载更多回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
