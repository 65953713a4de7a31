/*
 * Shows each entry of the activity's JSONArray as a name and an image chosen by its boolean state.
 * Tapping the image calls stateChange on the owning PairGoodsActivity with the row's position,
 * which is why the adapter holds that activity type and not a plain Context.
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

public class PairGoodsAdapter extends BaseAdapter {

	private PairGoodsActivity context;
	private JSONArray data = new JSONArray();

	public PairGoodsAdapter(PairGoodsActivity context, JSONArray data) {
		this.context = context;
		if (data != null) {
			this.data = data;
		}
	}

	public void refreshData(JSONArray data) {
		if (data != null) {
			this.data = data;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject item = null;
		try {
			// An index out of range makes getJSONObject throw, so this logs and returns null.
			item = data.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.pair_goods_item, null);
			// The ViewHolder constructor tags the view itself, so getTag below works for both new
			// and reused views.
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();

		JSONObject item = this.getItem(position);
		try {
			String name = item.getString("name");
			holder.text_TextView.setText(name);
			boolean state = item.getBoolean("state");
			if(state){
				holder.img_ImageView.setImageResource(R.drawable.yhg);
			}else{
				holder.img_ImageView.setImageResource(R.drawable.add_img_base);
			}
			// A new listener is set each time a row is bound, so a reused view reports the
			// position it shows now and not the one it was first created for.
			holder.img_ImageView.setOnClickListener(new stateListener(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		ImageView img_ImageView;
		TextView text_TextView;

		public ViewHolder(View view) {
			img_ImageView = (ImageView) view
					.findViewById(R.id.pair_goods_item_img);
			text_TextView = (TextView) view
					.findViewById(R.id.pair_goods_item_text);
			view.setTag(this);
		}
	}
	
	/**
	 * Keeps the position captured when the row was bound and passes it to stateChange on click.
	 */
	class stateListener implements android.view.View.OnClickListener{  
	    private int position;  
	      
	    stateListener(int position){  
	        this.position = position;  
	    }  
	      
	    @Override  
	    public void onClick(View v) {
	    	context.stateChange(position);
	    }
	}
}
