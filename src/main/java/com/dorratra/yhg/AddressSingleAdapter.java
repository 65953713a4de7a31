/*
 * Backs a ListView of plain names and colours one row, the highlighted index, in the orange theme
 * colour and the rest in the normal text colour. The index starts at 0, so the first row stays
 * highlighted until refreshData(data, index) moves it.
 */
package com.dorratra.yhg;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddressSingleAdapter extends BaseAdapter {

	private Context _context;
	private List<String> _data;
	private ViewHolder _holder;
	
	//高亮显示的选中项
	private int _indexShow = 0;
	
	private class ViewHolder{
		TextView item_title;
	}
	
	/**
	 * A null list leaves an empty list, so getCount and getItem never see null.
	 */
	public AddressSingleAdapter(Context context, List<String> data) {
		_data = new ArrayList<String>();
		_context = context;
		
		if (data != null) {
			_data = data;
		}
	}
	
	/**
	 * A null list is ignored and causes no redraw.
	 */
	public void refreshData(List<String> data){
		if (data != null) {
			_data = data;
			notifyDataSetChanged();
		}
	}
	
	public void refreshData(List<String> data , int index){
		if (data != null) {
			_data = data;
		}
		// The index changes and the list redraws even when data is null, which lets callers move
		// the highlight without touching the rows.
		_indexShow = index;
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public String getItem(int position) {
		// A position past the end returns an empty string instead of throwing.
		return position < getCount() ? _data.get(position) : "";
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
			convertView = View.inflate(_context, R.layout.address_fragment_item, null);
			_holder = new ViewHolder();
			_holder.item_title = (TextView) convertView.findViewById(R.id.address_fragment_item_text);
			convertView.setTag(_holder);
		}
		
		Resources resource = _context.getResources();
		
		// Both branches set a colour because a recycled row keeps the colour from its previous
		// position.
		if(position == _indexShow){
			_holder.item_title.setTextColor(resource.getColor(R.color.orange_yhg));
		}else{
			_holder.item_title.setTextColor(resource.getColor(R.color.txtcolor_normal));
		}
		
		_holder.item_title.setText(getItem(position));
		
		return convertView;
	}

	

}
