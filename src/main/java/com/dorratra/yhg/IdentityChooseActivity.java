/*
 * Lets the user pick either the truck-owner or the goods-owner identity, then registers that
 * choice with the server. truck_click and goods_click set userType, highlight the picked panel and
 * open a confirmation dialog. Confirming calls register, which posts the mobile number and
 * userType as JSON. The HTTP callback passes the response text to mHandler, which finishes with
 * RESULT_OK and the server's data under "info" when status is 200, and otherwise shows the server
 * error.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityChooseActivity extends Activity {
	private TopView topView;
	private LinearLayout truckLayout;
	private LinearLayout goodsLayout;
	private TextView truckTextView;
	private TextView goodsTextView;

	private String mobile;
	/**
	 * Stays 0 until one of the two click handlers runs, and register can only be reached from the
	 * dialog those handlers open.
	 */
	private int userType;	//身份类型 3：车主 4：货主

	// state
	private static final int Handler_Message_register_ok = 201;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject resObj;
			switch (msg.what) {
			case Handler_Message_register_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					if (resObj.getInt("status") == 200) {
						Intent data = new Intent();
						data.putExtra("info", resObj.getString("data"));
						setResult(RESULT_OK, data);
						finish();
					} else {
						CommonUtils.showErr(IdentityChooseActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 设置透明状态栏
		
		setContentView(R.layout.identity_choose);
		// 从上一个页面获取手机号码。
		mobile = this.getIntent().getStringExtra("mobile");
		initView();
	}
	
	//初始化UI
	private void initView() {
		topView = (TopView) this.findViewById(R.id.identity_choose_top);
		topView.setTitle(this.getResources().getString(R.string.identity_choose));
		
		truckLayout = (LinearLayout) this.findViewById(R.id.identity_choose_truck);
		goodsLayout = (LinearLayout) this.findViewById(R.id.identity_choose_goods);
		truckTextView = (TextView) this.findViewById(R.id.identity_choose_mid_truck_txt);
		goodsTextView = (TextView) this.findViewById(R.id.identity_choose_mid_goods_txt);
	}
	
	// 选择组件-车
	public void truck_click(View view) {
		// Each click handler resets the other panel to a transparent background and normal text
		// before highlighting its own, so exactly one panel looks selected after any sequence of
		// taps.
		Resources resource = this.getResources();
		int txtcolor_normal = resource.getColor(R.color.txtcolor_normal);
		int txtcolor_light = resource.getColor(R.color.blue_yhg);
		
		userType = 3;	//表明是车主
		goodsLayout.setBackgroundResource(R.color.transparent);
		goodsTextView.setTextColor(txtcolor_normal);
		truckLayout.setBackgroundResource(R.color.selected_yhg);
		truckTextView.setTextColor(txtcolor_light);
		
		confirmShow();
	}

	// 选择组件-货
	public void goods_click(View view) {
		Resources resource = this.getResources();
		int txtcolor_normal = resource.getColor(R.color.txtcolor_normal);
		int txtcolor_light = resource.getColor(R.color.blue_yhg);
		
		userType = 4;	//表明是货主
		truckLayout.setBackgroundResource(R.color.transparent);
		truckTextView.setTextColor(txtcolor_normal);
		goodsLayout.setBackgroundResource(R.color.selected_yhg);
		goodsTextView.setTextColor(txtcolor_light);
		
		confirmShow();
	}

	//向服务器申请注册车主或货主。
	private void register() {
		// Builds the body {mobile, userType} and cancels pending requests for this context before
		// posting, so a request started by an earlier confirmation is cancelled first; a JSON or
		// encoding error is printed and nothing is sent.
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("mobile", this.mobile);
			jsonObject.put("userType", this.userType);

			//请求注册
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_register, entity,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							// Only the raw text is passed on; parsing and the status check happen
							// in mHandler.
							Message message = mHandler.obtainMessage();
							message.what = Handler_Message_register_ok;
							message.obj = content;
							mHandler.sendMessage(message);
						};

						@Override
						public void onFailure(Throwable error) {
							CommonUtils.showToast(IdentityChooseActivity.this, getResources().getString(
									R.string.connect_failed));
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	// 提示用户，令其确认选择的身份。
	private void confirmShow() {
		// Only the identity word is coloured: the prefix "您是否要选择 " is 7 characters long, so the
		// span from 7 to 9 covers the two characters 货主 or 车主. Any userType other than
		// ConfigInfo.UserType_goods is shown as 车主.
		String showInfo = "您是否要选择 " + ((this.userType == ConfigInfo.UserType_goods) ? "货主" : "车主") + " 身份？一旦选择，不能修改，请谨慎选择。";
		SpannableStringBuilder style = new SpannableStringBuilder(showInfo);
		style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)), 7, 9, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);

		// 身份选择的操作确认。
		AlertDialog dialogIn = new AlertDialog.Builder(this).setTitle("身份选择提醒").setMessage(style).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						register();
						dialog.dismiss();
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialogIn.show();
	}
}
