/*
 * Binds each goods-source JSON object in _data to a row that shows origin, destination,
 * totalCarSources, cargoName and a truck type name. The array is the same JSONArray reference the
 * activity holds, so rows the activity appends count in getCount at once. refreshData swaps in
 * another array and redraws. getView reuses row views through the ViewHolder stored as each view's
 * tag.
 */
package com.dorratra.yhg;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.InfoKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoPairTruckAdapter extends BaseAdapter {
	public static final int State_ok = 0;
	public static final int State_removed = 1;

	private AutoPairTruckActivity _activity;
	private JSONArray _data = new JSONArray();
	private int _indexShow = -1;

	/**
	 * Holds the holder of whichever row getView handled last; it is reassigned on every call.
	 */
	private ViewHolder _holder;

	public AutoPairTruckAdapter(AutoPairTruckActivity autoPairTruckActivity,
			JSONArray data) {
		_activity = autoPairTruckActivity;
		if (data != null) {
			_data = data;
		}
	}

	/**
	 * A null array is ignored, and then no redraw happens.
	 */
	public void refreshData(JSONArray data) {
		if (data != null) {
			_data = data;
			notifyDataSetChanged();
		}
	}

	public void refreshData(JSONArray data, int index) {
		if (data != null) {
			_data = data;
		}
		_indexShow = index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Positions at or past the end, and entries that are not JSON objects, give null.
		if (position < getCount()) {
			try {
				return _data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row already carries its ViewHolder as its tag, so only new rows are inflated
		// and have their TextViews looked up.
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_activity, R.layout.auto_pair_truck_item,
					null);
			_holder = new ViewHolder();

			_holder.item_from = (TextView) convertView
					.findViewById(R.id.auto_pair_truck_item_from);
			_holder.item_to = (TextView) convertView
					.findViewById(R.id.auto_pair_truck_item_to);
			_holder.item_num = (TextView) convertView
					.findViewById(R.id.auto_pair_truck_item_num);
			_holder.item_goodstype = (TextView) convertView
					.findViewById(R.id.auto_pair_truck_item_goods);
			_holder.item_truckType = (TextView) convertView
					.findViewById(R.id.auto_pair_truck_item_truck);

			convertView.setTag(_holder);
		}

		try {
			JSONObject item = getItem(position);
			
			// Both addresses are built from province, city and district through
			// AddressUtils.addressShow_cd. A missing key throws JSONException, which stops filling
			// the rest of this row.
			String provinceFrom = item.getString("provinceFrom");
			String cityFrom = item.getString("cityFrom");
			String districtFrom = item.getString("districtFrom");
			String from = AddressUtils.addressShow_cd(provinceFrom, cityFrom, districtFrom);
			_holder.item_from.setText(from);
			
			String provinceTo = item.getString("provinceTo");
			String cityTo = item.getString("cityTo");
			String districtTo = item.getString("districtTo");
			String to = AddressUtils.addressShow_cd(provinceTo, cityTo, districtTo);
			_holder.item_to.setText(to);
			
			String num = item.getString("totalCarSources");
			_holder.item_num.setText(num);
			
			String cargoName = item.getString("cargoName");
			_holder.item_goodstype.setText(cargoName);

			// The shown truck type is looked up from carTypeId through
			// InfoKeeper.getTruckTypeNameById.
			String carTypeId = item.getString("carTypeId");
			_holder.item_truckType.setText(InfoKeeper.getTruckTypeNameById(carTypeId));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ViewHolder {
		TextView item_from;
		TextView item_to;
		TextView item_num;
		TextView item_goodstype;
		TextView item_truckType;
	}
}
