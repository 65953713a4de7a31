/*
 * Adapter that shows a JSONArray of objects as list rows, each filling a name and a phone text
 * from the "realName" and "mobile" fields, with an image shown only in delete mode. A boolean
 * array indexed by row position records which rows are checked. It is rebuilt all false whenever
 * the data or the mode changes, and the caller may replace it through setSelected while delete
 * mode is on. getView reuses recycled rows through a holder kept in each view's tag.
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

public class MyDriverAdapter extends BaseAdapter {
	/**
	 * Starts empty so getCount returns 0 when the constructor is given null.
	 */
	private JSONArray _data = new JSONArray();
	private ViewHolder _holder;
	private Context _context;
	private int _indexShow = -1;
	public final static int State_ok = 0;
	public final static int State_removed = 1;
	private boolean _deleteMode = false;
	private boolean[] _selected;

	public MyDriverAdapter(Context context, JSONArray objects) {
		_context = context;
		if (objects != null) {
			_data = objects;
			// The selection array must match the row count, since getView indexes it by position.
			initSelected();
		}
	}

	public void refreshData(JSONArray objects) {
		if (objects != null) {
			_data = objects;
			initSelected();
			notifyDataSetChanged();
		}
	}

	/**
	 * A null array keeps the current rows and checks, but the position is still stored and the
	 * list still redraws.
	 */
	public void refreshData(JSONArray objects, int position) {
		if (objects != null) {
			_data = objects;
			initSelected();
		}
		_indexShow = position;
		notifyDataSetChanged();
	}

	public int getCount() {
		return _data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Only the upper bound is tested, so a position at or past the row count returns null.
		if (position < getCount()) {
			try {
				return _data.getJSONObject(position);
			}
			catch (JSONException e) {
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
			// A recycled row already carries its holder in its tag, so the three views are not
			// looked up again.
			_holder = (ViewHolder) convertView.getTag();
		}
		else {
			convertView = View.inflate(_context, R.layout.my_driver_item, null);
			_holder = new ViewHolder();
			_holder._item_name = (TextView) convertView.findViewById(R.id.my_driver_item_name);
			_holder._item_phone = (TextView) convertView.findViewById(R.id.my_driver_item_phone);
			_holder._item_img = (ImageView) convertView.findViewById(R.id.my_driver_item_img);

			convertView.setTag(_holder);
		}
		// Visibility is set on every call because a recycled row may come from the other mode.
		if (_deleteMode) {
			_holder._item_img.setVisibility(View.VISIBLE);
		}
		else {
			_holder._item_img.setVisibility(View.GONE);
		}
		try {
			JSONObject item = getItem(position);
			String name = item.getString("realName");
			_holder._item_name.setText(name);
			String phone = item.getString("mobile");
			_holder._item_phone.setText(phone);
			if (_deleteMode) {
				// Indexes the selection array by list position, so it must be at least as long as
				// the data.
				if (_selected[position]) {
					_holder._item_img.setImageResource(R.drawable.choose_ok);
				}
				else {
					_holder._item_img.setImageResource(R.drawable.choose_no);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView _item_name;
		TextView _item_phone;
		ImageView _item_img;
	}

	public void setDeleteMode(boolean deleteMode) {
		// Switching either way clears every check, so entering delete mode starts with nothing
		// selected; a repeat call with the same value keeps the current checks and skips the
		// redraw.
		if (deleteMode != _deleteMode) {
			_deleteMode = deleteMode;
			initSelected();
			notifyDataSetChanged();
		}

	}

	private void initSelected() {
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	public void setSelected(boolean[] selected) {
		if (_deleteMode) {
			// The array is stored by reference, so the caller's later in-place changes show on the
			// next redraw; outside delete mode the call is ignored.
			_selected = selected;
			notifyDataSetChanged();
		}
	}
}
