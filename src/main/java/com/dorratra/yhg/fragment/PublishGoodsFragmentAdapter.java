/*
 * Binds a JSON array of published goods-source records to a list, one row per record plus one
 * trailing row whose content is hidden. getView reuses or inflates a row through ViewHolder, fills
 * in route, cargo, truck type, quote count and time, then applies one of three modes: read-only,
 * delete selection or normal. Each mode decides which row controls are clickable, how they are
 * coloured and which listener they get. The listeners call back into the owning fragment for edit
 * and remove, the remove call coming only after a confirmation dialog, or open
 * PricedPeopleActivity. The selection flags in _selected are reset whenever the data or the delete
 * mode changes.
 */
package com.dorratra.yhg.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.PricedPeopleActivity;
import com.dorratra.yhg.R;
import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishGoodsFragmentAdapter extends BaseAdapter{

	/**
	 * Starts as an empty array so getCount works before any data arrives; the list then shows only
	 * the hidden trailing row.
	 */
	private JSONArray _data = new JSONArray();
	private PublishGoods_Fragment _fragment;
	/**
	 * Rebound on every getView call, so it only refers to the row being bound during that call.
	 */
	private ViewHolder _holder;
	private int _indexShow = -1;
	/**
	 * One flag per record, indexed by list position; only read in delete mode.
	 */
	private boolean[] _selected;
	private boolean _deleteMode = false;
	private boolean _onlyShowMode = false;
	/**
	 * Parsed from InfoKeeper on the first lookup that finds stored data and kept from then on, so
	 * later changes to the stored list are not picked up.
	 */
	private JSONArray truckTypeInfo = null;
	
	/**
	 * With null data, _data stays empty and _selected stays null until a refresh or a delete-mode
	 * toggle creates it.
	 */
	public PublishGoodsFragmentAdapter(PublishGoods_Fragment fragment,JSONArray data){
		_fragment = fragment;
		if(data!=null){
			_data = data;			
			initSelected();			
		}
	}
	
	/**
	 * A null array is ignored completely, with no redraw; otherwise the data is replaced and all
	 * selections are cleared.
	 */
	public void refreshData(JSONArray data){
		if(data!=null){
			_data = data;
			initSelected();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike the other overload, this stores the index and redraws even when data is null; in that
	 * case the existing selections are kept.
	 */
	public void refreshData(JSONArray data,int index){
		if(data!=null){
			_data = data;
			initSelected();
		}
		_indexShow = index;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// For example, 3 records give 4 rows, and position 3 is the hidden one.
		return _data.length() + 1;//因为最下面有个最后一行！
	}

	@Override
	public JSONObject getItem(int position) {
		// The check lets through position _data.length(), the trailing row; getJSONObject then
		// throws, the exception is logged and null is returned.
		if(position < getCount()){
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
	
		if(convertView!=null){
			_holder = (ViewHolder) convertView.getTag();
		}else {
			convertView = View.inflate(_fragment.getActivity(),
					R.layout.publish_goods_source_item, null);
			_holder = new ViewHolder();
			_holder.item_baseLinearLayout =(LinearLayout) convertView.findViewById(R.id.publish_goods_source_item_base);
			_holder.item_from = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_from);
			_holder.item_to = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_to);
			_holder.item_state = (ImageView) convertView
					.findViewById(R.id.publish_goods_source_item_state);
			_holder.item_goods = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_goods);
			_holder.item_truckType = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_truckType);
			_holder.item_num = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_num);
			_holder.item_time = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_time);
			_holder.item_edit = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_edit);
			_holder.item_remove = (TextView) convertView
					.findViewById(R.id.publish_goods_source_item_remove);
			_holder.item_img = (ImageView) convertView
					.findViewById(R.id.publish_goods_source_item_img);
			convertView.setTag(_holder);
		}
		
		//最后一行不显示-设置不可见
		if(position == getCount()-1){
			// Only the base layout is hidden and nothing is rebound, so a reused view keeps its
			// old texts underneath.
			_holder.item_baseLinearLayout.setVisibility(View.GONE);
		}else{
			_holder.item_baseLinearLayout.setVisibility(View.VISIBLE);
		
		// A missing key throws here, and every field after it keeps whatever a reused row showed
		// before.
		try {
			JSONObject item = getItem(position);
			String provinceFrom = item.getString("provinceFrom");
			String cityFrom = item.getString("cityFrom");
			String districtFrom = item.getString("districtFrom");
			String from = AddressUtils.addressShow_cd(provinceFrom, cityFrom,districtFrom);
			_holder.item_from.setText(from);
			String provinceTo = item.getString("provinceTo");
			String cityTo = item.getString("cityTo");
			String districtTo = item.getString("districtTo");
			String to = AddressUtils.addressShow_cd(provinceTo, cityTo,districtTo);
			_holder.item_to.setText(to);
			String goods = item.getString("cargoName");
			_holder.item_goods.setText(goods);
			String carTypeId = item.getString("carTypeId");
			_holder.item_truckType.setText(getTruckTypeShowById(carTypeId));
			String num = item.getString("quotationNum");
			_holder.item_num.setText("报价人数："+num);
			
			// A value of 1 marks a record whose publication was revoked.
			int isRepeal = item.getInt("isRepeal");
			Resources r = _fragment.getActivity().getResources();
			
			long time = item.getLong("createTime");
			_holder.item_time.setText(CommonUtils.getTimeShow(time));
			
			// Read-only is checked before delete mode, so it wins when both flags are set.
			if(_onlyShowMode){//只读查看模式
				_holder.item_img.setVisibility(View.GONE);//复用的行可能带着删除模式的勾选图
				if(isRepeal==1){
					//显示已删除的状态
					_holder.item_state.setVisibility(View.VISIBLE);
				}else{
					_holder.item_state.setVisibility(View.GONE);
				}
				//报价人数
				_holder.item_num.setClickable(true);
				// A fresh listener is created on each bind so that it captures this row's current
				// position.
				_holder.item_num.setOnClickListener(new pricedPeopleListener(position));
				//移除按钮不可用
				_holder.item_remove.setClickable(false);
				// setClickable(false) blocks clicks only until setOnClickListener is called again,
				// because setting a listener makes the view clickable again.
				_holder.item_remove.setTextColor(r.getColor(R.color.txtcolor_normal_light));
				//编辑按钮不可用
				_holder.item_edit.setClickable(false);
				_holder.item_edit.setTextColor(r.getColor(R.color.txtcolor_normal_light));
			}else if(_deleteMode){//删除货源时
				_holder.item_img.setVisibility(View.VISIBLE);
				// Requires _selected to have at least _data.length() entries; initSelected
				// guarantees this, but an array passed to setSelected must also meet it.
				if(_selected[position]){
					_holder.item_img.setImageResource(R.drawable.choose_ok);
				}else{
					_holder.item_img.setImageResource(R.drawable.choose_no);
				}
				_holder.item_state.setVisibility(View.GONE);
				//移除按钮不可用
				_holder.item_remove.setClickable(false);
				_holder.item_remove.setTextColor(r.getColor(R.color.txtcolor_normal_light));
				//报价人数不可用
				_holder.item_num.setClickable(false);
				//编辑按钮不可用
				_holder.item_edit.setClickable(false);
				_holder.item_edit.setTextColor(r.getColor(R.color.txtcolor_normal_light));
			}else{//正常状态
				_holder.item_img.setVisibility(View.GONE);
				//报价人数可查看
				_holder.item_num.setClickable(true);
				_holder.item_num.setOnClickListener(new pricedPeopleListener(position));
				//编辑按钮可用
				_holder.item_edit.setClickable(true);
				_holder.item_edit.setTextColor(r.getColor(R.color.btn_blue_gray));
				// Editing is offered even for revoked records; only removal depends on isRepeal.
				_holder.item_edit.setOnClickListener(new editListener(position));
				//区分已撤销和未撤销
				if(isRepeal==1){//已移除
					_holder.item_state.setVisibility(View.VISIBLE);
					_holder.item_state.setImageResource(R.drawable.state_removed);
					//移除按钮不可用
					_holder.item_remove.setClickable(false);
					_holder.item_remove.setTextColor(r.getColor(R.color.txtcolor_normal_light));
				}else{//未移除时可以操作			
					_holder.item_state.setVisibility(View.GONE);
					//移除按钮可用
					_holder.item_remove.setClickable(true);
					_holder.item_remove.setTextColor(r.getColor(R.color.btn_blue_gray));
					// Only non-revoked records get a live remove action.
					_holder.item_remove.setOnClickListener(new removeListener(position));
				}				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		return convertView;
	}
	
	/**
	 * Linear search by id; returns the matching name, or "" when no list is stored, no id matches
	 * or parsing fails.
	 */
	private String getTruckTypeShowById(String carTypeId) {
		String show = "";
		try{
			if(truckTypeInfo==null){				
				String truckTypeInfoStr = InfoKeeper.getData("TruckTypeInfo");				
				if(truckTypeInfoStr!=null){
					// The list is cached only after a successful read, so an empty store is
					// checked again on the next call.
					truckTypeInfo = new JSONArray(truckTypeInfoStr);
				}else{
					return "";
				}
			}
			for(int i=0;i<truckTypeInfo.length();i++){
				JSONObject typeInfo = truckTypeInfo.getJSONObject(i);
				String id = typeInfo.getString("id");
				if(id.equals(carTypeId)){
					return typeInfo.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return show;
	}
	
	private class ViewHolder {
		LinearLayout item_baseLinearLayout;
        TextView item_from;//货源始发地
        TextView item_to;//货源目的地
		ImageView item_state;   //货源状态
		TextView item_goods;  //货物信息
		TextView item_truckType;//货物对应的车型
		TextView item_num;//报价人数
		TextView item_time;//货源发布时间
		TextView item_edit;//编辑
		TextView item_remove;//删除
		ImageView item_img;//编辑模式下显示选中与未选中图片
	}
	
	public void setOnlyShowMode(boolean isOnlyShow){
		this._onlyShowMode = isOnlyShow;
	}
	
	public void setDeleteMode(boolean isDeleteMode){
		// Clears selections only on a real change, so each switch into or out of delete mode
		// starts with nothing selected.
		if(isDeleteMode!=_deleteMode){
			_deleteMode = isDeleteMode;
			initSelected();
			notifyDataSetChanged();
		}
	}
	
	private void initSelected(){
		_selected = new boolean[_data.length()];
		for(int i=0;i<_selected.length;i++){
			_selected[i] = false;
		}
	}
	
	/**
	 * Ignored outside delete mode; the caller's array is stored by reference, so its later edits
	 * show after the next redraw.
	 */
	public void setSelected(boolean[] selected){
		if(!_deleteMode)return;
		_selected = selected;
		notifyDataSetChanged();
	}
	
	//设置编辑点击事件
	class editListener implements View.OnClickListener{
		
		/**
		 * This is the position at bind time and indexes into the data the fragment holds.
		 */
		private int position;
		editListener(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			_fragment.publishGoods_edit(position);
		}
	}
	
	//设置移除点击事件
	class removeListener implements View.OnClickListener{
		private int position;
		removeListener(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v) { //设置点击事件
			String show = "您确定要撤销发布本条货源信息？";
			// Removal happens only from the positive button; the neutral button just dismisses the
			// dialog.
			AlertDialog dialogIn = new AlertDialog.Builder(_fragment.getActivity())
					.setTitle("撤销提醒").setMessage(show)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() { //设置确定按钮
						public void onClick(DialogInterface dialog,int which) { //处理确定按钮点击事件
							_fragment.publishGoods_remove(position);
							dialog.dismiss();
						}
					})
					.setNeutralButton("取消", new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dia, int which) {
		                            dia.dismiss();
		                        }
		                    })
					.create(); //创建确认对话框
			dialogIn.show();
		}
	}
	
	//设置已报价人点击事件
	class pricedPeopleListener implements View.OnClickListener{
		
		private int position;
		
		pricedPeopleListener(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			try {
				JSONObject goods = getItem(position);
				// Reads the quote count from the current data at click time, so a count of zero
				// only shows a toast.
				int num = goods.getInt("quotationNum");
				
				Activity activity = _fragment.getActivity();
				if(num>0){//显示已报价人信息
					Intent i = new Intent(activity,
							PricedPeopleActivity.class);
					// The whole record goes to the next screen as a JSON string.
					i.putExtra("goodsInfo", getItem(position).toString());
					// The result comes back to the activity's onActivityResult under request code
					// 126, not to the fragment.
					activity.startActivityForResult(i, 126);
				}else{
					CommonUtils.showToast(activity, "目前还没有人对您的该条货源报价！");
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
	}
		
}
