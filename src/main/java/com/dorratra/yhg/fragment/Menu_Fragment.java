/*
 * Drives a bar of four tappable tabs, keeping at most one of them in the selected state and
 * reporting each tap to the host activity through OnMenuListener, with this fragment as the
 * argument. Taps are ignored while setCanOp(false) is in force. The host can also set the
 * selection, the second tab's image and the third tab's count badge. The view fields are assigned
 * in onCreateView, so the public setters need the view to exist first.
 */
package com.dorratra.yhg.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratra.yhg.R;

public class Menu_Fragment extends Fragment {

	public interface OnMenuListener {
		public void onM1(Menu_Fragment menu_Fragment);

		public void onM2(Menu_Fragment menu_Fragment);

		public void onM3(Menu_Fragment menu_Fragment);

		public void onM4(Menu_Fragment menu_Fragment);
	}

	RelativeLayout m1_RelativeLayout;
	RelativeLayout m2_RelativeLayout;
	RelativeLayout m3_RelativeLayout;
	RelativeLayout m4_RelativeLayout;
	private TextView m2_TextView;
	private ImageView m2_ImageView;
	private TextView m3_num_TextView;
	
	/**
	 * When false, the click listener returns at once. M_x_Show and the setters are not affected.
	 */
	private boolean _canOp = true;
	public void setCanOp(boolean CanOp)
	{
		_canOp = CanOp;
	}

	/**
	 * Zero or a negative number hides the badge with INVISIBLE, which keeps its space in the
	 * layout. A count of 3 shows "3".
	 */
	public void setM3MsgNum(int num) {
		if (num <= 0)
			m3_num_TextView.setVisibility(View.INVISIBLE);
		else {
			m3_num_TextView.setVisibility(View.VISIBLE);
			m3_num_TextView.setText(Integer.toString(num));
		}
	}
	
	public void setM2Show(int id)
	{
		m2_ImageView.setImageResource(id);
	}

	/**
	 * Clears all four tabs first, so an index outside 1 to 4 leaves none selected.
	 */
	public void M_x_Show(int index) {
		m1_RelativeLayout.setSelected(false);
		m2_RelativeLayout.setSelected(false);
		m3_RelativeLayout.setSelected(false);
		m4_RelativeLayout.setSelected(false);

		switch (index) {
		case 1:
			m1_RelativeLayout.setSelected(true);
			break;
		case 2:
			m2_RelativeLayout.setSelected(true);
			break;
		case 3:
			m3_RelativeLayout.setSelected(true);
			break;
		case 4:
			m4_RelativeLayout.setSelected(true);
			break;
		default:
			break;
		}
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(!_canOp)
				return;
			
			Activity mActivity=getActivity();
			
			switch (v.getId()) {
			case R.id.menu_fragment_m1:

				// Each case clears the other three tabs itself, so only the tapped tab stays
				// selected before the host is told.
				m1_RelativeLayout.setSelected(true);
				m2_RelativeLayout.setSelected(false);
				m3_RelativeLayout.setSelected(false);
				m4_RelativeLayout.setSelected(false);

				// The host gets the callback only if it implements OnMenuListener; the selection
				// changes either way.
				if (mActivity instanceof OnMenuListener) {

					((OnMenuListener) mActivity).onM1(Menu_Fragment.this);
	            
				}

				break;

			case R.id.menu_fragment_m2:
				m2_RelativeLayout.setSelected(true);
				m1_RelativeLayout.setSelected(false);
				m3_RelativeLayout.setSelected(false);
				m4_RelativeLayout.setSelected(false);

				if (mActivity instanceof OnMenuListener) {

					((OnMenuListener) mActivity).onM2(Menu_Fragment.this);
				}

				break;

			case R.id.menu_fragment_m3:
				m3_RelativeLayout.setSelected(true);
				m1_RelativeLayout.setSelected(false);
				m2_RelativeLayout.setSelected(false);
				m4_RelativeLayout.setSelected(false);

				if (mActivity instanceof OnMenuListener)
					((OnMenuListener) mActivity).onM3(Menu_Fragment.this);
				break;
			case R.id.menu_fragment_m4:
				m4_RelativeLayout.setSelected(true);
				m1_RelativeLayout.setSelected(false);
				m2_RelativeLayout.setSelected(false);
				m3_RelativeLayout.setSelected(false);

				if (mActivity instanceof OnMenuListener)
					((OnMenuListener) mActivity).onM4(Menu_Fragment.this);
				break;

			default:
				break;
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View a_view = inflater.inflate(R.layout.menu_fragment, container,
				false);

		m1_RelativeLayout = (RelativeLayout) a_view
				.findViewById(R.id.menu_fragment_m1);
		m1_RelativeLayout.setOnClickListener(myOnClickListener);
		// The first tab starts selected, which matches what M_x_Show(1) would set.
		m1_RelativeLayout.setSelected(true);
		m2_RelativeLayout = (RelativeLayout) a_view
				.findViewById(R.id.menu_fragment_m2);
		m2_RelativeLayout.setOnClickListener(myOnClickListener);

		m2_TextView = (TextView) a_view.findViewById(R.id.menu_fragment_m2_txt);
		// setM2Show replaces this image with a drawable resource id.
		m2_ImageView = (ImageView) a_view.findViewById(R.id.menu_fragment_m2_img);

		m3_RelativeLayout = (RelativeLayout) a_view
				.findViewById(R.id.menu_fragment_m3);
		m3_RelativeLayout.setOnClickListener(myOnClickListener);
		m3_num_TextView = (TextView) a_view.findViewById(R.id.menu_fragment_m3_dot);

		m4_RelativeLayout = (RelativeLayout) a_view
				.findViewById(R.id.menu_fragment_m4);
		m4_RelativeLayout.setOnClickListener(myOnClickListener);

		return a_view;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
