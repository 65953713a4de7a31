/*
 * Title bar built from the top_view layout. Each side holds an image view and a text view; the
 * setLeftShow and setRightShow overloads make one of the pair visible and hide the other. The
 * click setters give both views the same listener, so clicks work whichever is shown. A separate
 * dot view on the right is toggled on its own.
 */
package com.dorratra.yhg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratra.yhg.R;

/**
 * 顶部标题栏：左按钮（图片或文字）、标题、右按钮（图片或文字）和右按钮上的红点。
 */
public class TopView extends RelativeLayout {

	private ImageView leftImageView;
	private TextView leftTextView;
	private TextView titleTextView;
	private ImageView rightImageView;
	private TextView rightTextView;
	private View rightDotView;

	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated views become children of this layout and the
		// lookups below find them.
		LayoutInflater.from(context).inflate(R.layout.top_view, this, true);
		leftImageView = (ImageView) findViewById(R.id.top_view_left_img);
		leftTextView = (TextView) findViewById(R.id.top_view_left_txt);
		titleTextView = (TextView) findViewById(R.id.top_view_title);
		rightImageView = (ImageView) findViewById(R.id.top_view_right_img);
		rightTextView = (TextView) findViewById(R.id.top_view_right_txt);
		rightDotView = findViewById(R.id.top_view_right_dot);
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	// 左按钮显示图片
	public void setLeftShow(int resId) {
		leftImageView.setImageResource(resId);
		leftImageView.setVisibility(View.VISIBLE);
		leftTextView.setVisibility(View.GONE);
	}

	// 左按钮显示文字
	public void setLeftShow(String text) {
		leftTextView.setText(text);
		leftTextView.setVisibility(View.VISIBLE);
		leftImageView.setVisibility(View.GONE);
	}

	public void setLeftOnClickListener(View.OnClickListener listener) {
		leftImageView.setOnClickListener(listener);
		leftTextView.setOnClickListener(listener);
	}

	// 右按钮显示图片
	public void setRightShow(int resId) {
		rightImageView.setImageResource(resId);
		rightImageView.setVisibility(View.VISIBLE);
		rightTextView.setVisibility(View.GONE);
	}

	// 右按钮显示文字，"" 隐藏右按钮
	public void setRightShow(String text) {
		rightTextView.setText(text);
		// Only the exact empty string hides it; null leaves an empty text view visible.
		rightTextView.setVisibility("".equals(text) ? View.GONE : View.VISIBLE);
		rightImageView.setVisibility(View.GONE);
	}

	public void setRightOnClickListener(View.OnClickListener listener) {
		rightImageView.setOnClickListener(listener);
		rightTextView.setOnClickListener(listener);
	}

	// 右按钮红点
	public void setRightDot(boolean show) {
		// The dot's visibility does not depend on which right view is showing.
		rightDotView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
