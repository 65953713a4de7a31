/*
 * Builds the rows of a truck-order list from a JSONArray of order objects. Each row shows id,
 * creation time, from and to addresses, cargo name and, for cancelled or invalid orders, a status
 * label. Row views are reused through a ViewHolder stored in the view's tag. Unless only-show mode
 * is on, a completed trade whose carUserCommentStatus is 0 gets a comment button. That button's
 * opListener opens the evaluation screen for the cargo user of that order.
 */
package com.dorratra.yhg.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratra.yhg.EvaluateActivity;
import com.dorratra.yhg.OrderStatusEnum;
import com.dorratra.yhg.R;
import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTruckFragmentAdapter extends BaseAdapter {
	private JSONArray _data = new JSONArray();
	/**
	 * Shared across getView calls and reassigned on each one, either from the recycled view's tag
	 * or to a freshly built holder.
	 */
	private ViewHolder _holder;
	private int _indexShow = -1;
	private OrderTruck_Fragment _fragment;
	private boolean _onlyShowMode = false;
	public OrderTruckFragmentAdapter(OrderTruck_Fragment fragment,JSONArray data) {
		_fragment = fragment;
		// A null array keeps the empty default, so getCount returns 0 instead of throwing.
		if (data != null) {
			_data = data;
		}
	}

	public void refreshData(JSONArray data) {
		if (data != null) {
			_data = data;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Stores the index and notifies the list even when data is null, in which case the previous
	 * array is kept.
	 */
	public void refreshData(JSONArray data, int index) {
		if (data != null) {
			_data = data;
		}
		
		_indexShow = index;
		notifyDataSetChanged();
	}

	public int getCount() {
		return _data.length();
	}

	/**
	 * Returns null when the position is out of range or the element is not a JSON object.
	 */
	public JSONObject getItem(int position) {
		if (position < getCount()) {
			try {
				return _data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_fragment.getActivity(), R.layout.order_truck_item, null);
			
			_holder = new ViewHolder();

			_holder.item_id = (TextView) convertView.findViewById(R.id.order_truck_item_id);
			_holder.item_time = (TextView) convertView.findViewById(R.id.order_truck_item_time);
			_holder.item_from = (TextView) convertView.findViewById(R.id.order_truck_item_from);
			_holder.item_to = (TextView) convertView.findViewById(R.id.order_truck_item_to);
			_holder.item_state = (TextView) convertView.findViewById(R.id.order_truck_item_state);
			_holder.item_desc = (TextView) convertView.findViewById(R.id.order_truck_item_desc);
			
			_holder.opTextView = (TextView) convertView.findViewById(R.id.order_truck_item_op);
			
			convertView.setTag(_holder);
		}
		
		try {
			JSONObject item = getItem(position);
			
			String id = item.getString("id");
			_holder.item_id.setText("订单编号："+id);
			
			long time = item.getLong("createTime");
			_holder.item_time.setText(CommonUtils.getTimeShow3(time));
			
			String provinceFrom = item.getString("provinceFrom");
			String cityFrom = item.getString("cityFrom");
			String districtFrom = item.getString("districtFrom");
			String from = AddressUtils.addressShow_cd(provinceFrom,cityFrom,districtFrom);
			_holder.item_from.setText(from);
			
			String provinceTo = item.getString("provinceTo");
			String cityTo = item.getString("cityTo");
			String districtTo = item.getString("districtTo");
			String to = AddressUtils.addressShow_cd(provinceTo,cityTo,districtTo);
			_holder.item_to.setText(to);
			
			int state = item.getInt("orderStatus");
			// The status label shows only for cancelled or invalid orders; for every other status
			// it is INVISIBLE, so the row layout keeps its size.
			if(state==OrderStatusEnum.CANCELED.getKey()||state==OrderStatusEnum.INVALID.getKey()){
				_holder.item_state.setVisibility(View.VISIBLE);
				_holder.item_state.setText(OrderStatusEnum.getName(state));
			}else{
				_holder.item_state.setVisibility(View.INVISIBLE);
			}

			
			if(_onlyShowMode){
				_holder.opTextView.setVisibility(View.INVISIBLE);
			}else{
				// a finished trade not yet commented on can be evaluated
				if(state==OrderStatusEnum.TRADE_SUCCESS.getKey()){
					// A click listener is attached only when the button is shown. A recycled row
					// keeps its earlier listener, but the button stays hidden in that case.
					if(item.getInt("carUserCommentStatus")==0){
						_holder.opTextView.setVisibility(View.VISIBLE);
						_holder.opTextView.setText("评论");
						_holder.opTextView.setOnClickListener(new opListener(position));
					}else{
						_holder.opTextView.setVisibility(View.INVISIBLE);
					}
				}else{
					_holder.opTextView.setVisibility(View.INVISIBLE);
				}
			}
			
			String desc = item.getString("cargoName");
			_holder.item_desc.setText(desc);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	public void setOnlyShowMode(boolean onlyShowMode){
		_onlyShowMode = onlyShowMode;
	}
	
	private class ViewHolder {
		TextView item_id;
		TextView item_time;
		TextView item_from;
		TextView item_to;
		TextView item_state;
		TextView item_desc;
		TextView opTextView;
	}
	
	class opListener implements View.OnClickListener{
		private int position;
		opListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			try {
				// Reads the row's status again at click time, so the evaluation screen opens only
				// while that position still holds a completed trade.
				int state = getItem(position).getInt("orderStatus");
				Activity activity = _fragment.getActivity();
				//评论
				if(state!=OrderStatusEnum.SIGNED_WAIT_PAY.getKey()&&state==OrderStatusEnum.TRADE_SUCCESS.getKey()){
					Intent intent = new Intent(activity, EvaluateActivity.class);
					
					JSONObject jsonObject = OrderTruckFragmentAdapter.this._data.getJSONObject(position);
					String userId = jsonObject.getString("cargoUserId");
					intent.putExtra("userId", userId);
					intent.putExtra("type", "car");
					String orderId = jsonObject.getString("id");
					intent.putExtra("orderId", orderId);
					// Sends the order's cargo user id and order id with type "car". The result
					// returns to the activity under request code 127.
					activity.startActivityForResult(intent, 127);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

}
