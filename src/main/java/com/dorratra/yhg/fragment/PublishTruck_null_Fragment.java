/*
 * Placeholder fragment with one publish button that opens PublishTruckActivity through the host
 * activity with request code 105, so the result goes to the activity's onActivityResult rather
 * than to this fragment.
 */
package com.dorratra.yhg.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorratra.yhg.PublishTruckActivity;
import com.dorratra.yhg.R;

public class PublishTruck_null_Fragment extends Fragment{
	
	/**
	 * 是否可操作	
	 */
	private boolean _canOp = true;

	/**
	 * 设置是否可操作
	 * @param canOp 是否可操作
	 */
	public void setCanOp(boolean canOp){
		_canOp = canOp;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.publish_truck_null_fragment, container, false);
		
		publish_Button = (Button) view.findViewById(R.id.publish_truck_fragment_null_ok);
		publish_Button.setOnClickListener(myOnClickListener);
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	Button publish_Button;

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Clicks do nothing while setCanOp(false) is in effect.
        	if(_canOp){
	            // The activity is looked up at click time rather than stored.
	            Activity activity = getActivity();
	            switch (v.getId()) {
	                case R.id.publish_truck_fragment_null_ok:
	                    Intent intent = new Intent(activity, PublishTruckActivity.class);
	                    activity.startActivityForResult(intent, 105);
	                    break;
	                default:
	                    break;
	            }
        	}
        }
	};

}
