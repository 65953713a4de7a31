/*
 * Binds each goods-source JSON object to a choose_goods_item row showing the origin and
 * destination addresses, cargo name, truck type name and creation time, and puts a tick image on
 * the row whose position equals _indexShow. The activity owns the data array and calls refreshData
 * to swap in new data or move the tick. getView reads items through getItem and turns carTypeId
 * into a display name using a truck-type list that is read from InfoKeeper once and then cached.
 */
package com.dorratra.yhg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseGoodsAdapter extends BaseAdapter {

	private Context _context;
	/**
	 * Scratch slot that each getView call sets before use; it carries no state from one call to
	 * the next.
	 */
	private ViewHolder _holder;
	private JSONArray _data = new JSONArray();

	// 显示项索引
	private int _indexShow = -1;

	// 车长车型信息
	private JSONArray truckTypeInfo = null;

	/**
	 * With null data the empty array stays in place, so getCount returns 0.
	 */
	public ChooseGoodsAdapter(Context context, JSONArray data) {
		_context = context;
		if (data != null) {
			_data = data;
		}
	}

	/**
	 * A null argument is ignored completely: no swap, no redraw, and the tick position stays the
	 * same.
	 */
	public void refreshData(JSONArray data) {
		if (data != null) {
			_data = data;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * With null data the current array is kept, but the tick still moves and the list still
	 * redraws; item_click relies on this to move only the tick.
	 */
	public void refreshData(JSONArray data, int index) {
		if (data != null) {
			_data = data;
		}
		_indexShow = index;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Positions past the end return null instead of throwing.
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
		// A recycled row carries its ViewHolder in its tag, so findViewById runs only for newly
		// inflated rows.
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context, R.layout.choose_goods_item, null);
			_holder = new ViewHolder();
			_holder.item_from = (TextView) convertView.findViewById(R.id.choose_goods_item_from);
			_holder.item_to = (TextView) convertView.findViewById(R.id.choose_goods_item_to);
			_holder.item_goods = (TextView) convertView.findViewById(R.id.choose_goods_item_goods);
			_holder.item_truck = (TextView) convertView.findViewById(R.id.choose_goods_item_truck);
			_holder.item_time = (TextView) convertView.findViewById(R.id.choose_goods_item_time);
			_holder.item_img = (ImageView) convertView.findViewById(R.id.choose_goods_item_img);
			convertView.setTag(_holder);
		}
		// 展示为选择状态
		if (position == _indexShow) {
			// Every row sets one of the two images, so a recycled row never keeps a stale tick.
			_holder.item_img.setImageResource(R.drawable.choose_ok);
		} else {
			_holder.item_img.setImageResource(R.drawable.choose_no);
		}
		// A missing key throws and leaves the rest of the row unfilled; fields set before it are
		// updated, and later ones keep the recycled view's old text.
		try {
			// 获取数据
			JSONObject item = getItem(position);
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
			String goods = item.getString("cargoName");
			_holder.item_goods.setText(goods);
			String carTypeId = item.getString("carTypeId");
			// carTypeId is read as a string and compared with the "id" strings in the cached
			// truck-type list.
			_holder.item_truck.setText(getTruckTypeShowById(carTypeId));
			long time = item.getLong("createTime");
			_holder.item_time.setText(CommonUtils.getTimeShow2(time));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 *  获取车型 车长展示 by id
	 */
	private String getTruckTypeShowById(String carTypeId) {
		try {
			// The list is parsed once per adapter and then reused; if nothing is stored yet, "" is
			// returned and a later call tries again.
			if (truckTypeInfo == null) {
				String data = InfoKeeper.getData("TruckTypeInfo");
				if (data == null) {
					return "";
				} else {
					truckTypeInfo = new JSONArray(data);
				}
			}

			// Linear scan where the first matching id wins; no match or a parse error gives "".
			for (int i = 0; i < truckTypeInfo.length(); i++) {
				JSONObject jsonObject = truckTypeInfo.getJSONObject(i);
				String id = jsonObject.getString("id");
				if (id.equals(carTypeId)) {
					return jsonObject.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	private class ViewHolder {
		TextView item_from;
		TextView item_to;
		TextView item_goods;
		TextView item_truck;
		TextView item_time;
		ImageView item_img;
	}
}
