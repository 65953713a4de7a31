/*
 * Shows drivers from _data with their name, mobile and a tick image, and keeps one boolean per row
 * in _selected. Every refreshData rebuilds _selected at the array's current length with all flags
 * false. setSelected(int) clears all flags before setting one, so at most one row is ticked
 * through that path. getView reads _selected[position], so the flag array must match getCount
 * whenever the list draws.
 */
package com.dorratra.yhg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseDriverAdapter extends BaseAdapter {
	private Context _context;
	private JSONArray _data = new JSONArray();
	private int _indexShow = -1;

	private ViewHolder _holder;
	private boolean[] _selected;

	public ChooseDriverAdapter(Context context, JSONArray data) {
		_context = context;
		// With a null array the default empty _data is kept and _selected is not built.
		if (data != null) {
			_data = data;
			initSelected();
		}
	}

	public void refreshData(JSONArray data) {
		if (data != null) {
			_data = data;
			initSelected();
			notifyDataSetChanged();
		}
	}

	public void refreshData(JSONArray data, int index) {
		if (data != null) {
			_data = data;
			initSelected();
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

		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context, R.layout.choose_driver_item,
					null);
			_holder = new ViewHolder();

			_holder.item_name = (TextView) convertView
					.findViewById(R.id.choose_driver_item_name);
			_holder.item_phone = (TextView) convertView
					.findViewById(R.id.choose_driver_item_phone);
			_holder.item_img = (ImageView) convertView
					.findViewById(R.id.choose_driver_item_img);

			convertView.setTag(_holder);
		}

		try {
			JSONObject item = getItem(position);
			String name = item.getString("realName");
			_holder.item_name.setText(name);

			String phone = item.getString("mobile");
			_holder.item_phone.setText(phone);
			
			// The image is set on every call because a recycled row keeps its previous image.
			if(_selected[position]){
				_holder.item_img.setImageResource(R.drawable.choose_ok);
			}else{
				_holder.item_img.setImageResource(R.drawable.choose_no);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ViewHolder {
		TextView item_name;
		TextView item_phone;
		ImageView item_img;
	}

	private void initSelected() {
		// Sized from the current _data length, so it must run again after rows are appended or
		// replaced.
		_selected = new boolean[_data.length()];
		for(int i=0; i<_selected.length; i++){
			_selected[i] = false;
		}
	}
	
	/**
	 * getView indexes the given array by position, so it needs one entry per row.
	 */
	public void setSelected(boolean[] selected) {
		_selected = selected;
		notifyDataSetChanged();
	}

	public void setSelected(int position) {
		initSelected();
		// Example: with 5 rows and row 1 ticked, setSelected(3) rebuilds five false flags, sets
		// index 3 to true and redraws, so row 1 loses its tick.
		_selected[position] = true;
		notifyDataSetChanged();
	}
}
