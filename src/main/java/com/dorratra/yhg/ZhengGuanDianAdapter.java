/*
 * Binds a JSONArray of contact objects to list rows, showing the name (hidden when empty), the
 * mobile number and an address built by AddressUtils. Row views are reused through a ViewHolder
 * stored in each view's tag. Tapping a row's phone icon opens a confirmation dialog that places a
 * call to that item's "mobile" value.
 */
package com.dorratra.yhg;

import android.app.AlertDialog;
import android.content.Context;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhengGuanDianAdapter extends BaseAdapter {
	public static final int State_ok = 0;// 处理完成
	public static final int State_removed = 1;// 已删除

	private Context _context = null;
	private JSONArray _data = new JSONArray();
	private int _indexShow = -1;// 隐藏的
	/**
	 * Reassigned on every getView call, so it holds only the row being bound.
	 */
	private ViewHolder _holder;

	public ZhengGuanDianAdapter(Context context, JSONArray data) {
		this._context = context;
		// A null array leaves the empty array in place, so getCount returns 0.
		if (data != null) {
			this._data = data;
		}
	}

	/**
	 * A null argument is ignored, and no change notification is sent.
	 */
	public void refreshData(JSONArray data) {
		if (data != null) {
			this._data = data;
			// 通知listview刷新数据数据
			notifyDataSetChanged();
		}
	}

	public void refreshData(JSONArray data, int index) {
		if (data != null) {
			this._data = data;
		}
		this._indexShow = index;

		// 通知listview刷新数据数据
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _data.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Positions at or past the end return null instead of throwing.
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
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled views carry the holder set by setTag when they were first inflated.
		if (convertView != null) {
			_holder = (ViewHolder) convertView.getTag();
		} else {// 初始化child
			convertView = View.inflate(_context, R.layout.zhengguandian_item,
					null);
			_holder = new ViewHolder();

			_holder.item_addr = (TextView) convertView
					.findViewById(R.id.zhengguandian_item_addr);
			_holder.item_name = (TextView) convertView
					.findViewById(R.id.zhengguandian_item_name);
			_holder.item_name_icon = (ImageView) convertView
					.findViewById(R.id.zhengguandian_item_name_icon);
			_holder.item_phone = (TextView) convertView
					.findViewById(R.id.zhengguandian_item_phone);
			_holder.item_phone_img = (ImageView) convertView
					.findViewById(R.id.zhengguandian_item_phone_img);

			convertView.setTag(_holder);
		}

		try {
			JSONObject item = getItem(position);
			String name = CommonUtils.getString(item, "contactName");
			// Visibility is set in both branches because a recycled row may still show a previous
			// item's name.
			if ("".equals(name)) {
				_holder.item_name_icon.setVisibility(View.GONE);
				_holder.item_name.setVisibility(View.GONE);
			} else {
				_holder.item_name_icon.setVisibility(View.VISIBLE);
				_holder.item_name.setVisibility(View.VISIBLE);
				_holder.item_name.setText(name);
			}

			// A missing "mobile" reads as "", so the rest of this recycled row is still updated.
			String phone = item.has("mobile") ? item.getString("mobile") : "";
			_holder.item_phone.setText(phone);

			String province = CommonUtils.getString(item, "province");
			String city = CommonUtils.getString(item, "city");
			String district = CommonUtils.getString(item, "district");
			String address = CommonUtils.getString(item, "address");
			String addr = AddressUtils.addressShow(province,city, district, address);
			_holder.item_addr.setText(addr);

			// A new listener is made for each bind, so a recycled icon dials the item at its
			// current position.
			_holder.item_phone_img.setOnClickListener(new telListener(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ViewHolder {
		TextView item_addr,item_name,item_phone;
		ImageView item_name_icon,item_phone_img;
	}

	/**
	 * Reads the item again at click time, so the dialog uses the adapter's current data.
	 */
	class telListener implements View.OnClickListener {
		String contactMobile;
		private int position;

		telListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			try {
				JSONObject item = getItem(position);
				String contactName = CommonUtils.getString(item, "contactName");
				// Kept in a field so the positive button's callback can read it; a missing
				// "mobile" throws, and no dialog is shown.
				contactMobile = item.getString("mobile");

				String show = "您确定要拨打蒸罐点联系人 " + contactName + " 的电话？";
				SpannableStringBuilder style = new SpannableStringBuilder(show);

				// 13 is the number of characters before the name in show, including the space; a
				// two-character name is colored from index 13 to 15.
				style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)),
						13, 13 + contactName.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				AlertDialog dialogIn = new AlertDialog.Builder(_context)
						.setTitle("拨打电话提醒")
						.setMessage(style)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// ACTION_CALL starts the call directly instead of opening
										// the dialer, which on Android needs the CALL_PHONE
										// permission.
										Intent intent = new Intent(
												Intent.ACTION_CALL,
												Uri.parse("tel:"
														+ contactMobile));

										_context.startActivity(intent);

										dialog.dismiss();
									}
								})
						.setNeutralButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();

				dialogIn.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
