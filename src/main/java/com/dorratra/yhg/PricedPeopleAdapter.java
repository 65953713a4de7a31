/*
 * Adapter that renders each price quote from a shared JSONArray as one list row. Each row shows
 * the quoter's name, time and a ¥-prefixed price. A badge, description and avatar are chosen from
 * quoteCompanyId and userType. The order button starts OrderingActivity and the identity link
 * starts IdentityShowActivity, both through the owning PricedPeopleActivity's
 * startActivityForResult. That makes the activity's onActivityResult the place where their results
 * arrive. The constructor initializes the ImageLoader singleton and the display options used for
 * all images.
 */
package com.dorratra.yhg;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.config.ConfigInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PricedPeopleAdapter extends BaseAdapter {

	/**
	 * Typed as PricedPeopleActivity rather than Context because the listeners read its goodsInfo
	 * field and start activities for a result on it.
	 */
	private PricedPeopleActivity _context;
	private JSONArray _data = new JSONArray();
	private int _indexShow = -1;

	/**
	 * When false, every bound row hides its order button.
	 */
	private boolean _canOrder = true;
	
	/**
	 * A single holder field, reassigned at the start of each getView before any row is bound.
	 */
	private ViewHolder _holder;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	public PricedPeopleAdapter(PricedPeopleActivity context, JSONArray data, boolean canOrder) {
		_context = context;
		_canOrder = canOrder;
		
		if (data != null) {
			_data = data;
		}
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration loaderConfiguration = ImageLoaderConfiguration.createDefault(_context);
		imageLoader.init(loaderConfiguration);
		
		// default_head appears while an image loads and when the URL is empty. Downloaded images
		// are cached on disk.
		displayImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnLoading(R.drawable.default_head)
		.cacheOnDisk(true)
		.build();
	}

	public void setCanOrder(boolean canOrder) {
		_canOrder = canOrder;
		notifyDataSetChanged();
	}
	
	/**
	 * A null array is ignored without a redraw. Passing the same array again still redraws, which
	 * is how appended rows appear.
	 */
	public void refreshData(JSONArray data) {
		if (data != null) {
			_data = data;
			notifyDataSetChanged();
		}
	}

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
		// Returns null for a position past the end or an element that is not an object.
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
		// The row id is simply the position, since items carry no numeric id here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse the holder stored in their tag and skip inflation and the view
		// lookups.
		if (convertView != null) {
			_holder = (ViewHolder)convertView.getTag();
		} else {
			convertView = View.inflate(_context, R.layout.priced_people_item, null);
			
			_holder = new ViewHolder();
			_holder.item_name = (TextView) convertView.findViewById(R.id.priced_people_item_name);
			_holder.item_identity = (TextView) convertView.findViewById(R.id.priced_people_item_identity);
			_holder.item_desc = (TextView) convertView.findViewById(R.id.priced_people_item_desc);
			_holder.item_price = (TextView) convertView.findViewById(R.id.priced_people_item_price);
			_holder.item_order = (TextView) convertView.findViewById(R.id.priced_people_item_order);
			_holder.item_infotime = (TextView) convertView.findViewById(R.id.priced_people_item_infotime);
			_holder.item_head = (ImageView) convertView.findViewById(R.id.priced_people_item_head);
			_holder.item_biaoqian = (ImageView) convertView.findViewById(R.id.priced_people_item_biaoqian);
			
			convertView.setTag(_holder);
		}
		
		// A missing required key stops binding this row at that key. The views not yet set keep
		// whatever they held before.
		try {
			JSONObject infoObj = getItem(position);
			
			String realName = infoObj.getString("realName");
			_holder.item_name.setText(realName);
			_holder.item_identity.setText("认证详情");
			
			// Both idcard and companyName are read for every row, but only one becomes the
			// description, depending on the branch below.
			String idcard = infoObj.getString("idcard");
			
			String companyName = infoObj.getString("companyName");
			
			long createTime = infoObj.getLong("createTime");
			_holder.item_infotime.setText(CommonUtils.getTimeShow2(createTime));
			
			String quote = infoObj.getString("quote");
			// For example, a quote of "1500" is shown as "¥1500".
			_holder.item_price.setText("¥"+quote);
			
			String quoteCompanyId = CommonUtils.getString(infoObj, "quoteCompanyId");			
			String logoSmallshow = infoObj.getString("logoSmallShow");
			String faceUrlSmallShow = infoObj.getString("faceUrlSmallShow");
			// This company id always gets the biaoqian_qiey badge, the company name and the logo,
			// whatever the userType. Other rows branch on userType.
			if("2016dingli000001".equals(quoteCompanyId)) {
				imageLoader.displayImage("drawable://" + R.drawable.biaoqian_qiey, _holder.item_biaoqian, displayImageOptions);
				_holder.item_desc.setText(companyName);
				imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
			} else {
				int userType = infoObj.getInt("userType");
				if(userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_team_admin) {
					imageLoader.displayImage("drawable://" + R.drawable.biaoqian_chedui, _holder.item_biaoqian, displayImageOptions);
					_holder.item_desc.setText(idcard);
					imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
				} else if(userType == ConfigInfo.UserType_company || userType ==ConfigInfo.UserType_company_admin) {
					imageLoader.displayImage("drawable://" + R.drawable.biaoqian_qiey, _holder.item_biaoqian, displayImageOptions);
					_holder.item_desc.setText(companyName);
					imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
				} else {
					// Any userType outside the team and company groups gets the biaoqian_geren
					// badge, the id card text and the face photo instead of the logo.
					imageLoader.displayImage("drawable://" + R.drawable.biaoqian_geren, _holder.item_biaoqian, displayImageOptions);
					_holder.item_desc.setText(idcard);
					imageLoader.displayImage(faceUrlSmallShow, _holder.item_head, displayImageOptions);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		if (_canOrder) {
			// A new listener is bound on every getView, so a recycled row always acts on its
			// current position.
			_holder.item_order.setOnClickListener(new orderListener(position));
		} else {
			_holder.item_order.setVisibility(View.GONE);
		}
		
		_holder.item_identity.setOnClickListener(new renzhengListener(position));
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		TextView item_name;
		TextView item_identity;
		TextView item_desc;
		TextView item_price;
		TextView item_order;
		TextView item_infotime;
		ImageView item_head;
		ImageView item_biaoqian;
	}
	
	/**
	 * Sends the chosen quote and the goods item as JSON strings. A RESULT_OK comes back to
	 * PricedPeopleActivity, which then finishes with "toOrder".
	 */
	class orderListener implements View.OnClickListener {
		private int position;
		orderListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(_context, OrderingActivity.class);
			intent.putExtra("priceInfo", getItem(position).toString());
			intent.putExtra("goodsInfo", _context.goodsInfo.toString());
			_context.startActivityForResult(intent, PricedPeopleActivity.RequestCode_to_OrderingActivity);
		}
	}
	
	/**
	 * Uses the same extra keys as PricedGoodsShowActivity.renzheng_click, but fills them from the
	 * quoter's ids instead of the goods owner's.
	 */
	class renzhengListener implements View.OnClickListener {
		private int position;
		renzhengListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View arg0) {
			try {
				JSONObject obj = getItem(position);
				
				String quoteCompanyId = CommonUtils.getString(obj, "quoteCompanyId");
				String quoteUserId = CommonUtils.getString(obj, "quoteUserId");
				int userType = obj.getInt("userType");
				
				Intent intent = new Intent(_context, IdentityShowActivity.class);
				intent.putExtra("belongUserId", quoteUserId);
				intent.putExtra("belongCompanyId", quoteCompanyId);
				intent.putExtra("userType", userType);
				_context.startActivityForResult(intent, PricedPeopleActivity.RequestCode_to_IdentityShowActivity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
