/*
 * Shows a list of messages taken from a JSONArray, one JSON object per row, with each row's
 * "content" text and its "createTime" formatted through CommonUtils.getTimeShow3. The list starts
 * with an empty array when given null, and refreshData swaps in a new array and asks the list to
 * redraw. Row views are inflated once and then recycled through a ViewHolder kept in the view's
 * tag.
 */
package com.dorratra.yhg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

	private Context _context;
	private JSONArray _data = new JSONArray();
	private int _indexShow = -1;

	public MessageAdapter(Context context, JSONArray data) {
		_context = context;
		if (data != null) {
			_data = data;
		}
	}

	// 刷新列表数据
	public void refreshData(JSONArray data) {
		if (data != null) {
			_data = data;
			notifyDataSetChanged();
		}
	}

	// 刷新列表数据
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
		// A position at or past the array length, or an entry that is not an object, gives null.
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
			// A recycled row already holds the ViewHolder that the inflate branch stored in its
			// tag, so the child views are not looked up again.
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context, R.layout.message_item, null);
			_holder = new ViewHolder();

			// 描述
			_holder.item_desc = (TextView) convertView
					.findViewById(R.id.message_item_desc);
			_holder.item_time = (TextView) convertView
					.findViewById(R.id.message_item_time);
			_holder.item_img = (ImageView) convertView
					.findViewById(R.id.message_item_img);

			convertView.setTag(_holder);
		}

		// If "content" or "createTime" is missing, the JSONException is caught, and a recycled row
		// keeps the text of the item it showed before.
		try {
			JSONObject item = getItem(position);
			
			String content = item.getString("content");
			_holder.item_desc.setText(content);
			
			long time = item.getLong("createTime");
			_holder.item_time.setText(CommonUtils.getTimeShow3(time));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * This single field is reassigned on every getView call, so it only points at the current
	 * row's views while that call runs.
	 */
	private ViewHolder _holder;

	private class ViewHolder {
		TextView item_desc;
		TextView item_time;
		ImageView item_img;
	}

}
