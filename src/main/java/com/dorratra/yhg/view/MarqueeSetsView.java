/*
 * Shows a list of notices one at a time in a single scrolling line. A Runnable on the view's
 * Handler moves the index forward every INTERVAL, wrapping to 0, and reposts itself. startPlay and
 * addPlay remove the pending post first, so only one chain runs, and detaching removes it too.
 */
package com.dorratra.yhg.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页公告跑马灯：一条一条轮流显示，每条单行滚动。
 */
public class MarqueeSetsView extends TextView {

	private static final long INTERVAL = 5000;// 每条显示时长

	private final List<String> mTexts = new ArrayList<String>();
	private int mIndex = 0;
	private final Handler mHandler = new Handler();

	private final Runnable mNext = new Runnable() {
		@Override
		public void run() {
			if (mTexts.isEmpty()) return;
			mIndex = (mIndex + 1) % mTexts.size();
			setText(mTexts.get(mIndex));
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	public MarqueeSetsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		// TextView only runs a marquee while the view is selected; the -1 limit repeats it
		// forever.
		setSelected(true);
	}

	// 从头开始轮播这些文字
	public void startPlay(JSONArray texts) {
		mHandler.removeCallbacks(mNext);
		mTexts.clear();
		for (int i = 0; texts != null && i < texts.length(); i++) {
			mTexts.add(texts.optString(i));
		}
		mIndex = 0;
		// With no texts the first tick returns without reposting, which ends the chain.
		setText(mTexts.isEmpty() ? "" : mTexts.get(0));
		mHandler.postDelayed(mNext, INTERVAL);
	}

	// 加入一条新公告并立即显示
	public void addPlay(String text) {
		mHandler.removeCallbacks(mNext);
		mTexts.add(text);
		mIndex = mTexts.size() - 1;
		setText(text);
		mHandler.postDelayed(mNext, INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mNext);
		super.onDetachedFromWindow();
	}
}
