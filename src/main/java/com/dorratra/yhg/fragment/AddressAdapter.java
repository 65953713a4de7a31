/*
 * Backs a ListView of plain strings, one text row per entry, with at most one row drawn in the
 * highlight colour and the rest in the normal colour. The highlighted position is kept in
 * _indexShow and moved with refreshData, which can also swap the list and asks the list view to
 * redraw.
 */
package com.dorratra.yhg.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratra.yhg.R;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter{
	
	private Context _context;
	private List<String> _data = new ArrayList<String>();
	private ViewHolder _holder;
	/**
	 * Position drawn in orange. -1 matches no row, and hasAll starts it at 0 so the first row is
	 * highlighted.
	 */
	private int _indexShow = -1;
	
	public AddressAdapter(Context context,List<String> data,boolean hasAll)
	{
		if(hasAll)
			_indexShow = 0;
		
		_context = context;
		if(data != null)
			_data = data;		
	}
	
	public void refreshData(List<String> data)
	{
		if(data != null)
		{
			_data = data;
			this.notifyDataSetChanged();	
		}
	}
	
	/**
	 * A null list keeps the current data, so callers can pass null just to move the highlight.
	 */
	public void refreshData(List<String> data,int index)
	{
		if(data != null)
		{
			_data = data;		
		}
			
		_indexShow = index;
		this.notifyDataSetChanged();	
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
		
		// A recycled row already carries its ViewHolder as a tag, so its text view is not looked
		// up again.
		if(convertView != null)
		{
			_holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = View.inflate(_context,R.layout.address_fragment_item, null);	
			
			_holder = new ViewHolder();
			_holder.item_title=(TextView)convertView.findViewById(R.id.address_fragment_item_text);
			convertView.setTag(_holder);
		}
		
		Resources resources = _context.getResources();
		if(position == _indexShow)
		{			
			_holder.item_title.setTextColor(resources.getColor(R.color.orange_yhg));
		}
		else
		{
			_holder.item_title.setTextColor(resources.getColor(R.color.txtcolor_normal));
		}
		
		String item = getItem(position);	
		
		_holder.item_title.setText(item);
		
		return convertView;
	}
	
	private class ViewHolder
	{
		TextView item_title;
	}

}
