/*
 * A list adapter over a JSONArray of objects; each row shows the object's "name" and a choose_ok
 * or choose_no image, taken from a boolean array parallel to the data. refreshData replaces the
 * data and resets that array to all false at the new length. setSelected swaps in the caller's
 * array and redraws, so the calling screen decides which rows are selected.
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

/**车辆类型Adapter*/
public class TruckTypeAdapter extends BaseAdapter {
	/**
	 * Starts empty, so with null constructor data getCount is 0 and _selected stays null without
	 * getView ever reading it.
	 */
	private JSONArray _data=new JSONArray();
	private boolean[] _selected;
	private Context _context;
	/**显示序号*/
	private int _indexShow=-1;
	
	/**
	 * One holder field, reassigned on each getView call from the recycled row's tag or a newly
	 * inflated one.
	 */
	private ViewHolder _holder;
	private class ViewHolder {
		TextView item_title;
		ImageView item_img;
	}
	
	public TruckTypeAdapter(Context c, JSONArray data){
		_context=c;
		if(data!=null){
			_data=data;
			initSelected();
		}
	}
	
	/**刷新数据*/
	public void refreshData(JSONArray data) {
		if(data!=null){
			_data=data;
			initSelected();
			notifyDataSetChanged();
		}
	}
	
	/**刷新数据并设置显示序号*/
	public void refreshData(JSONArray data,int index) {
		if(data!=null){
			_data=data;
			initSelected();
		}
		_indexShow=index;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject item=null;
		// A position at or past getCount yields null rather than throwing.
		if(position<getCount()){
			try {
				item=_data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView!=null) {
			_holder= (ViewHolder)convertView.getTag();
		}else {
			convertView=View.inflate(_context, R.layout.truck_type_choose_item, null);
			_holder=new ViewHolder();
			
			_holder.item_title=(TextView)convertView.findViewById(R.id.truck_type_choose_item_title);
			_holder.item_img=(ImageView)convertView.findViewById(R.id.truck_type_choose_item_img);
			
			convertView.setTag(_holder);
		}
		
		// Requires _selected to be at least as long as the data; an array from setSelected that is
		// shorter than the data throws here.
		if(_selected[position]){
			_holder.item_img.setImageResource(R.drawable.choose_ok);
		}else{
			_holder.item_img.setImageResource(R.drawable.choose_no);
		}
		try {
			JSONObject json=getItem(position);
			String title=json.getString("name");
			_holder.item_title.setText(title);
		} catch (JSONException e){
			e.printStackTrace();
		}
		
		return convertView;
	}

	private void initSelected() {
		_selected=new boolean[getCount()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i]=false;
		}
	}

	/**
	 * Keeps the caller's array reference itself, so the caller's later writes show after the next
	 * redraw.
	 */
	public void setSelected(boolean[] selected) {
		_selected=selected;
		notifyDataSetChanged();
	}
}
