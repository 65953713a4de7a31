/*
 * Shows one truck-source listing received as JSON in the "info" extra, and lets a verified user
 * phone its contact. onCreate reads the signed-in user's checkStatus from the stored "userInfo"
 * JSON, binds every view in initView, then parses the extra and has flushData fill the labels.
 * initView must run first because flushData writes into those views. ask_click either asks for
 * confirmation, dials and reports the call through truckSourceCalled, or sends an unverified user
 * to to_identification, which hands the decision back to the caller. The report's reply goes from
 * asyncHttpResponseHandler to mHandler on the main thread, tagged with _what.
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

/**车源信息界面*/
public class TruckSourceShowTruckActivity extends Activity {
	
	private TopView topView;
	
	/**
	 * Sizes the three parallel arrays below, so index i in each refers to the same destination
	 * slot; flushData writes only slot 0.
	 */
	private static final int DestinationNum=5;//支持的最多目的地数量
	private LinearLayout[] destinationLinearLayout=new LinearLayout[DestinationNum];//目的地
	private View[] destinationIntervalView=new View[DestinationNum];//目的地间隔
	private TextView[] destinationTextView=new TextView[DestinationNum];//目的地
	
	private TextView originTextView;//出发地
	private TextView timeTextView;//发布时间
	private TextView nameTextView;//姓名
	
	private TextView renzhengTextView;//已认证
	/**
	 * The four fields below start as "" and are overwritten by flushData; renzheng_click forwards
	 * the two ids, and ask_click shows contactPerson and dials contactMobile.
	 */
	private String belongUserId="";//用户Id
	private String belongCompanyId="";
	private String contactPerson="";//联系人
	private String contactMobile="";//电话
	
	/**
	 * Stays -1 when the listing's company id matches the fixed value tested in flushData, and that
	 * -1 is then passed on by renzheng_click.
	 */
	private int userType=-1;//用户身份
	
	private TextView truckTypeTextView;//车型
	private TextView truckNumTextView;//车数
	private TextView typeTextView;//货物类型
	private TextView truckTimeTextView;//开始装货时间
	private TextView truckPriceTextView;//价格
	
	/**
	 * Stays -1 if the stored user JSON has no readable checkStatus; ask_click compares whatever
	 * value is here with ConfigInfo.User_checkStatus_yes.
	 */
	private int checkStatus = -1;//认证状态
	
	//上页面中传入的truck_info_json
	private JSONObject truckInfo=null;

	private static final int RequestCode_to_renzheng=101;
	private static final int Handler_Message_truckSourceCalled_ok=201;
	
