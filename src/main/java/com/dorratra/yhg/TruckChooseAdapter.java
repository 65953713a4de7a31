/*
 * List adapter that renders each truck JSON object as a row showing plate, load, volume and type,
 * and marks at most one row as chosen by index. _indexShow comes from the constructor or from
 * refreshData and is compared with each position in getView. Row views are recycled through a
 * ViewHolder stored as the view's tag.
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

public class TruckChooseAdapter extends BaseAdapter {
    /**
     * Reused as scratch space on every getView call; it does not belong to any single row.
     */
    private ViewHolder _holder;
    private Context _context;
    /**
     * Starts empty, and null arguments never replace it, so getCount never sees null.
     */
    private JSONArray _data=new JSONArray();
    private int _indexShow=-1;
    
    public TruckChooseAdapter(Context context, JSONArray data){
        this._context=context;
        if(data!=null){
            this._data=data;
        }
    }
    public TruckChooseAdapter(Context context, JSONArray data, int indexSelect){
        this._context=context;
        if(data!=null){
            this._data=data;
        }
        this._indexShow=indexSelect;
    }
    /**
     * Notifies only when new data is given; a null argument does nothing.
     */
    public void refreshData(JSONArray data){
        if(data!=null){
            this._data=data;
            this.notifyDataSetChanged();
        }
    }
    /**
     * Always notifies, even when data is null, because the highlighted index may have changed.
     */
    public void refreshData(JSONArray data,int index){
        if(data!=null){
            this._data=data;
        }
        this._indexShow=index;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return _data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // A position at or past the count returns null instead of throwing.
        if(position<getCount()){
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
            convertView=View.inflate(_context, R.layout.truck_choose_item, null);
            
            _holder = new ViewHolder();
            _holder.item_title=(TextView)convertView.findViewById(R.id.truck_choose_item_title);
            _holder.item_title_2=(TextView)convertView.findViewById(R.id.truck_choose_item_title_2);
            _holder.item_weight=(TextView)convertView.findViewById(R.id.truck_choose_item_weight);
            _holder.item_space=(TextView)convertView.findViewById(R.id.truck_choose_item_space);
            _holder.item_desc=(TextView)convertView.findViewById(R.id.truck_choose_item_desc);
            _holder.item_img=(ImageView)convertView.findViewById(R.id.truck_choose_item_img);
            convertView.setTag(_holder);
        }
        
        // The icon is reset on every bind, because a recycled view may still show the chosen icon
        // of another position.
        if(position==_indexShow){
            _holder.item_img.setImageResource(R.drawable.choose_ok);
        }else{
            _holder.item_img.setImageResource(R.drawable.choose_no);
        }
        try {
            JSONObject item=getItem(position);
            
            String title=item.getString("licensePlateHead");
            _holder.item_title.setText(title);
            
            // The plate tail is optional: an empty value gives a blank field, and any other value
            // is wrapped in parentheses, e.g. "A" becomes "(A)".
            String title_2=CommonUtils.getString(item, "licensePlateTail");
            if("".equals(title_2)){
                _holder.item_title_2.setText("");
            }else{
                _holder.item_title_2.setText("("+title_2+")");
            }
            
            // Weight and volume are shown as given with units appended, e.g. "10" becomes "10吨".
            String weight=item.getString("weightTon");
            _holder.item_weight.setText(weight+"吨");
            
            String space=item.getString("spaceStere");
            _holder.item_space.setText(space+"m³");
            
            String desc=item.getString("carTypeName");
            _holder.item_desc.setText(desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder{
    	TextView item_title;
    	TextView item_title_2;
    	TextView item_weight;
    	TextView item_space;
    	TextView item_desc;
    	ImageView item_img;
    }
}
