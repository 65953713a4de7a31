/*
 * Shows the details of one truck listing, passed in as JSON through the launching intent, and lets
 * the viewer phone its contact, open the owner's verification details or start an order. onCreate
 * reads the signed-in user's verification status and type from stored user info, binds the views
 * in initView, then fills them from the "info" extra in flushData. Phoning and ordering both check
 * the verification status; an unverified viewer gets a dialog that can finish this screen with a
 * "toIdentification" flag for the caller. A confirmed call is logged by a POST, and its reply goes
 * through asyncHttpResponseHandler to mHandler, which picks its branch from _what.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TruckSourceShowGoodsActivity extends Activity {
	/**
	 * Number of destination slots in the layout. The three arrays below are sized by it and
	 * initView fills indexes 0 to 4, but flushData only writes a destination into index 0.
	 */
	private static final int DestinationNum = 5;
	private TopView topView;
	private LinearLayout[] destinationLinearLayout = new LinearLayout[DestinationNum];
	private View[] destinationIntervalView = new View[DestinationNum];
	private TextView[] destinationTextView = new TextView[DestinationNum];
	private TextView originTextView;
	private TextView timeTextView;
	private TextView nameTextView;
	private TextView renzhengTextView;
	private TextView truckTypeTextView;
	private TextView truckNumTextView;
	private TextView typeTextView;
	private TextView truckTimeTextView;
	private TextView truckPriceTextView;
	private Button xiadanButton;
	private View intervalView;

	/**
	 * Parsed listing, kept whole so xiadan_click can forward it as a string and truckSourceCalled
	 * can read its id and contactMobile. It stays null if the "info" extra fails to parse.
	 */
	private JSONObject truckInfo = null;

	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on
	 * RequestCode_to_OrderingActivity; the other two results are ignored.
	 */
	private final static int RequestCode_to_renzheng = 101, RequestCode_to_OrderingActivity = 102,
			RequestCode_to_help_xiadan = 103;
	/**
	 * Owner of the listing, set in flushData and handed to IdentityShowActivity by renzheng_click.
	 * Both stay "" until flushData assigns them.
	 */
	private String belongUserId = "";
	private String belongCompanyId = "";
	/**
	 * userType is the listing owner's type, not the viewer's. It keeps -1 when flushData skips
	 * reading it for the fixed company id, and renzheng_click then passes -1 on.
	 */
	private int userType = -1;
	private int checkStatus = -1; // 用户认证信息; 1:已通过
	
	/**
	 * Optional "autoInfo" extra. xiadan_click forwards it to OrderingActivity only when it is
	 * non-empty.
	 */
	private String _autoInfo = "";
	/**
	 * Type of the viewer, read from stored user info; initView uses it to decide whether the order
	 * button shows.
	 */
	private int userType_c = -1;  // 当前用户类型
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.truck_source_show_goods);
		
		// Both values must be read before initView, which reads userType_c. If the stored JSON
		// can't be parsed or lacks a key, the error is only logged and the values keep their
		// defaults of -1.
		try {
			String dataStr = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(dataStr);
			checkStatus = userInfo.getInt("checkStatus");  // 用户认证信息; 1:已通过
			userType_c = userInfo.getInt("userType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// initView runs before flushData because flushData writes into the views initView looks up
		// and may hide the same order button again.
		initView();
		
		// 获取intent数据
		Bundle extras = getIntent().getExtras();
		// "autoInfo" is optional, so it is read only when present; "info" is read without a check.
		if(extras.containsKey("autoInfo")){
			_autoInfo = extras.getString("autoInfo");
		}
		String info = extras.getString("info");
		// On a parse failure, truckInfo stays null and every view keeps its layout default.
		try {
			truckInfo = new JSONObject(info);
			flushData(truckInfo); // 刷新数据
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private void initView() {
		// 顶部
		topView = (TopView) findViewById(R.id.truck_source_show_goods_top);
		topView.setTitle(getResources().getString(R.string.truck_source_show_goods));
		topView.setLeftShow(R.drawable.back_button);
		// Back leaves with RESULT_CANCELED, so the caller gets no flags.
		topView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 直接关闭当前页面
				TruckSourceShowGoodsActivity.this.setResult(RESULT_CANCELED);
				TruckSourceShowGoodsActivity.this.finish();
			}
		});
		
		// 目的地部分
		destinationLinearLayout[0] = (LinearLayout)findViewById(R.id.truck_source_show_goods_body_destination);
		destinationLinearLayout[1] = (LinearLayout)findViewById(R.id.truck_source_show_goods_body_destination_2);
		destinationLinearLayout[2] = (LinearLayout)findViewById(R.id.truck_source_show_goods_body_destination_3);
		destinationLinearLayout[3] = (LinearLayout)findViewById(R.id.truck_source_show_goods_body_destination_4);
		destinationLinearLayout[4] = (LinearLayout)findViewById(R.id.truck_source_show_goods_body_destination_5);
		
		destinationIntervalView[0] = (View)findViewById(R.id.truck_source_show_goods_body_destination_v1);
		destinationIntervalView[1] = (View)findViewById(R.id.truck_source_show_goods_body_destination_v2);
		destinationIntervalView[2] = (View)findViewById(R.id.truck_source_show_goods_body_destination_v3);
		destinationIntervalView[3] = (View)findViewById(R.id.truck_source_show_goods_body_destination_v4);
		destinationIntervalView[4] = (View)findViewById(R.id.truck_source_show_goods_body_destination_v5);

		destinationTextView[0] = (TextView) findViewById(R.id.truck_source_show_goods_body_destination_txt);
		destinationTextView[1] = (TextView) findViewById(R.id.truck_source_show_goods_body_destination_2_txt);
		destinationTextView[2] = (TextView) findViewById(R.id.truck_source_show_goods_body_destination_3_txt);
		destinationTextView[3] = (TextView) findViewById(R.id.truck_source_show_goods_body_destination_4_txt);
		destinationTextView[4] = (TextView) findViewById(R.id.truck_source_show_goods_body_destination_5_txt);

		// 货源整体部分
		originTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_origin_txt);
		timeTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_time_txt);
		nameTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_name_txt);
		renzhengTextView = (TextView)findViewById(R.id.truck_source_show_goods_body_renzheng);

		// 用车信息部分
		truckTypeTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_truckInfo_trucktype_txt);
		truckNumTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_truckInfo_num_txt);
		typeTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_truckInfo_type_txt);
		truckTimeTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_truckInfo_start_txt);
		truckPriceTextView = (TextView) findViewById(R.id.truck_source_show_goods_body_truckInfo_price_txt);
		
		// 下单、竖线
		xiadanButton = (Button)findViewById(R.id.truck_source_show_goods_xiadan);
		intervalView = findViewById(R.id.truck_source_show_goods_btnInterval);
		
		// 用户类型为6或7时，不显示智能下单按钮；不显示分隔用竖线
		if(userType_c == ConfigInfo.UserType_company_admin || userType_c == ConfigInfo.UserType_team_admin){
			xiadanButton.setVisibility(View.GONE);
			intervalView.setVisibility(View.GONE);
		}
		
	}

	// 刷新
	private void flushData(JSONObject truck) {

		// Fields are read in order, and a missing required key throws JSONException, which ends
		// the method. Views after that key keep their layout text; the error is only logged.
		try {
			Resources resources = getResources();
			// contactPerson and contactMobile are stored for ask_click's prompt and tel: URI.
			contactPerson = truck.getString("contactPerson");
			nameTextView.setText(contactPerson);
			contactMobile = truck.getString("contactMobile");
			
			belongUserId = CommonUtils.getString(truck, "belongUserId");
			belongCompanyId = CommonUtils.getString(truck, "belongCompanyId");
			// Listings of this one company id hide the verification label and the order button,
			// and userType is not read for them.
			if("2016dingli000001".equals(belongCompanyId)){
				// 该公司的车源不显示认证，不能智能下单
				renzhengTextView.setVisibility(View.GONE);
				xiadanButton.setVisibility(View.GONE);
				intervalView.setVisibility(View.GONE);
			}else{
				userType = truck.getInt("userType");
			}

			String provinceFrom = truck.getString("provinceFrom");
			String cityFrom = truck.getString("cityFrom");
			String districtFrom = truck.getString("districtFrom");
			// Origin is shown as one string built by AddressUtils from province, city and
			// district; the destination below is built the same way.
			String from = AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			originTextView.setText(from);
			
			String provinceTo = truck.getString("provinceTo");
			String cityTo = truck.getString("cityTo");
			String districtTo = truck.getString("districtTo");
			String to = AddressUtils.addressShow_pcd(provinceTo, cityTo, districtTo);
			destinationTextView[0].setText(to);
			
			long createTime = truck.getLong("createTime");
			timeTextView.setText(CommonUtils.getTimeShow3(createTime));
			
			String carTypeId = truck.getString("carTypeId");
			truckTypeTextView.setText(InfoKeeper.getTruckTypeNameById(carTypeId));
			
			String carNum = truck.getString("carNum");
			// Count plus a unit suffix, e.g. carNum "2" shows as "2辆".
			truckNumTextView.setText(carNum+"辆");
			
			String cargoTypeIds = truck.getString("cargoTypeIds");
			typeTextView.setText(InfoKeeper.getGoodsTypeShowByIds(cargoTypeIds));
			
			
			long beloadedCargoAbleTime = truck.getLong("beloadedCargoAbleTime");
			truckTimeTextView.setText(CommonUtils.getTimeShow_ymd(beloadedCargoAbleTime));
			
			// freight is read through CommonUtils.getString rather than getString, so an empty
			// value gives a blank price instead of the unit string alone.
			String freight = CommonUtils.getString(truck, "freight");
			if ("".equals(freight)) {
				truckPriceTextView.setText("");
			} else {
				truckPriceTextView.setText(freight+resources.getString(R.string.unit_price));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	// 拨打电话
	private String contactPerson = "";
	/**
	 * These are declared here but assigned in flushData; until then the prompt and the dial URI
	 * use "".
	 */
	private String contactMobile = "";
	/**
	 * A verified viewer gets a confirmation dialog before dialing; anyone else is sent to
	 * to_identification.
	 */
	public void ask_click(View v) {
		if(checkStatus == ConfigInfo.User_checkStatus_yes){
			String show = "您确定要拨打车源联系人 "+contactPerson+" 的电话？";
			SpannableStringBuilder style = new SpannableStringBuilder(show);
			// The prompt prefix before the name is 12 characters: 11 Chinese characters plus a
			// space. For a two-character name the orange span therefore covers indexes 12 to 14,
			// which is exactly the name.
			style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)), 12, 12+contactPerson.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			AlertDialog dialogIn = new AlertDialog.Builder(this).setTitle("拨打电话提醒").setMessage(style)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								// 拨打电话
								public void onClick(DialogInterface dialog,int which) {
									// ACTION_CALL dials directly rather than opening the dialer.
									// The call is logged with truckSourceCalled only after
									// startActivity returns.
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactMobile));
									startActivity(intent);
									truckSourceCalled(); // 记录车源被拨打
									dialog.dismiss();
								}
							}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			dialogIn.show();
		}else{
			to_identification();
		}
		
	}
	
	/**
	 * "去认证" dismisses the dialog, then finishes with RESULT_OK and toIdentification=true so the
	 * calling screen can open verification. "暂不认证" just closes the dialog and stays here.
	 */
	private void to_identification(){
		String show = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("认证提醒").setMessage(show)
				.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 返回上一页面，进入认证页面
						Intent data = new Intent();
						data.putExtra("toIdentification", true);
						TruckSourceShowGoodsActivity.this.setResult(RESULT_OK, data);
						TruckSourceShowGoodsActivity.this.finish();
						
					}
				})
				.setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		dialog.show();
	}
	
	// 智能下单
	public void xiadan_click(View v){
		if(checkStatus == ConfigInfo.User_checkStatus_yes){
			Intent intent = new Intent(this, OrderingActivity.class);
			// The full listing travels as a JSON string. A RESULT_OK from OrderingActivity later
			// closes this screen through to_order.
			intent.putExtra("truckInfo", truckInfo.toString());
			if(!"".equals(_autoInfo)){
				intent.putExtra("autoInfo", _autoInfo);
			}
			startActivityForResult(intent, RequestCode_to_OrderingActivity);
		}else{
			to_identification();
		}
	}
	
	// 查看认证信息
	public void renzheng_click(View v){
		// Unlike phoning and ordering, viewing the owner's verification is not gated on the
		// viewer's checkStatus.
		Intent intent = new Intent(this, IdentityShowActivity.class);
		intent.putExtra("belongUserId", belongUserId);
		intent.putExtra("belongCompanyId", belongCompanyId);
		intent.putExtra("userType", userType);
		startActivityForResult(intent, RequestCode_to_renzheng);
	}
	
	// 帮你下单
	public void to_help_xiadan(View v){
		Intent intent = new Intent(this, HelpXiadanActivity.class);
		startActivityForResult(intent, RequestCode_to_help_xiadan);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the verification page and from HelpXiadanActivity fall through without any
		// action.
		switch (requestCode) {
		case RequestCode_to_renzheng:
			break;
		case RequestCode_to_OrderingActivity:  // 订单页面返回
			if(resultCode == RESULT_OK){
				to_order();
			}
			break;
		default:
			break;
		}
	}
	
	// 跳转到订单列表页面
	public void to_order(){
		// 直接关闭当前页面
		Intent data = new Intent();
		data.putExtra("toOrder", true);
		TruckSourceShowGoodsActivity.this.setResult(RESULT_OK, data);
		TruckSourceShowGoodsActivity.this.finish();
	}
	
	// 记录车源被拨打
	public void truckSourceCalled(){
		// Builds a body with callUserId from stored user info and carSourceId and callMobile from
		// the listing. Any missing key aborts the log with only a stack trace, and the call itself
		// has already started.
		try {
			JSONObject jsonObject = new JSONObject();
			
			String data = InfoKeeper.getData("userInfo");
			String callUserId = new JSONObject(data).getString("userId");
			jsonObject.put("callUserId", callUserId);
			
			String carSourceId = truckInfo.getString("id");
			jsonObject.put("carSourceId", carSourceId);
			
			String callMobile = truckInfo.getString("contactMobile");
			jsonObject.put("callMobile", callMobile);
			
			// Tags the coming reply so mHandler routes it to the truckSourceCalled branch.
			_what = Handler_Message_truckSourceCalled_ok;
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			// Pending requests for the base context are cancelled before this one is posted.
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_truckSourceCalled, entity, asyncHttpResponseHandler);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared tag copied onto each success message; mHandler's switch picks its branch from it.
	 */
	public int _what = Handler_Message_truckSourceCalled_ok;
	private static final int Handler_Message_truckSourceCalled_ok = 201;
	
	
	/**
	 * On success, forwards the raw reply text to mHandler tagged with _what. On failure, it shows
	 * a connection-failed toast and sends no message.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->"
					+ content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		public void onFailure(Throwable error) {
			System.out
					.println("asyncHttpResponseHandler---->onFailure---->"
							+ error.getMessage());
			CommonUtils
					.showToast(TruckSourceShowGoodsActivity.this, getResources()
							.getString(R.string.connect_failed));

		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		// Parses the reply and shows an error only when "status" is not 200. A 200 reply is
		// silent, and unparsable text is just logged.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_truckSourceCalled_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					if (resObj.getInt("status") != 200) {
						CommonUtils.showErr(TruckSourceShowGoodsActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;

			}
			super.handleMessage(msg);
		}
	};
}
