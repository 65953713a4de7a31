/*
 * Shows a waiting overlay whose image runs a frame animation, started 100 ms after the view is
 * created. A tap on the base layout reports to the host activity through OnWaitListener, provided
 * cancelling is allowed and the activity implements the interface. onDestroyView removes an
 * animation start that is still pending.
 */
package com.dorratra.yhg.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratra.yhg.R;

public class Wait_Fragment extends Fragment {
	/**
	 * Checked at each tap, so it can be changed while the overlay is shown.
	 */
	private boolean _canCancel = true;
	RelativeLayout base_RelativeLayout;
	RelativeLayout content_RelativeLayout;
	ImageView waitImageView;
	TextView waitTextView;
	private final Handler mHandler = new Handler();

	public void setCanCancel(boolean canCancel) {
		this._canCancel = canCancel;
	}

	/**
	 * Host activities implement this to learn when the user taps the overlay; the fragment does
	 * not remove itself.
	 */
	public interface OnWaitListener {
		void onWaitDone(Wait_Fragment fragment);
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Activity activity = getActivity();
			switch (v.getId()) {
			case R.id.wait_fragment_base: {
				if (_canCancel && activity instanceof OnWaitListener) {
					((OnWaitListener) activity).onWaitDone(Wait_Fragment.this);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wait_fragment, container, false);

		base_RelativeLayout = (RelativeLayout) view.findViewById(R.id.wait_fragment_base);
		base_RelativeLayout.setOnClickListener(myOnClickListener);
		content_RelativeLayout = (RelativeLayout) view.findViewById(R.id.wait_fragment_content);
		// The content gets the same listener, so taps on it are consumed and fall to the default
		// case instead of reaching the base.
		content_RelativeLayout.setOnClickListener(myOnClickListener);
		waitImageView = (ImageView) view.findViewById(R.id.wait_fragment_img);
		waitTextView = (TextView) view.findViewById(R.id.wait_fragment_text);
		// start_anim uses waitImageView, assigned above; it starts 100 ms later, after the view
		// is attached, and again for each new view.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				start_anim();
			}
		}, 100);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Removes the animation start if the view goes away within 100 ms.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * R.anim.wait must resolve to a frame animation drawable; otherwise the cast throws
	 * ClassCastException.
	 */
	private void start_anim() {
		waitImageView.setImageResource(R.anim.wait);
		AnimationDrawable animationDrawable = (AnimationDrawable) waitImageView.getDrawable();
		animationDrawable.start();
	}
}
