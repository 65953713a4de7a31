/*
 * Binds a JSON array of truck-source listings to list rows for TruckSourceHallActivity. getView
 * takes each listing through getItem and fills a recycled row, held by a ViewHolder, with route,
 * dates, cargo and truck types and vehicle count. It also loads the avatar and five rating stars
 * through the shared ImageLoader. Cargo and truck type names are looked up in tables that are read
 * lazily from InfoKeeper and cached in fields. Tapping a row's phone icon checks the verification
 * status read in the constructor, then either confirms and places a call, reporting the position
 * back to the activity, or offers verification.
 */
package com.dorratra.yhg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

public class TruckSourceAdapter extends BaseAdapter{
	private TruckSourceHallActivity _context;
	/**
	 * Starts empty, so getCount is zero until non-null data arrives; a null argument never
	 * replaces it.
	 */
	private JSONArray _data = new JSONArray();
	private int _indexShow = -1;
	/**
	 * Holder of the row currently being bound; getView reassigns it on every call, so it only
	 * means something inside that call.
	 */
	private ViewHolder _holder;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	/**
	 * Lookup tables parsed on first use and then kept for the adapter's life, so later changes to
	 * the stored data are not seen here.
	 */
	private JSONArray goodsTypeInfo = null;
	private JSONArray truckTypeInfo = null;
	private int checkStatus = -1;

