/*
 * Shows the full details of one priced goods listing, which arrives as a JSON string in the
 * launching intent's "info" extra. onCreate binds the views in initView, parses the extra and then
 * has flushData fill every view from it, so initView must run first. flushData also saves the
 * contact name and mobile, the user type and the owning user and company ids in fields. ask_click
 * uses the contact fields to confirm and place a phone call. renzheng_click passes the owner
 * fields on to IdentityShowActivity.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;

import org.json.JSONException;
import org.json.JSONObject;

public class PricedGoodsShowActivity extends Activity {

	/**
	 * Header bar whose back button closes this screen with RESULT_CANCELED.
	 */
	private TopView topView;
	private JSONObject infoObj;
	
	private TextView destinationTextView;
	private TextView originTextView;
	private TextView timeTextView;
	private TextView nameTextView;
	
	private TextView renzhengTextView;
	private TextView moneyWeekTextView;
	private TextView moneyMonthTextView;
	private TextView moneyUnloadTextView;
	private TextView moneyOtherTextView;
	
	private TextView goodsNameTextView;
	private TextView goodsTypeTextView;
	private TextView goodsWeightTextView;
	private TextView goodsScaleTextView;
	private TextView goodsStartTextView;
	private TextView goodsEndTextView;
	private TextView goodsPriceTextView;
	private TextView truckTypeTextView;
	
	/**
	 * These keep their defaults ("" and -1) when parsing fails, and the click handlers then send
	 * those defaults on.
	 */
	private String belongUserId = "";
	private String belongCompanyId = "";
	private String contactPerson = "";
	private String contactMobile = "";
	private int userType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.priced_goods_show);
		initView();
		try {
			// The launching intent must carry extras with an "info" key. Malformed JSON is caught
			// below, and the views then stay as the layout left them.
			String info = getIntent().getExtras().getString("info");
			infoObj = new JSONObject(info);
			
			// Runs only after the JSON parsed, so infoObj is never null inside flushData.
			flushData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run after setContentView, because findViewById searches the inflated layout.
	 */
	private void initView() {
		topView = (TopView)findViewById(R.id.priced_goods_show_top);
		topView.setTitle(getResources().getString(R.string.priced_goods_show));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		destinationTextView = (TextView)findViewById(R.id.priced_goods_show_body_destination_txt);
		originTextView = (TextView)findViewById(R.id.priced_goods_show_body_origin_txt);
		timeTextView = (TextView)findViewById(R.id.priced_goods_show_body_time_txt);
		nameTextView = (TextView)findViewById(R.id.priced_goods_show_body_name_txt);
		
		renzhengTextView = (TextView)findViewById(R.id.priced_goods_show_body_renzheng);
		
		goodsNameTextView = (TextView)findViewById(R.id.priced_goods_show_body_goodsInfo_name_txt);
		goodsTypeTextView = (TextView)findViewById(R.id.priced_goods_show_body_goodsInfo_type_txt);
		goodsWeightTextView = (TextView)findViewById(R.id.priced_goods_show_body_goodsInfo_weight_txt);
		goodsScaleTextView = (TextView)findViewById(R.id.priced_goods_show_body_goodsInfo_scale_txt);
		goodsStartTextView = (TextView)findViewById(R.id.priced_goods_show_body_goodsInfo_start_txt);
		goodsEndTextView = (TextView)findViewById(R.id.priced_goods_show_body_goodsInfo_end_txt);
		goodsPriceTextView = (TextView)findViewById(R.id.priced_goods_show_body_goodsInfo_price_txt);
		truckTypeTextView = (TextView)findViewById(R.id.priced_goods_show_body_truckInfo_type_txt);
		
		moneyWeekTextView = (TextView)findViewById(R.id.priced_goods_show_body_other_money_week);
		moneyMonthTextView = (TextView)findViewById(R.id.priced_goods_show_body_other_money_month);
		moneyUnloadTextView = (TextView)findViewById(R.id.priced_goods_show_body_other_money_unload);
		moneyOtherTextView = (TextView)findViewById(R.id.priced_goods_show_body_other_money_other);
	}
	
	/**
	 * Required fields are read with getString, getLong and getInt, which throw when a key is
	 * missing or has the wrong type. The first bad key jumps to the catch, and every view after
	 * that point keeps its layout default.
	 */
	private void flushData() {
		try {
			String provinceFrom = infoObj.getString("provinceFrom");
			String cityFrom = infoObj.getString("cityFrom");
			String districtFrom = infoObj.getString("districtFrom");
			// The origin and destination use two different AddressUtils formatters over the same
			// three parts.
			String from = AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			originTextView.setText(from);
			
			String provinceTo = infoObj.getString("provinceTo");
			String cityTo = infoObj.getString("cityTo");
			String districtTo = infoObj.getString("districtTo");
			String to = AddressUtils.addressShow_cd(provinceTo, cityTo, districtTo);
			destinationTextView.setText(to);
			
			long createTime = infoObj.getLong("createTime");
			// createTime is a long timestamp formatted by CommonUtils.getTimeShow3.
			timeTextView.setText(CommonUtils.getTimeShow3(createTime));
			
			// Kept in fields because ask_click reads them long after this method returns.
			contactPerson = infoObj.getString("contactPerson");
			contactMobile = infoObj.getString("contactMobile");
			userType = infoObj.getInt("userType");
			
			belongUserId = CommonUtils.getString(infoObj, "belongUserId");
			belongCompanyId = CommonUtils.getString(infoObj, "belongCompanyId");
			// For this one company id the renzheng view is removed from the layout entirely.
			if("2016dingli000001".equals(belongCompanyId)) {
				renzhengTextView.setVisibility(View.GONE);
			}
			
			nameTextView.setText(contactPerson);
			
			String cargoName = infoObj.getString("cargoName");
			goodsNameTextView.setText(cargoName);
			String cargoTypeId = infoObj.getString("cargoTypeId");
			goodsTypeTextView.setText(InfoKeeper.getGoodsTypeShowByIds(cargoTypeId));
			
			Resources resources = getResources();
			String weightTon = CommonUtils.getString(infoObj, "weightTon");
			// An empty weight shows a blank instead of a bare unit. For example, "12" becomes "12"
			// followed by the unit_weight string.
			if("".equals(weightTon)) {
				goodsWeightTextView.setText("");
			} else {
				goodsWeightTextView.setText(weightTon + resources.getString(R.string.unit_weight));
			}
			
			String proportion = infoObj.getString("proportion");
			goodsScaleTextView.setText(proportion);
			
			long loadCargoAbleTime = infoObj.getLong("loadCargoAbleTime");
			goodsStartTextView.setText(CommonUtils.getTimeShow_ymd(loadCargoAbleTime));
			
			long arriveTime = infoObj.getLong("arriveTime");
			goodsEndTextView.setText(CommonUtils.getTimeShow_ymd(arriveTime));
			
			String freight = CommonUtils.getString(infoObj, "freight");
			if("".equals(freight)) {
				goodsPriceTextView.setText("");
			} else {
				// Same rule as weight: the unit_price suffix is added only to a non-empty freight.
				goodsPriceTextView.setText(freight + resources.getString(R.string.unit_price));
			}
				
			String carTypeId = infoObj.getString("carTypeId");
			truckTypeTextView.setText(InfoKeeper.getTruckTypeNameById(carTypeId));
			
			// payType 1 to 4 makes exactly one of the four payment views visible; for example, 2
			// shows the month view. Any other value leaves all four as the layout set them.
			int payType = infoObj.getInt("payType");
			if(payType == 1) {
				moneyWeekTextView.setVisibility(View.VISIBLE);
			} else if(payType == 2) {
				moneyMonthTextView.setVisibility(View.VISIBLE);
			} else if(payType == 3) {
				moneyUnloadTextView.setVisibility(View.VISIBLE);
			} else if(payType == 4) {
				moneyOtherTextView.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Request code used when opening IdentityShowActivity from renzheng_click.
	 */
	private static final int RequestCode_to_renzheng = 101;

    /**
     * Takes a View so it fits the click-handler signature. It asks for confirmation before dialing
     * contactMobile.
     */
    public void ask_click(View v) {    
        String content = "您确定要拨打货源联系人 "+contactPerson+" 的电话？";
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(Color.rgb(255, 140, 0));//字体颜色
        // The text before the name is 12 characters long (11 characters plus a space), so the name
        // starts at index 12. A 3-character name is colored orange over indices 12 to 15.
        ssb.setSpan(orangeSpan, 12, 12+contactPerson.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        
        AlertDialog dialogIn;
        dialogIn=new AlertDialog.Builder(PricedGoodsShowActivity.this).setTitle("拨打电话提醒")
                .setMessage(ssb)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {                  
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// ACTION_CALL dials directly without the dialer screen, which needs the
                    	// CALL_PHONE permission.
                    	Intent phoneintent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+contactMobile));
                        startActivity(phoneintent);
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
	
	/**
	 * Sends the owner ids and userType that flushData stored, or the field defaults if it failed
	 * early.
	 */
	public void renzheng_click(View v) {
		Intent intent = new Intent(PricedGoodsShowActivity.this, IdentityShowActivity.class);
		intent.putExtra("belongUserId", belongUserId);
		intent.putExtra("belongCompanyId", belongCompanyId);
		intent.putExtra("userType", userType);
		startActivityForResult(intent, RequestCode_to_renzheng);
	}
	
	/**
	 * Neither branch acts on the returned result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case RequestCode_to_renzheng:
			
			break;
		default:
			break;
		}
	}
}
