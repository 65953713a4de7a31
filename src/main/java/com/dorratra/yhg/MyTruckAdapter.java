/*
 * Shows truck rows from a JSONArray of objects, one item view per row with the plate head, an
 * optional plate tail, tonnage, volume and car type name. The array is held by reference and
 * replaced through refreshData, which also tells the list to redraw. Item views are reused through
 * a ViewHolder stored in each view's tag.
 */
package com.dorratra.yhg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTruckAdapter extends BaseAdapter {
	private Context _context;
	/** data */
	private JSONArray _data = new JSONArray();
	/** 选中状态 */
	private int _indexShow = -1;
	/** ViewHolder */
	private ViewHolder _holder;
	
	/**
	 * 构造方法－初始化数据
	 * @param data 数据
	 */
	public MyTruckAdapter(Context context,JSONArray data) {
		this._context = context;
		// A null array keeps the empty default, so getCount returns 0 instead of failing.
		if (data != null) {
			this._data = data;
		}
	}
	
	/**
	 * 刷新数据
	 * 
	 * @param data 数据
	 */
	public void refreshData(JSONArray data) {
		// A null array is ignored and no redraw is asked for.
		if (data != null) {
			this._data = data;
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * 刷新数据
	 * 
	 * @param data 数据
	 * @param index 选中行
	 */
	public void refreshData(JSONArray data, int index) {
		// Unlike the one-argument form, this one stores the index and asks for a redraw even when
		// data is null.
		if (data != null) {
			this._data = data;
		}
		this._indexShow = index;
		this.notifyDataSetChanged();
	}

	
	@Override
	public int getCount() {
		return _data.length();
	}
	
	@Override
	public JSONObject getItem(int position) {
		// A position at or past the count returns null instead of throwing.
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
		// A reused view already carries its holder in its tag; a new view is inflated and tagged
		// once. _holder is a single field that each call overwrites.
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context,R.layout.my_truck_item, null);
			_holder = new ViewHolder();
			_holder.item_title = (TextView)convertView.findViewById(R.id.my_truck_item_title);
			_holder.item_title_2 = (TextView)convertView.findViewById(R.id.my_truck_item_title_2);
			_holder.item_weight = (TextView)convertView.findViewById(R.id.my_truck_item_weight);
			_holder.item_space = (TextView)convertView.findViewById(R.id.my_truck_item_space);
			_holder.item_desc = (TextView)convertView.findViewById(R.id.my_truck_item_desc);
			convertView.setTag(_holder);
		}
		JSONObject item = this.getItem(position);
		try {
			String licensePlateHead = item.getString("licensePlateHead");
			_holder.item_title.setText(licensePlateHead);
			
			String licensePlateTail = CommonUtils.getString(item, "licensePlateTail");
			// An empty tail shows nothing; a tail such as A1 is shown as (A1).
			if("".equals(licensePlateTail)){
				_holder.item_title_2.setText("");
			}else{
				_holder.item_title_2.setText("("+licensePlateTail+")");
			}
			// weightTon and spaceStere are read as ints, so 5 becomes 5吨 and 30 becomes 30m³; a
			// missing field throws, and the fields after it keep whatever the reused view showed
			// before.
			int weightTon = item.getInt("weightTon");
			_holder.item_weight.setText(weightTon+"吨");
			int spaceStere = item.getInt("spaceStere");
			_holder.item_space.setText(spaceStere+"m³");
			String carTypeName = item.getString("carTypeName");
			_holder.item_desc.setText(carTypeName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class ViewHolder {
		TextView item_title;
		TextView item_title_2;
		TextView item_weight;
		TextView item_space;
		TextView item_desc;
	}
}
