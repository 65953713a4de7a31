/*
 * Supplies the route rows to the activity's XListView from a JSONArray, showing origin city,
 * destination city and matched count, plus a check icon in delete mode. The activity pushes new
 * rows through refreshData, switches modes through setDeleteMode and passes in its own selection
 * array through setSelected. Loading data and changing mode each rebuild _selected all-false to
 * the current row count, and getView reads it by position only while delete mode is on.
 */
package com.dorratra.yhg;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoPairGoodsAdapter extends BaseAdapter {

	private JSONArray _data = new JSONArray();// 数据
	private AutoPairGoodsActivity _activity;

	/* 状态变量 */
	public static final int State_ok = 0;
	public static final int State_removed = 1;//已移除

	private boolean[] _selected;// 列表中数据是否被选择删除
	private int _indexShow = -1;// 需要显示状态的item下标

	private boolean _deleteMode = false;// 是否处于删除模式

	/**
	 * Holds the holder of the row currently being bound and is reassigned on every getView call.
	 */
	private ViewHolder _holder;

	public AutoPairGoodsAdapter(AutoPairGoodsActivity autoPairGoodsActivity,
			JSONArray data) {
		this._activity = autoPairGoodsActivity;
		// When the argument is null, the empty default array is kept.
		if (data != null) {
			_data = data;
			initSelected();
		}
	}

	/**
	 * 刷新数据，不改变显示状态的item
	 * 
	 * @param newData
	 */
	public void refreshData(JSONArray newData) {
		if (newData != null) {
			_data = newData;
			/* 初始化已选择项 */
			initSelected();
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 刷新数据,并设置其中一条需要显示状态的item下标
	 * 
	 * @param newData
	 * @param indexShow
	 */
	public void refreshData(JSONArray newData, int indexShow) {
		// Unlike the one-argument form, this stores the index and redraws even when newData is
		// null.
		if (newData != null) {
			_data = newData;
			/* 初始化已选择项 */
			initSelected();
		}

		/* 需要显示状态的item下标 */
		this._indexShow = indexShow;

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Returns null for a position past the end or an element that is not a JSON object.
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
		View view;

		// A recycled row already carries its holder in its tag; a new row is inflated and its
		// child views are looked up once and cached in the tag.
		if (convertView != null) {
			view = convertView;
			_holder = (ViewHolder) view.getTag();
		} else {
			view = View.inflate(_activity,
					R.layout.auto_pair_goods_item, null);
			_holder = new ViewHolder();

			_holder.item_from = (TextView) view
					.findViewById(R.id.auto_pair_goods_item_from);
			_holder.item_to = (TextView) view
					.findViewById(R.id.auto_pair_goods_item_to);
			
			_holder.item_num = (TextView) view
					.findViewById(R.id.auto_pair_goods_item_num);
			_holder.item_img = (ImageView) view
					.findViewById(R.id.auto_pair_goods_item_img);
			_holder.item_state = (ImageView) view
					.findViewById(R.id.auto_pair_goods_item_state);

			view.setTag(_holder);
		}

		if (this._deleteMode) {
			/* 显示删除图标 */
			_holder.item_img.setVisibility(View.VISIBLE);
		} else {
			/* 隐藏删除图标 */
			_holder.item_img.setVisibility(View.GONE);
		}

		try {
			JSONObject item = getItem(position);

			/* 填充数据 */
			String from = item.getString("fromCity");
			_holder.item_from.setText(from);
			String to = item.getString("toCity");
			_holder.item_to.setText(to);
			// The integer count is turned into text, because setText with an int would be treated
			// as a resource id.
			String pickNum = item.getInt("pickNum")+"";
			_holder.item_num.setText(pickNum);

			/* 处理删除图标 */
			if (this._deleteMode) {
				// Indexed by position, so _selected must be at least as long as _data;
				// initSelected and the activity's own initSelected keep the lengths matched.
				if (_selected[position]) {
					_holder.item_img.setImageResource(R.drawable.choose_ok);
				} else {
					_holder.item_img.setImageResource(R.drawable.choose_no);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * 设置是否处于删除模式
	 * 
	 * @param deleteMode
	 */
	public void setDeleteMode(boolean deleteMode) {

		// Acts only when the mode actually changes, so repeating the current mode keeps the
		// selection and skips the redraw.
		if (deleteMode != _deleteMode) {
			_deleteMode = deleteMode;
			/* 初始化已选择项 */
			initSelected();
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化已选择项
	 */
	private void initSelected() {
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	/**
	 * 刷新选中项
	 * 
	 * @param selected
	 */
	public void setSelected(boolean[] selected) {
		// Outside delete mode the call is ignored; otherwise the caller's array reference is
		// stored, and later changes to it show after the next redraw.
		if (_deleteMode) {
			_selected = selected;
			this.notifyDataSetChanged();
		}
	}

	private class ViewHolder {

		TextView item_from;
		TextView item_to;
		TextView item_num;
		ImageView item_img;
		ImageView item_state;
	}

	/**
	 * Passes its row position to the activity's stateChange when the attached view is clicked.
	 */
	class stateListener implements View.OnClickListener {

		private int position;

		stateListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			_activity.stateChange(position);
		}
	}

}
