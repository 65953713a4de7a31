/*
 * Binds a JSON array of published truck-source records to list rows, plus one extra row at the end
 * that is laid out but hidden. Each row shows the from and to addresses, the vehicle count,
 * truck-type and goods-type names looked up in JSON cached through InfoKeeper, and the creation
 * time. Three modes set the row controls: only-show mode disables the actions, delete mode shows a
 * check image per row from a boolean array indexed by position, and normal mode sends edit and
 * revoke clicks back to the owning fragment. Replacing the data or switching delete mode resets
 * that array to all false.
 */
package com.dorratra.yhg.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.R;
import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishTruckFragmentAdapter extends BaseAdapter {
	private PublishTruck_Fragment _fragment;

	/**
	 * Starts as an empty array, so getCount is 1 even when the constructor gets null data.
	 */
	private JSONArray _data;
	/**
	 * One flag per record, indexed by list position. initSelected sets its length to the data
	 * length.
	 */
	private boolean[] _selected;
	@SuppressWarnings("unused")
	private int _indexShow;
	private boolean _deleteMode;
	private boolean _onlyShowMode;

	/**
	 * Shared across getView calls; it only holds the row currently being bound.
	 */
	private ViewHolder _holder;
	private JSONArray truckTypeInfo;// 车辆类型信息
	private JSONArray goodsTypeInfo;// 货品类型信息

	public PublishTruckFragmentAdapter(PublishTruck_Fragment fragment,
			JSONArray data) {
		_data = new JSONArray();
		_indexShow = -1;
		_deleteMode = false;
		_onlyShowMode = false;
		truckTypeInfo = null;
		goodsTypeInfo = null;
		_fragment = fragment;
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
	 * Unlike the single-argument overload, this stores the index and redraws even when data is
	 * null.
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
		// The extra position is the hidden trailing row. With 3 records there are 4 rows, and row
		// 3 is the empty one.
		return _data.length() + 1;
	}

	@Override
	public JSONObject getItem(int position) {
		// The trailing position passes this check, but getJSONObject fails for it. The
		// JSONException is caught and null is returned; getView never asks for that position.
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
			convertView = View.inflate(_fragment.getActivity(),
					R.layout.publish_truck_source_item, null);
			_holder = new ViewHolder();
			_holder.item_baseLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.publish_truck_source_item_base);
			_holder.item_from = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_from);
			_holder.item_to = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_to);
			_holder.item_num = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_num);
			_holder.item_desc = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_desc);
			_holder.item_trucktype = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_trucktype);
			_holder.item_time = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_time);
			_holder.item_edit = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_edit);
			_holder.item_remove = (TextView) convertView
					.findViewById(R.id.publish_truck_source_item_remove);
			_holder.item_state = (ImageView) convertView
					.findViewById(R.id.publish_truck_source_item_state);
			_holder.item_img = (ImageView) convertView
					.findViewById(R.id.publish_truck_source_item_img);
			convertView.setTag(_holder);// 实现holder实例重用
		}

		// The trailing row keeps its reused view but hides all of its content.
		if (position == getCount() - 1) {
			_holder.item_baseLinearLayout.setVisibility(View.GONE);
		} else {
			_holder.item_baseLinearLayout.setVisibility(View.VISIBLE);
			try {
				JSONObject item = getItem(position);

				String provinceFrom = item.getString("provinceFrom");
				String cityFrom = item.getString("cityFrom");
				String districtFrom = item.getString("districtFrom");
				String from = AddressUtils.addressShow_cd(provinceFrom,
						cityFrom, districtFrom);
				_holder.item_from.setText(from);

				String provinceTo = item.getString("provinceTo");
				String cityTo = item.getString("cityTo");
				String districtTo = item.getString("districtTo");
				String to = AddressUtils.addressShow_cd(provinceTo, cityTo,
						districtTo);
				_holder.item_to.setText(to);

				String carTypeId = item.getString("carTypeId");
				_holder.item_trucktype.setText(getTruckTypeShowById(carTypeId));

				String carNum = item.getString("carNum");
				_holder.item_num.setText(carNum + "辆");

				String cargoTypeIds = item.getString("cargoTypeIds");
				_holder.item_desc.setText(getGoodsTypeShowByIds(cargoTypeIds));

				 // A value of 1 marks a revoked record. A missing key throws, and the catch below
				 // leaves the row partly filled.
				 int isRepeal = item.getInt("isRepeal");

				Resources resources = _fragment.getActivity().getResources();

				long time = item.getLong("createTime");
				_holder.item_time.setText(CommonUtils.getTimeShow(time));


				// Only-show mode is checked before delete mode, so it wins when both are set.
				// Because rows are reused, each branch must reset visibility, clickability and
				// colour.
				if (_onlyShowMode) { // 只显示信息模式
					_holder.item_img.setVisibility(View.GONE);// 复用的行可能带着删除模式的勾选图
					if(isRepeal==1){
						_holder.item_state.setVisibility(View.VISIBLE);
					}else{
						_holder.item_state.setVisibility(View.GONE);
					}
					// setClickable(false) comes after any listener set earlier on a reused view,
					// so old listeners cannot fire in this mode.
					_holder.item_remove.setClickable(false);
					_holder.item_remove.setTextColor(resources
							.getColor(R.color.txtcolor_normal_light));
					_holder.item_edit.setClickable(false);
					_holder.item_edit.setTextColor(resources
							.getColor(R.color.txtcolor_normal_light));
				} else if (_deleteMode) {// 删除信息模式
					
					_holder.item_img.setVisibility(View.VISIBLE);
					// This needs _selected to be at least as long as the data. initSelected
					// guarantees that, but an array passed to setSelected may not.
					if (_selected[position]) {
						_holder.item_img.setImageResource(R.drawable.choose_ok);
					} else {
						_holder.item_img.setImageResource(R.drawable.choose_no);
					}

					_holder.item_state.setVisibility(View.GONE);
					
					_holder.item_remove.setClickable(false);
					_holder.item_remove.setTextColor(resources
							.getColor(R.color.txtcolor_normal_light));
					_holder.item_edit.setClickable(false);
					_holder.item_edit.setTextColor(resources
							.getColor(R.color.txtcolor_normal_light));
				} else {// 普通模式
					_holder.item_img.setVisibility(View.GONE);

					_holder.item_edit.setClickable(true);
					_holder.item_edit.setTextColor(resources
							.getColor(R.color.btn_blue_gray));
					// The listener captures the position at bind time, so it acts on the record
					// shown now and not on any earlier use of this view.
					_holder.item_edit.setOnClickListener(new editListener(
							position));

					// A revoked record cannot be revoked again: the remove action is greyed out
					// and gets no new listener.
					if (isRepeal == 1) {// 已撤销车源
						_holder.item_state.setVisibility(View.VISIBLE);
						_holder.item_state.setImageResource(R.drawable.state_removed);
						_holder.item_remove.setClickable(false);
						_holder.item_remove.setTextColor(resources
								.getColor(R.color.txtcolor_normal_light));
					} else {
						_holder.item_state.setVisibility(View.GONE);
						_holder.item_remove.setClickable(true);
						_holder.item_remove.setTextColor(resources
								.getColor(R.color.btn_blue_gray));
						_holder.item_remove.setOnClickListener(new removeListener(
								position));
					}
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return convertView;
	}

	/**
	 * Does nothing if the mode is unchanged, so selections survive repeated calls with the same
	 * value.
	 */
	public void setDeleteMode(boolean deleteMode) {
		if (deleteMode != _deleteMode) {
			_deleteMode = deleteMode;
			initSelected();
			notifyDataSetChanged();
		}
	}

	/**
	 * This does not refresh the list; rows change only on the next redraw.
	 */
	public void setOnlyShowMode(boolean onlyShowMode) {
		_onlyShowMode = onlyShowMode;
	}

	private void initSelected() {
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	/**
	 * Ignored outside delete mode. The array is stored as passed, and its indexes must match list
	 * positions.
	 */
	public void setSelected(boolean[] selected) {
		if (_deleteMode) {
			_selected = selected;
			notifyDataSetChanged();
		}
	}

	/**
	 * Parses the cached type list on the first call and keeps it for later rows. Missing cache
	 * data is not stored, so later calls try again. Returns an empty string when there is no data,
	 * no matching id, or a parse error.
	 */
	private String getTruckTypeShowById(String carTypeId) {
		try {
			if (truckTypeInfo == null) {
				String data = InfoKeeper.getData("TruckTypeInfo");
				if (data == null)// 没有本地数据，默认显示空
					return "";

				truckTypeInfo = new JSONArray(data);
			}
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

	private String getGoodsTypeShowByIds(String ids) {
		try {
			if (goodsTypeInfo == null) {
				String data = InfoKeeper.getData("GoodsTypeInfo");
				if (data == null)// 没有本地数据，默认显示空
					return "";

				goodsTypeInfo = new JSONArray(data);
			}

			// The first part is never matched, because the loop below starts at 1. For ",2,5" the
			// parts are ["", "2", "5"], and only "2" and "5" are looked up.
			String idParts[] = ids.split(",");
			
			int typeLen = idParts.length;
			int typesLen = goodsTypeInfo.length();
			// For example, with 4 known types, ",1,2,3,4" splits into 5 parts and gets the
			// all-categories label. The part count is compared without checking the ids
			// themselves.
			if(typeLen==typesLen+1){//id包含了所有的类型
				return "全部类别";
			}
			
			String goodsNames = "";
		    
			// Names follow the order of the ids. An id that is not found is skipped, and an id
			// that matches several entries adds each match.
			for (int k = 1; k < typeLen; k++) {
				for (int i = 0; i < typesLen; i++) {
					JSONObject jsonObject = goodsTypeInfo.getJSONObject(i);
					String id = jsonObject.getString("id");
					if (id.equals(idParts[k])) {
						String goodsName = jsonObject.getString("name");
						goodsNames=goodsNames.concat(goodsName)+"，";
					}
				}
					
			}
			// Drops the last full-width separator. For ids matching A and B this turns "A，B，" into
			// "A，B". An empty result stays empty.
			int length = goodsNames.length();
			if(length>0){
				goodsNames=goodsNames.substring(0,length-1);
			}
			return goodsNames;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Caches the row's child views in the view tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		LinearLayout item_baseLinearLayout;
		TextView item_from;
		TextView item_to;
		TextView item_num;
		TextView item_desc;
		TextView item_trucktype;
		TextView item_time;
		TextView item_edit;
		TextView item_remove;
		ImageView item_state;
		ImageView item_img;
	}

	class editListener implements View.OnClickListener {
		private int position;

		editListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			_fragment.publishTruck_edit(position);
		}
	}

	/**
	 * Asks for confirmation first. Only the positive button calls publishTruck_remove; cancel just
	 * closes the dialog.
	 */
	class removeListener implements View.OnClickListener {
		private int position;
		
		removeListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			String show = "您确定要撤销该条已发布本条车源信息？";
			AlertDialog dialogIn = new AlertDialog.Builder(
					_fragment.getActivity())
					.setTitle("撤销提醒")
					.setMessage(show)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									_fragment.publishTruck_remove(position);
									dialog.dismiss();
								}
							})
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			dialogIn.show();

		}
	}

}
