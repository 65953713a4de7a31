/*
 * Binds a JSON array of goods-source listings to the rows of a list in the hall activity. Each row
 * shows the route, dates, cargo, goods-type and truck-type names, contact name, avatar and rating
 * icons. Type ids are turned into names through lookup tables that are read lazily from InfoKeeper
 * and kept on the adapter, and the user's check status is read once when the adapter is built.
 * Tapping a row's phone icon either confirms and places a call to the listing's contact and
 * reports it to the activity, or offers identification for users who are not yet checked. Callers
 * swap in new data through refreshData.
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

public class GoodsSourceAdapter extends BaseAdapter {

	private JSONArray _data;
	private GoodsSourceHallActivity _context;
	/**
	 * Holder of the row currently being bound; getView reassigns it on every call before touching
	 * any view.
	 */
	private ViewHolder _holder;
	private int _indexShow = -1;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;

	private JSONArray goodsTypeInfo = null;
	private JSONArray truckTypeInfo = null;

	/**
	 * Read from userInfo once in the constructor, so a status change after the adapter is created
	 * is not seen until a new adapter is built.
	 */
	private int checkStatus = -1;

	private class ViewHolder {

		TextView item_form;

		TextView item_to;

		ImageView item_phone;

		TextView item_time;

		TextView item_goods;

		TextView item_goodsType;

		TextView item_name;

		TextView item_truck;

		TextView item_infotime;

		/**
		 * The five rating icons, filled in order from index 0 to 4.
		 */
		ImageView[] item_imgs;

		ImageView item_head;
	}

	/**
	 * Turns a comma-separated id list into names joined with a full-width comma, in the order of
	 * the ids. For example ",3,7," is trimmed to "3,7" and split into "3" and "7"; if their names
	 * are A and B the result is "A，B". An id with no match adds nothing, and a repeated id adds
	 * its name twice.
	 */
	private String getGoodsTypeShowByIds(String ids) {
		String res = "";
		try {
			// The table is parsed and kept only on success; while InfoKeeper has no data the
			// method returns "" without caching, so a later call tries again.
			if (goodsTypeInfo == null) {
				String dataStr = InfoKeeper.getData("GoodsTypeInfo");
				if (dataStr != null) {
					if (ids != null && !"".equals(ids) && !"null".equals(ids)) {
						goodsTypeInfo = new JSONArray(dataStr);
					} else {
						return res;
					}
				} else {
					return res;
				}
			}
			String[] goodsTypeIdArr = null;
			if (ids.startsWith(",")) {
				ids = ids.substring(1, ids.length());
			}
			if (ids.endsWith(",")) {
				ids = ids.substring(0, ids.length() - 1);
			}
			goodsTypeIdArr = ids.split(",");
			for (int k = 0; k < goodsTypeIdArr.length; k++) {
				for (int i = 0; i < goodsTypeInfo.length(); i++) {
					JSONObject jsonObject = goodsTypeInfo.getJSONObject(i);
					String id = jsonObject.getString("id");
					if (id.equals(goodsTypeIdArr[k])) {
						String name = jsonObject.getString("name");
						res += (name + "，");
					}
				}
			}
			// Drops the separator that follows the last name.
			int length = res.length();
			if (length > 0) {
				res = res.substring(0, length - 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed table gives "" rather than a partial list.
			res = "";
		}
		return res;
	}

	/**
	 * Returns the name of the first truck type whose id equals the given id, or "" when nothing
	 * matches or the table is missing or malformed; the table is cached the same way as the goods
	 * types.
	 */
	private String getTruckTypeShowById(String id) {
		String res = "";
		try {
			if (truckTypeInfo == null) {
				String dataStr = InfoKeeper.getData("TruckTypeInfo");
				if (dataStr == null) {
					return res;
				}
				truckTypeInfo = new JSONArray(dataStr);
			}

			for (int i = 0; i < truckTypeInfo.length(); i++) {
				JSONObject jsonObject = truckTypeInfo.getJSONObject(i);
				String ids = jsonObject.getString("id");
				if (ids.equals(id)) {
					res = jsonObject.getString("name");
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * A null data array leaves the adapter with an empty array, so getCount returns 0 instead of
	 * failing.
	 */
	public GoodsSourceAdapter(GoodsSourceHallActivity context, JSONArray data) {
		_data = new JSONArray();
		_context = context;
		if (null != data)
			_data = data;

		try {
			String dataStr = InfoKeeper.getData("userInfo");
			// An absent entry is parsed as an empty object, so getInt fails and the catch below
			// runs.
			JSONObject userInfo = new JSONObject(dataStr == null ? "{}" : dataStr);
			// If userInfo is absent or cannot be parsed, checkStatus stays -1, and the phone button
			// then leads to the identification prompt instead of a call.
			checkStatus = userInfo.getInt("checkStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Images are loaded through the shared ImageLoader; the options show the default head both
		// while loading and when the URI is empty, and cache fetched images on disk.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(_context);
		imageLoader.init(configuration);
		displayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_head)// 图形uri为空，返回的默认图片
				.showImageOnLoading(R.drawable.default_head).cacheOnDisk(true) // 加载图片时的图片
				.build(); // 创建图片显示选项
	}

	/**
	 * A null array is ignored and causes no redraw.
	 */
	public void refreshData(JSONArray data) {
		if (null != data) {
			_data = data;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the one-argument form, this records the index and redraws even when data is null.
	 */
	public void refreshData(JSONArray data, int index) {
		if (null != data)
			_data = data;
		_indexShow = index;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return _data.length();
	}

	/**
	 * Returns null for a position at or beyond the count, or when the entry there is not a JSON
	 * object.
	 */
	@Override
	public JSONObject getItem(int position) {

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

	/**
	 * Uses the view-holder pattern: a new row has its child views looked up once and stored in its
	 * tag, and a recycled row takes them back from the tag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (null != convertView) {
			_holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(_context, R.layout.goods_source_item, null);
			_holder = new ViewHolder();

			_holder.item_form = (TextView) convertView.findViewById(R.id.goods_source_item_from);
			_holder.item_to = (TextView) convertView.findViewById(R.id.goods_source_item_to);
			_holder.item_phone = (ImageView) convertView.findViewById(R.id.goods_source_item_phone);
			_holder.item_time = (TextView) convertView.findViewById(R.id.goods_source_item_time);
			_holder.item_goods = (TextView) convertView.findViewById(R.id.goods_source_item_goods);
			_holder.item_goodsType = (TextView) convertView.findViewById(R.id.goods_source_item_goodstype);
			_holder.item_name = (TextView) convertView.findViewById(R.id.goods_source_item_name);
			_holder.item_truck = (TextView) convertView.findViewById(R.id.goods_source_item_truck);
			_holder.item_infotime = (TextView) convertView.findViewById(R.id.goods_source_item_infotime);
			_holder.item_head = (ImageView) convertView.findViewById(R.id.goods_source_item_head);
			_holder.item_imgs = new ImageView[5];
			_holder.item_imgs[0] = (ImageView) convertView.findViewById(R.id.goods_source_item_pingfen0);
			_holder.item_imgs[1] = (ImageView) convertView.findViewById(R.id.goods_source_item_pingfen1);
			_holder.item_imgs[2] = (ImageView) convertView.findViewById(R.id.goods_source_item_pingfen2);
			_holder.item_imgs[3] = (ImageView) convertView.findViewById(R.id.goods_source_item_pingfen3);
			_holder.item_imgs[4] = (ImageView) convertView.findViewById(R.id.goods_source_item_pingfen4);
			convertView.setTag(_holder);
		}
		JSONObject item;
		// The reads below stop at the first missing or mistyped key, leaving later fields of a
		// recycled row with the values it showed before.
		try {
			item = this.getItem(position);
			String contactPerson = CommonUtils.getString(item, "contactPerson");

			String name = CommonUtils.verticalText(contactPerson);
			_holder.item_name.setText(name);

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

			long loadCargoAbleTime = item.getLong("loadCargoAbleTime");
			_holder.item_time.setText("装货日期：" + CommonUtils.getTimeShow_ymd(loadCargoAbleTime));

			long createTime = item.getLong("createTime");
			_holder.item_infotime.setText(CommonUtils.getTimeShow2(createTime));

			String cargoTypeIds = CommonUtils.getString(item, "cargoTypeId");
			// A listing with no cargo type ids has the goods-type label hidden; VISIBLE is set
			// again in the other branch because a recycled row may arrive hidden.
			if ("".equals(cargoTypeIds)) {
				_holder.item_goodsType.setVisibility(View.GONE);
			} else {
				_holder.item_goodsType.setVisibility(View.VISIBLE);
				String goodsTypeShow = getGoodsTypeShowByIds(cargoTypeIds);
				_holder.item_goodsType.setText(goodsTypeShow);
			}

			String cargoName = item.getString("cargoName");
			_holder.item_goods.setText(cargoName);

			String carTypeId = item.getString("carTypeId");
			_holder.item_truck.setText(getTruckTypeShowById(carTypeId));

			String belongCompanyId = CommonUtils.getString(item, "belongCompanyId");
			String logoSmallshow = item.getString("logoSmallShow");
			String faceUrlSmallShow = item.getString("faceUrlSmallShow");
			// Listings with this fixed company id show the logo and five full rating icons; all
			// others show five empty rating icons.
			if ("2016dingli000001".equals(belongCompanyId)) {
				imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[0], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[1], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[2], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[3], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_all, _holder.item_imgs[4], displayImageOptions);
			} else {
				int userType = item.getInt("userType");
				// Team and company users, admins included, show their logo; any other user type
				// shows the personal face image.
				if (userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_team_admin) {
					imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
				} else if (userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_company_admin) {
					imageLoader.displayImage(logoSmallshow, _holder.item_head, displayImageOptions);
				} else {
					imageLoader.displayImage(faceUrlSmallShow, _holder.item_head, displayImageOptions);
				}
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[0], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[1], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[2], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[3], displayImageOptions);
				imageLoader.displayImage("drawable://" + R.drawable.pingfen_null, _holder.item_imgs[4], displayImageOptions);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A new listener is bound on every call so that a recycled row dials the contact of the
		// position it now shows, not the one it showed before.
		_holder.item_phone.setOnClickListener(new telListener(position));
		return convertView;
	}

	/**
	 * Handles a phone-icon tap for one row position.
	 */
	class telListener implements View.OnClickListener {
		private int position;
		/**
		 * Kept in a field so the dialog's confirm callback, which runs later, can read the number.
		 */
		private String contactMobile;

		telListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			try {
				if (checkStatus == ConfigInfo.User_checkStatus_yes) {
					// The entry is read from _data at tap time, so after a refresh the position
					// refers to whatever the new array holds there.
					JSONObject jsonObject = _data.getJSONObject(position);
					String contactPerson = jsonObject.getString("contactPerson");
					contactMobile = jsonObject.getString("contactMobile");
					String mess = "您确定要拨打货源联系人 " + contactPerson + " 的电话？";
					SpannableStringBuilder style = new SpannableStringBuilder(mess);
					// highlight the contact name, which starts right after the 12-character prefix
					style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)), 12, 12 + contactPerson.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

					AlertDialog dialogIn = new AlertDialog.Builder(_context)
							.setTitle("拨打电话提醒")
							.setMessage(style)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// ACTION_CALL places the call directly instead of opening the
									// dialer, which needs the CALL_PHONE permission.
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactMobile));
									_context.startActivity(intent);
									// The activity is told which listing was called only after the
									// call has been started.
									_context.goodsSourceCalled(position);
									dialog.dismiss();
								}
							}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					dialogIn.show();
				} else {
					// Any status other than the checked value, including the default -1, leads to
					// the identification prompt.
					to_identification();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks an unchecked user whether to apply for identification; confirming closes the dialog and
	 * hands over to the activity's own to_identification, while declining only closes it.
	 */
	private void to_identification() {
		String mess = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		AlertDialog dialog = new AlertDialog.Builder(_context).setTitle("认证提醒").setMessage(mess)
			.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					_context.to_identification();
				}
			}).setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
		dialog.show();
	}
}