	/**
	 * Copied into every message sent to mHandler; truckSourceCalled sets it before posting so the
	 * handler's switch matches the reply.
	 */
	public int _what=Handler_Message_truckSourceCalled_ok;//需要接收数据的message.what
	/**
	 * onSuccess only forwards the raw response string to mHandler; onFailure shows the
	 * connect_failed toast directly.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler=new AsyncHttpResponseHandler(){
    	@Override
    	public void onSuccess(String response) {
    		System.out.println("asyncHttpResponseHandler---->onSuccess---->"+response);
    		Message message=mHandler.obtainMessage();
    		message.what=_what;
    		message.obj=response;
    		mHandler.sendMessage(message);
    	}
    	@Override
    	public void onFailure(Throwable error) {
    		System.out.println("asyncHttpResponseHandler---->onFailure---->"+error.getMessage());
    		CommonUtils.showToast(TruckSourceShowTruckActivity.this, getResources().getString(R.string.connect_failed));
    	}
    };
    @SuppressLint("HandlerLeak")
	private final Handler mHandler=new Handler()
    {
    	// A reply whose status is webStatus_ok needs no further action; any other status goes to
    	// CommonUtils.showErr, and a body that is not valid JSON is only printed.
    	public void handleMessage(android.os.Message msg) {
    		JSONObject resObj=null;
    		switch (msg.what) {
    		case Handler_Message_truckSourceCalled_ok:
    			try {
					resObj=new JSONObject((String)msg.obj);
					int status=resObj.getInt("status");
					switch (status) {
						case ConfigInfo.webStatus_ok:
							break;
	
						default:
							CommonUtils.showErr(TruckSourceShowTruckActivity.this, resObj);
							break;
					} 
				}catch (JSONException e) {
					e.printStackTrace();
				}
    			break;
			
			default:
				break;
			}
    		super.handleMessage(msg);
    	};
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
		setContentView(R.layout.truck_source_show_truck);
		//认证状态
		try {
			String dataStr=InfoKeeper.getData("userInfo");
			JSONObject dataObj=new JSONObject(dataStr);
			checkStatus=dataObj.getInt("checkStatus");
		} catch (JSONException e) {e.printStackTrace();}
		
		initView();
		// The starting Intent must carry extras. If "info" fails to parse, truckInfo stays null
		// and no labels are filled.
		String infoString= this.getIntent().getExtras().getString("info");
		
		try {
			truckInfo=new JSONObject(infoString);
			flushData(truckInfo);
		} catch(JSONException e) {e.printStackTrace();}
	}
	
	private void initView(){
		topView=(TopView)findViewById(R.id.truck_source_show_truck_top);
		topView.setTitle(this.getResources().getString(R.string.truck_source_show_truck));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		//目的地
		destinationLinearLayout[0]=(LinearLayout)findViewById(R.id.truck_source_show_truck_body_destination);
		destinationLinearLayout[1]=(LinearLayout)findViewById(R.id.truck_source_show_truck_body_destination_2);
		destinationLinearLayout[2]=(LinearLayout)findViewById(R.id.truck_source_show_truck_body_destination_3);
		destinationLinearLayout[3]=(LinearLayout)findViewById(R.id.truck_source_show_truck_body_destination_4);
		destinationLinearLayout[4]=(LinearLayout)findViewById(R.id.truck_source_show_truck_body_destination_5);
		//目的地间隔
		destinationIntervalView[0]=(View)findViewById(R.id.truck_source_show_truck_body_destination_v1);
		destinationIntervalView[1]=(View)findViewById(R.id.truck_source_show_truck_body_destination_v2);
		destinationIntervalView[2]=(View)findViewById(R.id.truck_source_show_truck_body_destination_v3);
		destinationIntervalView[3]=(View)findViewById(R.id.truck_source_show_truck_body_destination_v4);
		destinationIntervalView[4]=(View)findViewById(R.id.truck_source_show_truck_body_destination_v5);
		//目的地显示
		destinationTextView[0]=(TextView)findViewById(R.id.truck_source_show_truck_body_destination_txt);
		destinationTextView[1]=(TextView)findViewById(R.id.truck_source_show_truck_body_destination_2_txt);
		destinationTextView[2]=(TextView)findViewById(R.id.truck_source_show_truck_body_destination_3_txt);
		destinationTextView[3]=(TextView)findViewById(R.id.truck_source_show_truck_body_destination_4_txt);
		destinationTextView[4]=(TextView)findViewById(R.id.truck_source_show_truck_body_destination_5_txt);
		
		originTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_origin_txt);
		timeTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_time_txt);
		nameTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_name_txt);
		
		renzhengTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_renzheng);
		//车辆信息
		truckTypeTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_truckInfo_trucktype_txt);
		truckNumTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_truckInfo_num_txt);
		typeTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_truckInfo_type_txt);
		truckTimeTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_truckInfo_start_txt);
		truckPriceTextView=(TextView)findViewById(R.id.truck_source_show_truck_body_truckInfo_price_txt);
	}
	/**刷新数据*/
	@SuppressWarnings("deprecation")
	private void flushData(JSONObject truck){
		try {
			Resources resources=this.getResources();
			
			contactPerson=truck.getString("contactPerson");
			nameTextView.setText(contactPerson);
			contactMobile=truck.getString("contactMobile");
			
			belongUserId=CommonUtils.getString(truck, "belongUserId");
			belongCompanyId=CommonUtils.getString(truck, "belongCompanyId");
			
			// For this one fixed company id the verified badge is hidden and userType is not read.
			if("2016dingli000001".equals(belongCompanyId)){
				renzhengTextView.setVisibility(View.GONE);
			}else {
				userType=truck.getInt("userType");
			}
			
			String provinceFrom=truck.getString("provinceFrom");
			String cityFrom=truck.getString("cityFrom");
			String districtFrom=truck.getString("districtFrom");
			String from=AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			originTextView.setText(from);
			
			String provinceTo=truck.getString("provinceTo");
			String cityTo=truck.getString("cityTo");
			String districtTo=truck.getString("districtTo");
			String to=AddressUtils.addressShow_pcd(provinceTo, cityTo, districtTo);
			//显示第一个目的地
			destinationTextView[0].setText(to);
			
			long createTime=truck.getLong("createTime");
			timeTextView.setText(CommonUtils.getTimeShow3(createTime));
			
			//车型
			String carTypeId=truck.getString("carTypeId");
			truckTypeTextView.setText(InfoKeeper.getTruckTypeNameById(carTypeId));
			//车数
			String carNum=truck.getString("carNum");
			// The count gets the 辆 suffix, e.g. "3" becomes "3辆".
			truckNumTextView.setText(carNum+"辆");
			//货物类型
			String cargoTypeIds=truck.getString("cargoTypeIds");
			typeTextView.setText(InfoKeeper.getGoodsTypeShowByIds(cargoTypeIds));
			//开始装货时间
			long beloadedCargoAbleTime=truck.getLong("beloadedCargoAbleTime");
			truckTimeTextView.setText(CommonUtils.getTimeShow_ymd(beloadedCargoAbleTime));
			//期望价格
			String freight=CommonUtils.getString(truck, "freight");
			// An empty freight clears the price label; otherwise the unit_price string is
			// appended, e.g. "500" plus that unit text.
			if("".equals(freight)){
				truckPriceTextView.setText("");
			}else{
				truckPriceTextView.setText(freight+resources.getString(R.string.unit_price));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**询问电话*/
	public void ask_click(View v){
		// A user who is not verified never sees the phone number and is offered the verification
		// prompt instead.
		if(checkStatus==ConfigInfo.User_checkStatus_yes){
			String show="您确定要拨打车源联系人 "+contactPerson+" 的电话？";
			SpannableStringBuilder style=new SpannableStringBuilder(show);
			// The prompt's prefix before the name is 12 characters long (11 Chinese characters
			// plus the space), so the span from 12 to 12+length colours exactly the contact's name
			// orange.
			style.setSpan(new ForegroundColorSpan(Color.rgb(255,140,0)), 12, 
					12+contactPerson.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			
			AlertDialog dialogIn=new AlertDialog.Builder(this).setTitle("拨打电话提醒").setMessage(style)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_CALL places the call without a dialer step. On Android it
							// needs the CALL_PHONE permission. The report is sent right after the
							// call starts.
							Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+contactMobile));
							startActivity(intent);
							truckSourceCalled();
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
	/**认证*/
	public void renzheng_click(View v){
		Intent intent=new Intent(this,IdentityShowActivity.class);
		intent.putExtra("belongUserId", belongUserId);
		intent.putExtra("belongCompanyId", belongCompanyId);
		intent.putExtra("userType", userType);
		startActivityForResult(intent, RequestCode_to_renzheng);
	}
	
	/**
	 * The "去认证" choice closes this screen with RESULT_OK and toIdentification=true, leaving the
	 * caller to open verification; "暂不认证" only closes the dialog.
	 */
	private void to_identification(){
		String show="身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		
		AlertDialog dialog=new AlertDialog.Builder(this).setTitle("认证提醒").setMessage(show).
				setPositiveButton("去认证", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent=new Intent();
						intent.putExtra("toIdentification", true);
						setResult(RESULT_OK, intent);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code, including RequestCode_to_renzheng, falls through to default, so
		// results from IdentityShowActivity are ignored.
		switch (requestCode) {
			default:
				break;
		}
	}
	
	//***********以下是提交服务器**************************************************************************************
	//车源被呼叫
	public void truckSourceCalled(){
		try {
			JSONObject jsonObject=new JSONObject();
			//用户Id
			String dataStr=InfoKeeper.getData("userInfo");
			JSONObject dataObj=new JSONObject(dataStr);
			String callUserId=dataObj.getString("userId");
			jsonObject.put("callUserId",callUserId);
			//车源ID
			String carSourceId=truckInfo.getString("id");
			jsonObject.put("carSourceId",carSourceId);
			//联系人电话
			String callMobile=truckInfo.getString("contactMobile");
			jsonObject.put("callMobile",callMobile);
			
			_what=Handler_Message_truckSourceCalled_ok;
			HttpEntity entity;
			// StringEntity declares UnsupportedEncodingException for the charset name, which is
			// why the second catch exists.
			entity=new StringEntity(jsonObject.toString(), "UTF-8");
			//cancelRequests
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_truckSourceCalled, entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
