/*
 * Shows one cargo source, passed as JSON in the "info" extra, and lets a truck-side user call its
 * contact or submit a price quote. onCreate reads the logged-in user's checkStatus, userId and
 * userType from InfoKeeper, binds the views, fills them from the cargo JSON in flushData, then
 * asks the server whether this user already quoted. Server replies reach the UI through mHandler.
 * The call log and the price save share asyncHttpResponseHandler, which tags each reply with the
 * current _what, while the quote check sends its own message. Calling and quoting both require
 * checkStatus to equal ConfigInfo.User_checkStatus_yes; otherwise the user is offered identity
 * verification, which is handed back to the caller.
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
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsSourceShowTruckActivity extends Activity {
	
	/**
	 * Number of destination rows the layout provides. The three destination arrays are sized by it
	 * and filled index by index in initView, though flushData only sets the first destination
	 * text.
	 */
	private static final int DestinationNum=5;
	
	/**
	 * Request codes for startActivityForResult; only RequestCode_to_PriceActivity is acted on in
	 * onActivityResult.
	 */
	private static final int RequestCode_to_renzheng=101;
	private static final int RequestCode_to_PriceActivity=102;
	private static final int RequestCode_to_help_baojia=103;
	
	/**
	 * Message codes handled by mHandler. priceSave_ok and goodsSourceCalled_ok are stored in _what
	 * before a shared-handler request, while isQuote_ok is sent directly by the quote-check
	 * callback.
	 */
	private static final int Handler_Message_priceSave_ok=201;
	private static final int Handler_Message_isQuote_ok=202;
	private static final int Handler_Message_goodsSourceCalled_ok=203;
	
	private TopView topView;
	private LinearLayout[] destinationLinearLayout = new LinearLayout[DestinationNum];
	private View[] destinationIntervalView = new View[DestinationNum];
	
	private TextView[] destinationTextView = new TextView[DestinationNum];
	private TextView originTextView;
	private TextView timeTextView;
	private TextView nameTextView;
	private TextView renzhengTextView;
	private TextView goodsTextView;
	private TextView scaleTextView;
	private TextView goodsWeightTextView;
	private TextView goodsUnloadTextView;
	private TextView typeTextView;
	private TextView goodsTimeTextView;
	private TextView goodsPriceTextView;
	private TextView money_otherTextView;
	private TextView money_weekTextView;
	private TextView money_monthTextView;
	private TextView money_unloadTextView;
	private TextView truckNeedTextView;
	private Button baojiaButton;
	private View intervalView;
	
	/**
	 * Parsed cargo JSON from the intent; isQuote and goodsSourceCalled read its "id" and
	 * "contactMobile" again, so it has to be set before they run.
	 */
	private JSONObject goodsSource;
	private String cargoSourceId="";
	private String belongUserId="";
	private String belongCompanyId="";
	private String contactPerson="";
	private String contactMobile="";
	/**
	 * userType of the cargo's owner, read in flushData and passed to IdentityShowActivity; it
	 * stays -1 for the fixed company id that hides the verification badge.
	 */
	private int userType=-1;
	
	/**
	 * True once the server reports this user already quoted, or once a quote save succeeds;
	 * baojia_click then shows a toast instead of opening PriceActivity.
	 */
	private boolean priced=false;
	/**
	 * checkStatus, userId and userType_c describe the logged-in user from the InfoKeeper
	 * "userInfo" JSON; they keep these defaults if that JSON fails to parse.
	 */
	private int checkStatus=-1;
	private String userId="";
	private int userType_c=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.goods_source_show_truck);
		try {
			// Must run before initView, which reads userType_c to hide the quote button for
			// company and team admins.
			String dataStr=InfoKeeper.getData("userInfo");
			JSONObject userInfo=new JSONObject(dataStr);
			checkStatus=userInfo.getInt("checkStatus");
			userId=userInfo.getString("userId");
			userType_c=userInfo.getInt("userType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initView();
		
		// The caller passes the cargo as a JSON string; if it fails to parse, goodsSource stays
		// null and the views stay unfilled.
		String info=getIntent().getExtras().getString("info");
		try {
			goodsSource=new JSONObject(info);
			
			flushData(goodsSource);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Started after flushData so goodsSource is already set; the reply may later grey out the
		// quote button.
		isQuote();
	}
	
	private void initView() {
		topView=(TopView) findViewById(R.id.goods_source_show_truck_top);
		topView.setTitle(getResources().getString(R.string.goods_source_show_truck));
		topView.setLeftShow(R.drawable.back_button);
		// Back returns RESULT_CANCELED, so the caller does not read it as a verification request.
		topView.setLeftOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_CANCELED);
				finish();				
			}
		});
		
		destinationLinearLayout[0]=(LinearLayout) findViewById(R.id.goods_source_show_truck_body_destination);
		destinationLinearLayout[1]=(LinearLayout) findViewById(R.id.goods_source_show_truck_body_destination_2);
		destinationLinearLayout[2]=(LinearLayout) findViewById(R.id.goods_source_show_truck_body_destination_3);
		destinationLinearLayout[3]=(LinearLayout) findViewById(R.id.goods_source_show_truck_body_destination_4);
		destinationLinearLayout[4]=(LinearLayout) findViewById(R.id.goods_source_show_truck_body_destination_5);
		
		destinationIntervalView[0]=findViewById(R.id.goods_source_show_truck_body_destination_v1);
		destinationIntervalView[1]=findViewById(R.id.goods_source_show_truck_body_destination_v2);
		destinationIntervalView[2]=findViewById(R.id.goods_source_show_truck_body_destination_v3);
		destinationIntervalView[3]=findViewById(R.id.goods_source_show_truck_body_destination_v4);
		destinationIntervalView[4]=findViewById(R.id.goods_source_show_truck_body_destination_v5);
		
		destinationTextView[0]=(TextView) findViewById(R.id.goods_source_show_truck_body_destination_txt);
		destinationTextView[1]=(TextView) findViewById(R.id.goods_source_show_truck_body_destination_2_txt);
		destinationTextView[2]=(TextView) findViewById(R.id.goods_source_show_truck_body_destination_3_txt);
		destinationTextView[3]=(TextView) findViewById(R.id.goods_source_show_truck_body_destination_4_txt);
		destinationTextView[4]=(TextView) findViewById(R.id.goods_source_show_truck_body_destination_5_txt);
		
		originTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_origin_txt);
		timeTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_time_txt);
		nameTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_name_txt);
		renzhengTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_renzheng);
		goodsTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_goodsInfo_goods_txt);
		scaleTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_goodsInfo_scale_txt);
		goodsWeightTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_goodsInfo_weight_txt);
		goodsUnloadTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_goodsInfo_unload_txt);
		typeTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_goodsInfo_type_txt);
		goodsTimeTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_truckInfo_start_txt);
		goodsPriceTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_truckInfo_price_txt);
		
		money_otherTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_other_money_other);
		money_weekTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_other_money_week);
		money_monthTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_other_money_month);
		money_unloadTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_other_money_unload);
		
		truckNeedTextView=(TextView) findViewById(R.id.goods_source_show_truck_body_truckNeed_type_txt);
		
		baojiaButton=(Button) findViewById(R.id.goods_source_show_truck_baojia);
		intervalView=findViewById(R.id.goods_source_show_truck_btnInterval);
		// Company and team admins cannot quote, so the quote button and its spacer are removed.
		if(userType_c==ConfigInfo.UserType_company_admin||userType_c==ConfigInfo.UserType_team_admin){
			baojiaButton.setVisibility(View.GONE);
			intervalView.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the cargo JSON into the views and into the contact and id fields used by the click
	 * handlers. A field read with getString, getInt or getLong throws JSONException if absent,
	 * which skips every later step, so the remaining views stay blank. The id, owner, weight and
	 * freight values go through CommonUtils.getString instead, and the code compares them with "".
	 */
	private void flushData(JSONObject goodsSource) {
		try {
			Resources resources=getResources();
			contactPerson=goodsSource.getString("contactPerson");
			nameTextView.setText(contactPerson);
			
			contactMobile=goodsSource.getString("contactMobile");
			
			cargoSourceId=CommonUtils.getString(goodsSource, "id");
			
			belongUserId=CommonUtils.getString(goodsSource, "belongUserId");
			
			belongCompanyId=CommonUtils.getString(goodsSource, "belongCompanyId");
			// For this fixed company id, the verification badge and the quote button are hidden
			// and the owner's userType is not read, so userType stays -1.
			if("2016dingli000001".equals(belongCompanyId)){
				renzhengTextView.setVisibility(View.GONE);
				baojiaButton.setVisibility(View.GONE);
				intervalView.setVisibility(View.GONE);
			}else{
				userType=goodsSource.getInt("userType");
			}
			
			String provinceFrom=goodsSource.getString("provinceFrom");
			String cityFrom=goodsSource.getString("cityFrom");
			String districtFrom=goodsSource.getString("districtFrom");
			String from=AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			originTextView.setText(from);
			
			String provinceTo=goodsSource.getString("provinceTo");
			String cityTo=goodsSource.getString("cityTo");
			String districtTo=goodsSource.getString("districtTo");
			String to=AddressUtils.addressShow_pcd(provinceTo, cityTo, districtTo);
			destinationTextView[0].setText(to);
			
			// The times are numeric values handed to CommonUtils formatters; createTime uses a
			// different format from the two dates below.
			long createTime=goodsSource.getLong("createTime");
			timeTextView.setText(CommonUtils.getTimeShow3(createTime));
			
			long loadCargoAbleTime=goodsSource.getLong("loadCargoAbleTime");
			goodsTimeTextView.setText(CommonUtils.getTimeShow_ymd(loadCargoAbleTime));
			
			long arriveTime=goodsSource.getLong("arriveTime");
			goodsUnloadTextView.setText(CommonUtils.getTimeShow_ymd(arriveTime));
			
			String cargoName=goodsSource.getString("cargoName");
			goodsTextView.setText(cargoName);
			
			// The whole cargoTypeId string goes to InfoKeeper.getGoodsTypeShowByIds, which builds
			// the displayed text.
			String cargoTypeIds=goodsSource.getString("cargoTypeId");
			typeTextView.setText(InfoKeeper.getGoodsTypeShowByIds(cargoTypeIds));
			
			String carTypeId=goodsSource.getString("carTypeId");
			truckNeedTextView.setText(InfoKeeper.getTruckTypeNameById(carTypeId));
			
			// An empty weight shows nothing rather than a bare unit; freight below is handled the
			// same way.
			String weightTon=CommonUtils.getString(goodsSource, "weightTon");
			if("".equals(weightTon)){
				goodsWeightTextView.setText("");
			}else{
				goodsWeightTextView.setText(weightTon+resources.getString(R.string.unit_weight));
			}
			
			String proportion=goodsSource.getString("proportion");
			scaleTextView.setText(proportion);
			
			String freight=CommonUtils.getString(goodsSource, "freight");
			if("".equals(freight)){
				goodsPriceTextView.setText("");
			}else{
				goodsPriceTextView.setText(freight+resources.getString(R.string.unit_price));
			}
			
			// payType picks which payment label to show: 1 weekly, 2 monthly, 3 on unloading, 4
			// other; any other value leaves all four labels at their layout visibility.
			int payType=goodsSource.getInt("payType");
			if(payType==1){
				money_weekTextView.setVisibility(View.VISIBLE);
			}else if(payType==2){
				money_monthTextView.setVisibility(View.VISIBLE);
			}else if(payType==3){
				money_unloadTextView.setVisibility(View.VISIBLE);
			}else if(payType==4){
				money_otherTextView.setVisibility(View.VISIBLE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bound from the layout. Verified users get a confirmation dialog, and everyone else gets the
	 * verification prompt.
	 */
	public void ask_click(View view){
		if(checkStatus==ConfigInfo.User_checkStatus_yes){
			String show="您确定要拨打货源联系人 "+contactPerson+" 的电话？";
			SpannableStringBuilder style=new SpannableStringBuilder(show);
			// The name starts after 12 characters of the prompt (11 Chinese characters and a
			// space), so the orange span covers indexes 12 to 12+name length; for example, a
			// 3-character name colours 12 to 15. Changing the prompt wording means recounting this
			// offset.
			style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)), 12, 12+contactPerson.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			
			AlertDialog dialogIn=new AlertDialog.Builder(GoodsSourceShowTruckActivity.this)
			.setTitle("拨打电话提醒").setMessage(style).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ACTION_CALL dials at once rather than opening the dialer; goodsSourceCalled
					// then reports the call with the cargo's stored mobile.
					Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+contactMobile));
		        	startActivity(intent);
		        	goodsSourceCalled();
		        	dialog.dismiss();					
				}
			}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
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
	 * Declining only closes the dialog. Accepting returns RESULT_OK with toIdentification=true and
	 * finishes, leaving the caller to open verification.
	 */
	private void to_identification(){
		String show="身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		AlertDialog dialog=new AlertDialog.Builder(GoodsSourceShowTruckActivity.this).setTitle("认证提醒").setMessage(show).setPositiveButton("去认证", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent data=new Intent();
				data.putExtra("toIdentification", true);
				setResult(Activity.RESULT_OK, data);
				finish();				
			}
		}).setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		}).create();
		dialog.show();
	}
	
	/**
	 * Quoting is refused once priced is set; otherwise PriceActivity returns the amount through
	 * onActivityResult.
	 */
	public void baojia_click(View view){
		if(checkStatus==ConfigInfo.User_checkStatus_yes){
			if(priced){
				CommonUtils.showToast(this, "您已经对该货源报过价了。");				
			}else{
				Intent intent=new Intent(this,PriceActivity.class);
				startActivityForResult(intent,RequestCode_to_PriceActivity);
			}						
		}else{
			to_identification();
		}
	}
	
	/**
	 * Opens the owner's verification details using the ids and userType read in flushData.
	 */
	public void renzheng_click(View view){
		Intent intent=new Intent(this,IdentityShowActivity.class);
		intent.putExtra("belongUserId", belongUserId);
		intent.putExtra("belongCompanyId", belongCompanyId);
		intent.putExtra("userType", userType);
		startActivityForResult(intent,RequestCode_to_renzheng);
	}
	
	public void to_help_baojia(View view){
		Intent intent=new Intent(this,HelpBaojiaActivity.class);
		startActivityForResult(intent,RequestCode_to_help_baojia);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Results from the verification and help screens fall to default and are ignored.
		switch (requestCode) {
			case RequestCode_to_PriceActivity:
				if(resultCode==Activity.RESULT_OK){
					// A missing price defaults to -1, and only a positive amount is sent, so zero
					// or absent quotes are dropped.
					double price=data.getDoubleExtra("price", -1);
					if(price>0){
						priceSave(price);
					}					
				}
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * Posts the quote as UTF-8 JSON. Pending requests for this context are cancelled first, and
	 * _what is set before the post so the shared handler tags the reply as a price save.
	 */
	private void priceSave(double price){
		try {
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("quoteUserId", userId);
			jsonObject.put("cargoSourceId", cargoSourceId);
			jsonObject.put("quote", price);
			
			StringEntity stringEntity=new StringEntity(jsonObject.toString(), HTTP.UTF_8);
			
			HttpUtil.cancelRequests(getBaseContext());
			_what=Handler_Message_priceSave_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_priceSave, stringEntity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks with a GET whether this user has quoted this cargo; a failure reuses the shared
	 * handler's connection-failed toast.
	 */
	private void isQuote(){
		try {
			RequestParams params=new RequestParams();
			
			String data=InfoKeeper.getData("userInfo");
			JSONObject userInfo=new JSONObject(data);
			String userId=userInfo.getString("userId");
			params.put("quoteUserId", userId);
			
			String cargoSourceId=goodsSource.getString("id");
			params.put("cargoSourceId", cargoSourceId+"");
			
			HttpUtil.cancelRequests(this);
			//查询结果单独交回：之后的拨打或报价改了_what也不会错交
			HttpUtil.get(ConfigInfo.method_isQuote, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					mHandler.sendMessage(mHandler.obtainMessage(Handler_Message_isQuote_ok, content));
				}
				@Override
				public void onFailure(Throwable error) {
					asyncHttpResponseHandler.onFailure(error);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Logs the call on the server with the caller id, cargo id and dialled mobile. _what is set
	 * before posting so the reply is checked as a call log.
	 */
	private void goodsSourceCalled(){
		try {
			JSONObject jsonObject=new JSONObject();
			String data=InfoKeeper.getData("userInfo");
			JSONObject userInfo=new JSONObject(data);
			String callUserId=userInfo.getString("userId");
			jsonObject.put("callUserId", callUserId);
			
			String cargoSourceId=goodsSource.getString("id");
			jsonObject.put("cargoSourceId", cargoSourceId);
			
			String callMobile=goodsSource.getString("contactMobile");
			jsonObject.put("callMobile", callMobile);
			
			_what=Handler_Message_goodsSourceCalled_ok;
			StringEntity stringEntity=new StringEntity(jsonObject.toString(), HTTP.UTF_8);
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_goodsSourceCalled, stringEntity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Code applied to the next reply of asyncHttpResponseHandler. Each request sets it right
	 * before posting, so it holds the code of the latest request started.
	 */
	public int _what=Handler_Message_priceSave_ok;
	/**
	 * Used by priceSave and goodsSourceCalled, and by isQuote for failures only. On success it
	 * hands the body to mHandler; on failure it shows a connection-failed toast.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler=new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->"+content);
			Message message=mHandler.obtainMessage();
			message.what=_what;
			message.obj=content;
			mHandler.sendMessage(message);
		}
		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->"+error.getMessage());
			CommonUtils.showToast(GoodsSourceShowTruckActivity.this, getResources().getString(R.string.connect_failed));
		}
	};	
	
	@SuppressLint("HandlerLeak") 
	private final Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Handler_Message_priceSave_ok:
					try {
						JSONObject resObj=new JSONObject((String)msg.obj);
						int status=resObj.getInt("status");
						if(status==ConfigInfo.webStatus_ok){
							// A saved quote closes this screen.
							priced=true;
							CommonUtils.showToast(GoodsSourceShowTruckActivity.this, "报价成功。");
							finish();
						}else{
							CommonUtils.showErr(GoodsSourceShowTruckActivity.this, resObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case Handler_Message_isQuote_ok:
					try {
						JSONObject resObj=new JSONObject((String)msg.obj);
						int status=resObj.getInt("status");
						if(status==ConfigInfo.webStatus_ok){
							JSONObject data=resObj.getJSONObject("data");
							// When a quote exists, the button is relabelled and greyed. It stays
							// clickable, but baojia_click now only shows a toast.
							priced=data.getBoolean("isQuote");
							if(priced){
								baojiaButton.setText("已报价");
								baojiaButton.setBackgroundResource(R.drawable.bg_btn_gray);
							}
						}else{
							CommonUtils.showErr(GoodsSourceShowTruckActivity.this, resObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case Handler_Message_goodsSourceCalled_ok:
					try {
						JSONObject resObj=new JSONObject((String)msg.obj);
						int status=resObj.getInt("status");
						// The call-log reply matters only on error; success is silent.
						if(status!=ConfigInfo.webStatus_ok){
							CommonUtils.showErr(GoodsSourceShowTruckActivity.this, resObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
}
