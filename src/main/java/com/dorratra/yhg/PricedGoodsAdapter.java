/*
 * Binds each JSON row of a priced-goods list to a list item showing the origin and destination,
 * load date, quote, cargo name, post time, truck type, an avatar and a badge image. Rows come from
 * _data, which refreshData replaces, and getView reuses recycled rows through a ViewHolder kept in
 * each view's tag. Images are loaded through Universal Image Loader's singleton, which the
 * constructor initialises with a default configuration. Truck type names come from a JSON array
 * stored in InfoKeeper under "TruckTypeInfo"; it is parsed on first use and cached in
 * truckTypeInfo.
 */
package com.dorratra.yhg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PricedGoodsAdapter extends BaseAdapter {

	private Context _context;

	/**
	 * Shared scratch holder, reassigned at the start of every getView call; it is only meaningful
	 * within that call.
	 */
	private ViewHolder _holder = null;

	private JSONArray _data = new JSONArray();

	/**
	 * Index recorded by the two-argument refreshData; it starts at -1.
	 */
	private int _indexShow = -1;
	
	private ImageLoader imageLoader;  
	private DisplayImageOptions displayImageOptions;  

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param data
	 *            信息
	 */
	public PricedGoodsAdapter(Context context, JSONArray data) {
		_context = context;
		// A null array keeps the empty default, so getCount returns 0 instead of throwing.
		if (data != null) {
			_data = data;
		}
		
		// The singleton is initialised here with the context's default configuration, so getView
		// can display images once an adapter exists.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration instance = ImageLoaderConfiguration.createDefault(_context);
		// 初始化ImageLoader  
		imageLoader.init(instance);  
		// default_head is shown while an image downloads and when its URI is empty, and downloaded
		// images are cached on disk.
		displayImageOptions = new DisplayImageOptions  
		        .Builder()  
		        .showImageForEmptyUri(R.drawable.default_head)// 设置图片Uri为空或是错误的时候显示的图片  
		        .showImageOnLoading(R.drawable.default_head)// 设置图片在下载期间显示的图片  
		        .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中  
		        .build();
	}

	/**
	 * 刷新数据
	 */
	public void refreshData(JSONArray data) {
		// A null array is ignored without a redraw, whereas the two-argument version below always
		// redraws.
		if (data != null) {
			_data = data;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 刷新数据,使点击item项变色
	 */
	public void refreshData(JSONArray data, int index) {
		if (data != null) {
			_data = data;
		}
		_indexShow = index;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return _data.length();
	}

	public JSONObject getItem(int position) {
		// Returns null for positions at or beyond the count, and for entries that are not JSON
		// objects, since the JSONException is caught.
		if (position < getCount()) {
			try {
				return _data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The id is just the position, so ids change whenever rows shift.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled view already carries the ViewHolder that was attached to its tag when it was
		// inflated.
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context, R.layout.priced_goods_item, null);

			_holder = new ViewHolder();
			_holder.item_form = (TextView) convertView.findViewById(R.id.priced_goods_item_from);
			_holder.item_to = (TextView) convertView.findViewById(R.id.priced_goods_item_to);
			_holder.item_time = (TextView) convertView.findViewById(R.id.priced_goods_item_time);
			_holder.item_infotime = (TextView) convertView.findViewById(R.id.priced_goods_item_infotime);
			_holder.item_price = (TextView) convertView.findViewById(R.id.priced_goods_item_price);
			_holder.item_goods = (TextView) convertView.findViewById(R.id.priced_goods_item_goods);
			_holder.item_truck = (TextView) convertView.findViewById(R.id.priced_goods_item_truck);
			_holder.item_head = (ImageView) convertView.findViewById(R.id.priced_goods_item_head);
			_holder.item_biaoqian = (ImageView) convertView.findViewById(R.id.priced_goods_item_biaoqian);

			_holder.item_imgs = new ImageView[5];
			_holder.item_imgs[0] = (ImageView) convertView.findViewById(R.id.priced_goods_item_pingfen0);
			_holder.item_imgs[1] = (ImageView) convertView.findViewById(R.id.priced_goods_item_pingfen1);
			_holder.item_imgs[2] = (ImageView) convertView.findViewById(R.id.priced_goods_item_pingfen2);
			_holder.item_imgs[3] = (ImageView) convertView.findViewById(R.id.priced_goods_item_pingfen3);
			_holder.item_imgs[4] = (ImageView) convertView.findViewById(R.id.priced_goods_item_pingfen4);

			convertView.setTag(_holder);
		}

		try {
			JSONObject item = getItem(position);

			// Every key is read with a throwing getter, so one missing key stops the binding
			// midway. For example, if "quote" is missing, the price, cargo, post-time, truck and
			// image views keep whatever the recycled view last showed.
			String provinceFrom = item.getString("provinceFrom");
			String cityFrom = item.getString("cityFrom");
			String districtFrom = item.getString("districtFrom");
			String from = AddressUtils.addressShow_cd(provinceFrom, cityFrom, districtFrom);
			_holder.item_form.setText(from);

			String provinceTo = item.getString("provinceTo");
			String cityTo = item.getString("cityTo");
			String districtTo = item.getString("districtTo");
			String to = AddressUtils.addressShow_cd(provinceTo, cityTo, districtTo);
			_holder.item_to.setText(to);

			long loadCargoAbleTime = item.getLong("loadCargoAbleTime");
			// loadCargoAbleTime is a numeric timestamp, which CommonUtils formats as
			// year-month-day after the label.
			_holder.item_time.setText("装货日期：" + CommonUtils.getTimeShow_ymd(loadCargoAbleTime));

			String quote = item.getString("quote");
			_holder.item_price.setText("¥" + quote);
			String cargoName = item.getString("cargoName");
			_holder.item_goods.setText(cargoName);

			long createTime = item.getLong("createTime");
			_holder.item_infotime.setText(CommonUtils.getTimeShow2(createTime));

			String carTypeId = item.getString("carTypeId");
			_holder.item_truck.setText(getTruckTypeShowById(carTypeId));

			String belongCompanyId = CommonUtils.getString(item, "belongCompanyId");
			String logoSmallshow = item.getString("logoSmallShow");
			String faceUrlSmallShow = item.getString("faceUrlSmallShow");
			// A row whose belongCompanyId matches this fixed id gets the biaoqian_qiey badge and
			// the logo without reading userType. Other rows choose by userType: UserType_team or
			// UserType_team_admin gets biaoqian_chedui and the logo, UserType_company or
			// UserType_company_admin gets biaoqian_qiey and the logo, and any other type gets
			// biaoqian_geren and the face URL.
			if ("2016dingli000001".equals(belongCompanyId)) {
				imageLoader.displayImage("drawable://" + R.drawable.biaoqian_qiey, _holder.item_biaoqian, displayImageOptions);
				imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
			} else {
				int userType = item.getInt("userType");
				if (userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_team_admin) {
					imageLoader.displayImage("drawable://" + R.drawable.biaoqian_chedui, _holder.item_biaoqian, displayImageOptions);
					imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
				} else if (userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_company_admin) {
					imageLoader.displayImage("drawable://" + R.drawable.biaoqian_qiey, _holder.item_biaoqian, displayImageOptions);
					imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
				} else {
					imageLoader.displayImage("drawable://" + R.drawable.biaoqian_geren, _holder.item_biaoqian, displayImageOptions);
					imageLoader.displayImage(faceUrlSmallShow, _holder.item_head, displayImageOptions);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private String getTruckTypeShowById(String typeId) {

		try {
			// Parsed lazily and cached; if InfoKeeper has nothing stored, "" is returned and the
			// load is retried on the next call.
			if (truckTypeInfo == null) {
				String tempStr = InfoKeeper.getData("TruckTypeInfo");
				if (tempStr == null) {
					return "";
				}
				truckTypeInfo = new JSONArray(tempStr);
			}

			// Linear scan that compares ids as strings; when nothing matches, the method falls
			// through to return "".
			for (int i = 0; i < truckTypeInfo.length(); i++) {
				JSONObject jsonObject = truckTypeInfo.getJSONObject(i);

				String id = jsonObject.getString("id");
				if (id.equals(typeId)) {
					return jsonObject.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	private JSONArray truckTypeInfo = null;

	/**
	 * Caches one row's views; item_imgs holds the five pingfen ImageViews found when the row is
	 * inflated.
	 */
	private class ViewHolder {
		TextView item_form;
		TextView item_to;
		TextView item_time;
		TextView item_infotime;
		TextView item_price;
		TextView item_goods;
		TextView item_truck;
		ImageView item_head;
		ImageView item_biaoqian;
		ImageView[] item_imgs;
	}

	private int checkStatus = -1;

}
