/*
 * List adapter for choosing cargo types from a JSON array of objects with id, name and details,
 * keeping one selection flag per row in _selected. The three-argument constructor preselects rows
 * from a comma-separated id string. Callers then toggle rows with refreshSelect, or keep a single
 * selection with onlySelect or refreshOnlySelect, and read the chosen objects with getSelectInfo.
 * Each change redraws the list through notifyDataSetChanged.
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

public class GoodsTypeAdapter extends BaseAdapter {

	private Context _context;
	private JSONArray _data = new JSONArray();
	private ViewHolder _holder;
	/**
	 * Parallel to _data by index; rebuilt whenever initSelected runs, so its length follows the
	 * data length at that time.
	 */
	private boolean[] _selected = null;

	public GoodsTypeAdapter(Context context, JSONArray data) {
		_context = context;
		if (data != null) {
			_data = data;
		}
		initSelected();
	}
	
	public GoodsTypeAdapter(Context context, JSONArray data,String cargoTypeIds) {
		_context = context;
		if (data != null) {
			_data = data;
		}
		initSelected();
		// One leading and one trailing comma are removed, so ",3,7," becomes "3,7" and splits into
		// 3 and 7. Each id marks the first row with an equal id; unknown ids are skipped, and a
		// repeated id marks the same row again.
		if(cargoTypeIds.startsWith(",")){
			cargoTypeIds=cargoTypeIds.substring(1, cargoTypeIds.length());
		}
		if(cargoTypeIds.endsWith(",")){
			cargoTypeIds=cargoTypeIds.substring(0, cargoTypeIds.length()-1);
		}
		int length=cargoTypeIds.length();
		try {
			if(length>0){
				String[] split=cargoTypeIds.split(",");
				for(int k=0;k<split.length;k++){
					for(int i=0;i<_data.length();i++){
						JSONObject item=_data.getJSONObject(i);
						String id=item.getString("id");
						if(id.equals(split[k])){
							_selected[i]=true;
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return _data.length();
	}

	@Override
	public JSONObject getItem(int index) {
		// An index at or past the end, or an entry that is not an object, gives null.
		if (index < getCount()) {
			try {
				return _data.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse the holder stored in their tag; _holder only refers to the row being
		// bound right now.
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context, R.layout.goods_type_choose_item, null);
			_holder = new ViewHolder();
			_holder.item_title = (TextView) convertView.findViewById(R.id.goods_type_choose_item_title);
			_holder.item_desc = (TextView) convertView.findViewById(R.id.goods_type_choose_item_desc);
			_holder.item_img = (ImageView) convertView.findViewById(R.id.goods_type_choose_item_img);
			convertView.setTag(_holder);
		}
		if(_selected[position]){
			_holder.item_img.setImageResource(R.drawable.choose_ok);
		}else{
			_holder.item_img.setImageResource(R.drawable.choose_no);
		}
		try {
		JSONObject item = getItem(position);
			String name = item.getString("name");
			_holder.item_title.setText(name);

			String desc = item.getString("details");

			_holder.item_desc.setText(desc);
		
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView item_title;
		TextView item_desc;
		ImageView item_img;
	}
	
	private void initSelected(){
		_selected = new boolean[_data.length()];
		for(int i=0;i<_selected.length;i++){
			_selected[i] = false;
		}
	}
	
	public void refreshSelect(int position){
		_selected[position] = !_selected[position];
		notifyDataSetChanged();
	}
	
	//直接根据选择内容刷新,只选中当前,其他都置成未选中
	public void onlySelect(int position){
		initSelected();
		_selected[position] = true;
		notifyDataSetChanged();
	}
	
	//选择或者刷新所选,只选中当前,其他都置成未选中
	public void refreshOnlySelect(int position){
		// The toggle is read before clearing. Tapping the selected row leaves nothing selected,
		// while tapping another row selects it alone.
		boolean flag = !_selected[position];
		initSelected();
		_selected[position] = flag;
		notifyDataSetChanged();
	}
	
	//获取所有选择信息
	public JSONArray getSelectInfo(){
		JSONArray info = new JSONArray();
		try {
			for(int i=0;i<_selected.length;i++){
				if(_selected[i]){
					info.put(_data.get(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}
