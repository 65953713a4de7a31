/*
 * Displays one goods-source listing passed in as JSON and lets the viewer call its contact person,
 * open the owner's identity details, or be sent to identity verification. onCreate reads the
 * viewer's check status from stored user info, binds the views in initView, then fills them from
 * the intent's JSON in flushData, which also stores the contact and owner fields later read by the
 * click handlers. A confirmed call dials the number and then posts a call record through HttpUtil.
 * The response comes back on asyncHttpResponseHandler, is forwarded to mHandler as a Message
 * tagged with _what, and is checked there for a non-200 status.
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

public class GoodsSourceShowGoodsActivity extends Activity {
	private TopView topView;
	/**
	 * Five slots each for destination rows, separators and texts, filled by initView; only slot 0
	 * is given text in this class.
	 */
	private LinearLayout destinationLinearLayout[] = new LinearLayout[5]; //默认单个目的地，可增加到5个目的地
	private View destinationIntervalView[] = new View[5];
	private TextView destinationTextView[] = new TextView[5];
	private TextView originTextView,timeTextView,nameTextView,renzhengTextView,
	goodsTextView,scaleTextView,goodsWeightTextView,goodsUnloadTextView,typeTextView,
	goodsTimeTextView,goodsPriceTextView,money_otherTextView,money_weekTextView,
	money_monthTextView,money_unloadTextView;
	/**
	 * Kept after onCreate so goodsSourceCalled can read the listing's id and contact mobile when a
	 * call is reported.
	 */
	private JSONObject goodsSource;
	
	/**
	 * Filled by flushData; the click handlers read them, so they stay empty if parsing fails
	 * before they are reached.
	 */
	private String belongUserId="",belongCompanyId="",contactPerson="",contactMobile="";
	/**
	 * Both stay -1 when their JSON read fails; userType also stays -1 for the one company whose
	 * verification badge is hidden.
	 */
	private int userType = -1,checkStatus=-1;
	private static final int DestinationNum=5;
	private static final int RequestCode_to_renzheng=101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.goods_source_show_goods);
		// The viewer's checkStatus is read before the views exist; it decides later whether
		// ask_click offers a call or a verification prompt.
		try{
			String dataStr = InfoKeeper.getData("userInfo");
			JSONObject jsonObject = new JSONObject(dataStr);
			checkStatus=jsonObject.getInt("checkStatus");
			
		}catch(JSONException e){
			e.printStackTrace();
		}	
		initView();
		
		// The caller must pass an "info" extra holding the listing as a JSON string; if it does
		// not parse, the screen stays unfilled.
		String info = this.getIntent().getExtras().getString("info");
		try {
			goodsSource=new JSONObject(info);
			flushData(goodsSource);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	private void initView(){
		topView = (TopView) this.findViewById(R.id.goods_source_show_goods_top);
		topView.setTitle(this.getResources().getString(R.string.goods_source_show_goods));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button reports RESULT_CANCELED, unlike the verification path, which
				// returns RESULT_OK.
				GoodsSourceShowGoodsActivity.this.setResult(RESULT_CANCELED);
				GoodsSourceShowGoodsActivity.this.finish();
			}
		});
		destinationLinearLayout[0]=(LinearLayout)findViewById(R.id.goods_source_show_goods_body_destination);
		destinationLinearLayout[1]=(LinearLayout)findViewById(R.id.goods_source_show_goods_body_destination_2);
		destinationLinearLayout[2]=(LinearLayout)findViewById(R.id.goods_source_show_goods_body_destination_3);
		destinationLinearLayout[3]=(LinearLayout)findViewById(R.id.goods_source_show_goods_body_destination_4);
		destinationLinearLayout[4]=(LinearLayout)findViewById(R.id.goods_source_show_goods_body_destination_5);
		destinationIntervalView[0]=findViewById(R.id.goods_source_show_goods_body_destination_v1);
		destinationIntervalView[1]=findViewById(R.id.goods_source_show_goods_body_destination_v2);
		destinationIntervalView[2]=findViewById(R.id.goods_source_show_goods_body_destination_v3);
		destinationIntervalView[3]=findViewById(R.id.goods_source_show_goods_body_destination_v4);
		destinationIntervalView[4]=findViewById(R.id.goods_source_show_goods_body_destination_v5);
		destinationTextView[0]=(TextView)findViewById(R.id.goods_source_show_goods_body_destination_txt);
		destinationTextView[1]=(TextView)findViewById(R.id.goods_source_show_goods_body_destination_2_txt);
		destinationTextView[2]=(TextView)findViewById(R.id.goods_source_show_goods_body_destination_3_txt);
		destinationTextView[3]=(TextView)findViewById(R.id.goods_source_show_goods_body_destination_4_txt);
		destinationTextView[4]=(TextView)findViewById(R.id.goods_source_show_goods_body_destination_5_txt);
		originTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_origin_txt);
		timeTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_time_txt);
		nameTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_name_txt);
		renzhengTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_renzheng);
		goodsTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_goodsInfo_goods_txt);
		scaleTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_goodsInfo_scale_txt);
		goodsWeightTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_goodsInfo_weight_txt);
		goodsUnloadTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_goodsInfo_unload_txt);
		typeTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_goodsInfo_type_txt);
		goodsTimeTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_truckInfo_start_txt);
		goodsPriceTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_truckInfo_price_txt);
		money_otherTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_other_money_other);
		money_weekTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_other_money_week);
		money_monthTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_other_money_month);
		money_unloadTextView=(TextView)findViewById(R.id.goods_source_show_goods_body_other_money_unload);
	}
	/**
	 * Copies each listing field into its view in order; a JSONException on any required key stops
	 * the method, so every later view and field keeps its previous value.
	 */
	private void flushData(JSONObject goods){
		Resources resources=getResources();
		String str="";
		try{
			//人
			contactPerson=goods.getString("contactPerson");
			nameTextView.setText(contactPerson);
			contactMobile =goods.getString("contactMobile");
			
			belongUserId=CommonUtils.getString(goods, "belongUserId");
			belongCompanyId=CommonUtils.getString(goods, "belongCompanyId");
			// For this one company id the verification label is hidden and userType is not read,
			// so renzheng_click passes -1.
			if("2016dingli000001".equals(belongCompanyId)){
				//该公司不显示认证情况
				renzhengTextView.setVisibility(View.GONE);
			}else {
				userType = goods.getInt("userType");
			}
			
			//源地
			String provinceFrom=goods.getString("provinceFrom");
			String cityFrom=goods.getString("cityFrom");
			String districtFrom=goods.getString("districtFrom");
			// Province, city and district are joined into one display string by AddressUtils; the
			// destination below is built the same way.
			str=AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			originTextView.setText(str);
			
			//目的地
			String provinceTo=goods.getString("provinceTo");
			String cityTo=goods.getString("cityTo");
			String districtTo=goods.getString("districtTo");
			str=AddressUtils.addressShow_pcd(provinceTo, cityTo, districtTo);
			destinationTextView[0].setText(str);
			
			//发布时间
			long createTime=goods.getLong("createTime");
			timeTextView.setText(CommonUtils.getTimeShow3(createTime));
			
			//装货、到达时间
			long loadCargoAbleTime=goods.getLong("loadCargoAbleTime");
			goodsTimeTextView.setText(CommonUtils.getTimeShow_ymd(loadCargoAbleTime));
			long arriveTime=goods.getLong("arriveTime");
			goodsUnloadTextView.setText(CommonUtils.getTimeShow_ymd(arriveTime));
			
			//货
			String cargoName=goods.getString("cargoName");
			goodsTextView.setText(cargoName);
			String cargoTypeIds=goods.getString("cargoTypeId");
			typeTextView.setText(InfoKeeper.getGoodsTypeShowByIds(cargoTypeIds));
			String weightTon = CommonUtils.getString(goods, "weightTon");
			// CommonUtils.getString may give "" for a missing value; then the view is cleared
			// instead of showing a bare unit suffix, and freight is handled the same way.
			if("".equals(weightTon))
				goodsWeightTextView.setText("");
			else
				goodsWeightTextView.setText(weightTon+resources.getString(R.string.unit_weight));
			String proportion=goods.getString("proportion");
			scaleTextView.setText(proportion);
			//价格
			String freight = CommonUtils.getString(goods, "freight");
			if("".equals(freight))
				goodsPriceTextView.setText("");
			else
			    goodsPriceTextView.setText(freight+resources.getString(R.string.unit_price));
			//付款
			int payType=goods.getInt("payType");
			// Payment types 1 to 4 each reveal one label, for weekly, monthly, on unload and
			// other; any other value changes no visibility.
			if(payType==1){
				money_weekTextView.setVisibility(View.VISIBLE);
			}else if(payType==2){
				money_monthTextView.setVisibility(View.VISIBLE);
			}else if(payType==3){
				money_unloadTextView.setVisibility(View.VISIBLE);
			}else if(payType==4){
				money_otherTextView.setVisibility(View.VISIBLE);
			}
			
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}
	public void ask_click(View view) {
		// Only a viewer whose checkStatus equals the verified constant may call; everyone else
		// gets the verification prompt.
		if(checkStatus==ConfigInfo.User_checkStatus_yes){
			String show="您确定要拨打货源联系人 "+contactPerson+" 的电话？";
			SpannableStringBuilder style=new SpannableStringBuilder(show);       
			// The prompt text before the name is 12 characters counting the trailing space, so the
			// name starts at index 12; for a contact named "Li" the orange span covers indexes 12
			// to 14.
			style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)),12,12+contactPerson.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);   
			AlertDialog dialogIn = new AlertDialog.Builder(this).setTitle("拨打电话提醒").setMessage(style).
					setPositiveButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_CALL dials at once without opening the dialer, and the call
							// is reported to the server right after it starts.
							Intent myIntentDial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+contactMobile));  
					        startActivity(myIntentDial); 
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
	 * Offers verification; choosing it closes this screen with RESULT_OK and a "toIdentification"
	 * flag, leaving the next step to the activity that started this one.
	 */
	private void to_identification(){
		String show="身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("认证提醒").setMessage(show).
				setPositiveButton("去认证",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent data=new Intent();
						data.putExtra("toIdentification", true);
						setResult(RESULT_OK,data);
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
	 * Opens IdentityShowActivity for the listing's owner, using the ids and user type stored by
	 * flushData.
	 */
	public void renzheng_click(View view){
		Intent intent = new Intent(this,IdentityShowActivity.class);
		intent.putExtra("belongUserId", belongUserId);
		intent.putExtra("belongCompanyId", belongCompanyId);
		intent.putExtra("userType", userType);

		startActivityForResult(intent,RequestCode_to_renzheng);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result code is acted on yet, so returning from the identity screen changes nothing
		// here.
		switch(requestCode){
		case RequestCode_to_renzheng:
			break;
		}
	}

	/**
	 * Builds a call record from the viewer's userId and the listing's id and contact mobile, then
	 * posts it as a UTF-8 JSON body.
	 */
	private void goodsSourceCalled(){
		try{

			JSONObject jsonObject=new JSONObject();
			String data = InfoKeeper.getData("userInfo");
			JSONObject userObj = new JSONObject(data);
			String callUserId = userObj.getString("userId");

			jsonObject.put("callUserId",callUserId);

			String cargoSourceId=goodsSource.getString("id");
			jsonObject.put("cargoSourceId",cargoSourceId);

			String callMobile=goodsSource.getString("contactMobile");
			jsonObject.put("callMobile",callMobile);

			// _what must be set before posting because the response handler tags its message with
			// whatever value _what holds when the reply arrives.
			_what=Handler_Message_goodsSourceCalled_ok;

			HttpEntity entity=new StringEntity(jsonObject.toString(),"UTF-8");
			// Pending requests for this context are cancelled first, so only the newest call
			// report gets a response.
			HttpUtil.cancelRequests(this.getBaseContext());
			HttpUtil.post(this.getBaseContext(), ConfigInfo.method_goodsSourceCalled, entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	 private static final int Handler_Message_goodsSourceCalled_ok = 203;//拨打记录上报

	/**
	 * 服务器Response
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		// Runs off the UI thread's flow, so the raw reply is handed to mHandler rather than
		// handled here.
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->"+content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		// A failed connection only shows a toast; no retry is made and mHandler is not notified.
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->"+ error.getMessage());
			CommonUtils.showToast(GoodsSourceShowGoodsActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	/**
	 * 服务器Handler
	 */
	public int _what=Handler_Message_goodsSourceCalled_ok;
	/**
	 * Runs on the thread that created the activity, so it may show error UI directly.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject resObj = null;
			switch (msg.what) {
				case Handler_Message_goodsSourceCalled_ok:
					try {
						resObj = new JSONObject((String) msg.obj);
						// A reply that parses but has a status other than 200 is shown through
						// CommonUtils.showErr; a 200 reply is accepted silently.
						if(resObj.getInt("status")!=200){
							CommonUtils.showErr(GoodsSourceShowGoodsActivity.this, resObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}// switch
			super.handleMessage(msg);
		}
	};
	
}
