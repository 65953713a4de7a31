/*
 * Feeds a JSONArray of orders to a list in OrderGoods_Fragment, one row per element. Each row
 * shows id, creation time, route, a cancelled or invalid label and the cargo name. A row may also
 * show an action label: "支付" for SIGNED_WAIT_PAY orders, or "评论" for TRADE_SUCCESS orders whose
 * cargoUserCommentStatus is 0. Tapping that label runs opListener, which re-reads the order at its
 * position and starts PayActivity or EvaluateActivity from the fragment's activity.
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
import com.dorratra.yhg.PayActivity;
import com.dorratra.yhg.R;
import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderGoodsFragmentAdapter extends BaseAdapter {
	/**
	 * Starts empty, so getCount returns 0 when the constructor gets null.
	 */
	private JSONArray _data = new JSONArray();
	/**
	 * Shared across calls and reassigned on every getView, so it refers only to the row being
	 * bound right now.
	 */
	private ViewHolder _holder;
	private int _indexShow = -1;
	private OrderGoods_Fragment _fragment;
	private boolean _onlyShowMode = false;

	public OrderGoodsFragmentAdapter(OrderGoods_Fragment fragment,
			JSONArray data) {
		_fragment = fragment;
		if (null != data)
			_data = data;
	}

	/**
	 * A null argument is ignored entirely, with no redraw.
	 */
	public void refreshData(JSONArray data) {
		if (null != data) {
			_data = data;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Null keeps the old array, but the index is still stored and the list still redraws.
	 */
	public void refreshData(JSONArray data, int index) {
		if (null != data)
			_data = data;
		_indexShow = index;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return _data.length();
	}

	public JSONObject getItem(int position) {

		JSONObject ret = null;
		// A position at or past the end returns null instead of throwing.
		if (position < this.getCount()) {
			try {
				ret = _data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows carry their ViewHolder as the tag, which skips the findViewById lookups.
		if (null != convertView) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_fragment.getActivity(),R.layout.order_goods_item, null);
			_holder = new ViewHolder();
			_holder.item_id = (TextView) convertView.findViewById(R.id.order_goods_item_id);
			_holder.item_time = (TextView) convertView.findViewById(R.id.order_goods_item_time);
			_holder.item_from = (TextView) convertView.findViewById(R.id.order_goods_item_from);
			_holder.item_to = (TextView) convertView.findViewById(R.id.order_goods_item_to);
			_holder.item_state = (TextView) convertView.findViewById(R.id.order_goods_item_state);
			_holder.item_desc = (TextView) convertView.findViewById(R.id.order_goods_item_desc);
			_holder.opTextView = (TextView) convertView.findViewById(R.id.order_goods_item_op);

			convertView.setTag(_holder);
		}

		try {
			final JSONObject item = this.getItem(position);

			// Any missing key throws and ends binding for this row, so later fields keep what the
			// recycled view last showed.
			String id = item.getString("id");
			_holder.item_id.setText("订单编号：" + id);

			long time = item.getLong("createTime");
			_holder.item_time.setText(CommonUtils.getTimeShow3(time));

			String provinceFrom = item.getString("provinceFrom");
			String cityFrom = item.getString("cityFrom");
			String districtFrom = item.getString("districtFrom");
			String from = AddressUtils.addressShow_cd(provinceFrom, cityFrom,
					districtFrom);
			_holder.item_from.setText(from);

			String provinceTo = item.getString("provinceTo");
			String cityTo = item.getString("cityTo");
			String districtTo = item.getString("districtTo");
			String to = AddressUtils
					.addressShow_cd(provinceTo, cityTo, districtTo);
			_holder.item_to.setText(to);

			int state = item.getInt("orderStatus");
			// Only cancelled and invalid orders get a state label. Others use INVISIBLE, which
			// keeps the row layout spaced the same.
			if (state == OrderStatusEnum.CANCELED.getKey()
					|| state == OrderStatusEnum.INVALID.getKey()) {
				_holder.item_state.setVisibility(View.VISIBLE);
				_holder.item_state
						.setText(OrderStatusEnum.getName(state));
			} else {
				_holder.item_state.setVisibility(View.INVISIBLE);
			}
			
			if(_onlyShowMode){
				_holder.opTextView.setVisibility(View.INVISIBLE);
			}else{
				if (state == OrderStatusEnum.SIGNED_WAIT_PAY.getKey()) {
					_holder.opTextView.setVisibility(View.VISIBLE);
					_holder.opTextView.setText("支付");
					// A new listener bound to this position replaces the one left by the recycled
					// row.
					_holder.opTextView.setOnClickListener(new opListener(position));
				}else if(state == OrderStatusEnum.TRADE_SUCCESS.getKey()){
					int cargoUserCommentStatus = item.getInt("cargoUserCommentStatus");
					// Only 0 offers the comment action; any other value hides it.
					if(cargoUserCommentStatus == 0){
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
	
	class opListener implements View.OnClickListener {
		
		private int position;
		
		opListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			try {
				JSONObject item = OrderGoodsFragmentAdapter.this.getItem(position);
				
				// The status is read again at tap time, so the action follows the data at this
				// position when tapped, even if refreshData ran after binding.
				int state = item.getInt("orderStatus");
				
				Activity activity = _fragment.getActivity();
				
				if (state == OrderStatusEnum.SIGNED_WAIT_PAY.getKey()) {
					Intent intent = new Intent(activity, PayActivity.class);
					// The whole order object travels to PayActivity as a JSON string; the pay
					// result comes back with request code 122.
					intent.putExtra("orderInfo", _data.getJSONObject(position).toString());
					activity.startActivityForResult(intent, 122);
				}else if(state == OrderStatusEnum.TRADE_SUCCESS.getKey()){
					Intent intent = new Intent(activity, EvaluateActivity.class);
					
					JSONObject jsonObject = _data.getJSONObject(position);
					// The truck user of the order is the one being evaluated, with type "cargo"
					// and the order id; the result comes back with request code 121.
					String userId = jsonObject.getString("carUserId");
					intent.putExtra("userId", userId);
					
					intent.putExtra("type", "cargo");
					
					String orderId = jsonObject.getString("id");
					intent.putExtra("orderId", orderId);
					
					activity.startActivityForResult(intent, 121);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置为只显示模式，此时，支付和评论按钮都不显示
	 */
	public void setOnlyShowMode(boolean onlyShowMode) {
		// Does not call notifyDataSetChanged, so the change shows only as rows are bound again.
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
}