	public TruckSourceAdapter(TruckSourceHallActivity context, JSONArray data) {
		_context = context;
		if (data != null)
		{
			_data = data;
		}
		// The verification status is read once here. If it is absent or cannot be parsed it stays -1,
		// so a phone tap shows the verification prompt instead of the call dialog.
		try {
			String dataStr = InfoKeeper.getData("userInfo");
			JSONObject jsonObject=new JSONObject(dataStr == null ? "{}" : dataStr);
			checkStatus = jsonObject.getInt("checkStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(_context);
		imageLoader.init(configuration);
		// Empty URIs and in-progress loads both show the default head drawable, and downloaded
		// images are also cached on disk.
		displayImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnLoading(R.drawable.default_head)
		.cacheOnDisk(true)
		.build();
	}

	/**
	 * Unlike the two-argument overload, a null array here triggers no redraw at all.
	 */
	public void refreshData(JSONArray data) {
		if (data != null)
		{
			_data = data;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The index is stored even when data is null, and the list is redrawn in every case.
	 */
	public void refreshData(JSONArray data, int index) {
		if (data != null)
		{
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
		// Positions at or past the end yield null instead of throwing.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder in its tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (convertView != null)
		{
			_holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = View.inflate(_context, R.layout.truck_source_item, null);
			_holder = new ViewHolder();
			_holder.item_form = (TextView) convertView.findViewById(R.id.truck_source_item_from);
			_holder.item_to = (TextView) convertView.findViewById(R.id.truck_source_item_to);
			_holder.item_phone = (ImageView) convertView.findViewById(R.id.truck_source_item_phone);
			_holder.item_time = (TextView) convertView.findViewById(R.id.truck_source_item_time);
			_holder.item_goods = (TextView) convertView.findViewById(R.id.truck_source_item_goodstype);
			_holder.item_num = (TextView) convertView.findViewById(R.id.truck_source_item_num);
			_holder.item_trucktype = (TextView) convertView.findViewById(R.id.truck_source_item_trucktype);
			_holder.item_infotime = (TextView) convertView.findViewById(R.id.truck_source_item_infotime);
			_holder.item_name = (TextView) convertView.findViewById(R.id.truck_source_item_name);
			_holder.item_head = (ImageView) convertView.findViewById(R.id.truck_source_item_head);
			_holder.item_imgs = new ImageView[5];
			_holder.item_imgs[0] = (ImageView) convertView.findViewById(R.id.truck_source_item_pingfen0);
			_holder.item_imgs[1] = (ImageView) convertView.findViewById(R.id.truck_source_item_pingfen1);
			_holder.item_imgs[2] = (ImageView) convertView.findViewById(R.id.truck_source_item_pingfen2);
			_holder.item_imgs[3] = (ImageView) convertView.findViewById(R.id.truck_source_item_pingfen3);
			_holder.item_imgs[4] = (ImageView) convertView.findViewById(R.id.truck_source_item_pingfen4);
			convertView.setTag(_holder);
		}
		
		// Every key except contactPerson and belongCompanyId is read with getString, getLong or
		// getInt, which throw when the key is absent; the catch then ends binding for this row,
		// and the remaining views keep what they held before.
		try {
			JSONObject item = getItem(position);
			String contactPerson = CommonUtils.getString(item, "contactPerson");

			String contactPersonVertical = CommonUtils.verticalText(contactPerson);
			_holder.item_name.setText(contactPersonVertical);
			
			String provinceFrom = item.getString("provinceFrom");
			String cityFrom = item.getString("cityFrom");
			String districtFrom = item.getString("districtFrom");
			String from = AddressUtils.addressShow_cd2(provinceFrom, cityFrom, districtFrom);
			_holder.item_form.setText(from);
			
			String provinceTo = item.getString("provinceTo");
			String cityTo = item.getString("cityTo");
			String districtTo = item.getString("districtTo");
			String to = AddressUtils.addressShow_cd2(provinceTo, cityTo, districtTo);
			_holder.item_to.setText(to);
			
			long beloadedCargoAbleTime = item.getLong("beloadedCargoAbleTime");
			_holder.item_time.setText("可装货日期："+CommonUtils.getTimeShow_ymd(beloadedCargoAbleTime));

			long createTime = item.getLong("createTime");
			_holder.item_infotime.setText(CommonUtils.getTimeShow2(createTime));
			
			
			String cargoTypeIds = item.getString("cargoTypeIds");
			_holder.item_goods.setText(getGoodsTypeShowByIds(cargoTypeIds));
			
			String carTypeId = item.getString("carTypeId");
			_holder.item_trucktype.setText(getTruckTypeShowById(carTypeId));
			
			String carNum = item.getString("carNum");
			_holder.item_num.setText(carNum+"辆");
			
			String belongCompanyId = CommonUtils.getString(item, "belongCompanyId");
			String companyLogoSmallShow = item.getString("companyLogoSmallShow");
			String faceUrlSmallShow = item.getString("faceUrlSmallShow");
			
			// Listings with this one company id get their company logo and five filled stars; all
			// others get five empty stars and an avatar chosen by userType.
			if("2016dingli000001".equals(belongCompanyId))
			{
				imageLoader.displayImage(companyLogoSmallShow, _holder.item_head, displayImageOptions);
				//默认评星
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[0], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[1], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[2], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[3], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[4], displayImageOptions);
			}
			else
			{
				// Team and company accounts, admin or not, show the company logo; any other
				// userType shows the personal face image.
				int userType = item.getInt("userType");
				if (userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_team_admin)
				{
					imageLoader.displayImage(companyLogoSmallShow, _holder.item_head, displayImageOptions);
				}
				else if (userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_company_admin)
				{
					imageLoader.displayImage(companyLogoSmallShow, _holder.item_head, displayImageOptions);
				}
				else
				{
					imageLoader.displayImage(faceUrlSmallShow, _holder.item_head, displayImageOptions);
				}
				//默认评星
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[0], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[1], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[2], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[3], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[4], displayImageOptions);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Attached outside the try, so the phone icon responds even when binding failed; the
		// listener stores only the position and reads _data when tapped, so it sees whichever
		// array is current at click time.
		_holder.item_phone.setOnClickListener(new telListener(position));
		return convertView;
	}
	
	//根据货物类型json取出货物类型show
	private String getGoodsTypeShowByIds(String ids) {
		String goodsTypeShow = "";
		try {
			// The table is cached only after a successful read; when InfoKeeper has nothing, the
			// method returns an empty label and tries again for the next row.
			if (goodsTypeInfo == null) {
				String data = InfoKeeper.getData("GoodsTypeInfo");
				if (data == null) {
					return "";
				}
				goodsTypeInfo = new JSONArray(data);
			}
			
			// The loop below skips index 0 of the split, so the count check compares against the
			// table size plus one. Example: with a two-entry table, ",3,5" splits into three
			// parts, 3 == 2 + 1, and the all-categories label is returned without matching any
			// names.
			String[] typeArr = ids.split(",");
			int typeCount = typeArr.length;
			int typesCount = goodsTypeInfo.length();
			if (typeCount == typesCount+1) {
				return "全部类别";
			}
			
			// Each remaining id is matched against every table entry, and each match appends its
			// name plus a full-width comma, so duplicate ids repeat names and unknown ids add
			// nothing.
			for (int j = 1; j < typeCount; j++) {
				for (int i =0; i < typesCount; i++) {
					JSONObject jsonObject = goodsTypeInfo.getJSONObject(i);
					String itemId = jsonObject.getString("id");
					if (itemId.equals(typeArr[j])) {
						String name = jsonObject.getString("name");
						goodsTypeShow += name+"，";
					}
				}
			}
			
			// Drops the final separator, so "A，B，" becomes "A，B"; with no matches the string stays
			// empty.
			int length = goodsTypeShow.length();
			if (length>0) {
				goodsTypeShow = goodsTypeShow.substring(0, length-1);
			}
			
		} catch (JSONException e) {
			// A malformed table or entry yields an empty label rather than a partial list.
			e.printStackTrace();
			goodsTypeShow = "";
		}
		return goodsTypeShow;
	}

	//根据车型json取出车型show
	private String getTruckTypeShowById(String id) {
		try {
			if (truckTypeInfo == null) {
				String data = InfoKeeper.getData("TruckTypeInfo");
				
				if (data == null) {
					return "";
				}
				
				truckTypeInfo = new JSONArray(data);
			}
			
			// A linear scan returns the first entry whose id equals the given id; with no match
			// the label is empty.
			for (int i = 0; i < truckTypeInfo.length(); i++) {
				JSONObject jsonObject = truckTypeInfo.getJSONObject(i);
				String itemId = jsonObject.getString("id");
				if (itemId.equals(id)) {
					return jsonObject.getString("name");
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private class ViewHolder{
		TextView item_form;
		TextView item_to;
		ImageView item_phone;
		TextView item_time;
		TextView item_goods;
		TextView item_num;
		TextView item_trucktype;
		TextView item_infotime;
		TextView item_name;
		ImageView item_head;
		ImageView[] item_imgs;
	}
	
	/**
	 * Created per row so each click knows which listing it belongs to; contactMobile is a field so
	 * that the confirm handler, which runs later, can read the number.
	 */
	class telListener implements View.OnClickListener{
		
		private int position;
		String contactMobile;
		
		 telListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			try {
				// Only the verified status opens the call dialog; the constructor's default of -1,
				// like any other value, leads to the verification prompt.
				if (checkStatus == ConfigInfo.User_checkStatus_yes) {
					JSONObject jsonObject = _data.getJSONObject(position);
					String contactPerson = jsonObject.getString("contactPerson");
					contactMobile = jsonObject.getString("contactMobile");
					
					String show = "您确定要拨打车源联系人 %s 的电话？";
					show = String.format(show, contactPerson);
					SpannableStringBuilder style = new SpannableStringBuilder(show);
					// Offset 12 is where %s sits in the template: eleven characters, then a space,
					// then the name. For a three-character name the orange span covers 12 to 15.
					style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)), 12, 12+contactPerson.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					AlertDialog callDialog = new AlertDialog.Builder(_context)
					.setTitle("拨打电话提醒")
					.setMessage(style)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// ACTION_CALL places the call directly rather than opening the
									// dialer; the activity is then told which position was called,
									// before the dialog closes.
									Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+contactMobile));
									_context.startActivity(intent);
									_context.truckSourceCalled(telListener.this.position);
									dialog.dismiss();
								}
							})
					.setNeutralButton("取消",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					callDialog.show();
				}else {
					to_identification();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//去认证
	private void to_identification() {
		// Confirming hands off to the activity's own to_identification; declining only closes the
		// dialog.
		String message = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		AlertDialog dialog = new AlertDialog.Builder(_context)
		.setTitle("认证提醒")
		.setMessage(message)
		.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_context.to_identification();
			}
		})
		.setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		dialog.show();
	}
}
