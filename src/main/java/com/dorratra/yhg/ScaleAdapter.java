/*
 * List adapter that draws each JSON object's "name" next to a checked or unchecked image.
 * Selection lives in a boolean array parallel to the data, reset to all false whenever new data
 * arrives. setSelected swaps in the caller's own array, after which the caller's later edits
 * appear on the next redraw.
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

public class ScaleAdapter extends BaseAdapter {
	private Context _context;
	// 所有被选中的状态
	private boolean[] _selected;

	/**
	 * Starts empty, so getCount returns 0 when the constructor receives null.
	 */
	private JSONArray _data = new JSONArray();
	private int _indexShow = -1;
	private ViewHolder _holder;

	public ScaleAdapter(Context context, JSONArray data) {
		_context = context;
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

	/**
	 * Unlike the one-argument form, this stores index and redraws even when data is null.
	 */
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
		// A position at or past the end gives null instead of throwing.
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
		// Reuses the holder stored in the view's tag, so each row is inflated and its children
		// looked up only once.
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context,
					R.layout.truck_type_choose_item, null);
			_holder = new ViewHolder();
			_holder.item_title = (TextView) convertView
					.findViewById(R.id.truck_type_choose_item_title);
			_holder.item_img = (ImageView) convertView
					.findViewById(R.id.truck_type_choose_item_img);
			convertView.setTag(_holder);
		}
		// Reads the current array by position, so that array must be at least as long as the data.
		if (_selected[position]) {
			_holder.item_img.setImageResource(R.drawable.choose_ok);
		} else {
			_holder.item_img.setImageResource(R.drawable.choose_no);
		}
		try {
			String name = getItem(position).getString("name");
			_holder.item_title.setText(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public void setSelected(boolean[] selected) {
		_selected = selected;
		notifyDataSetChanged();
	}

	/**
	 * The length follows _data, so this must run after _data is replaced.
	 */
	private void initSelected() {
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	private class ViewHolder {

		ImageView item_img;
		TextView item_title;
	}
}
