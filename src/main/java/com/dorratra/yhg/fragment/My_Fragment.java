/*
 * Shows the signed-in user's profile panel with avatar, name, phone and verification state, plus
 * entries for goods, trucks, drivers, managers, upgrading, promotion and settings. onCreateView
 * binds every view and asks MainActivity to reload user data. refreshUserInfo reads
 * activity.userType and activity.userInfo to set visibility, labels and checkStatus. For goods and
 * truck users it then asks the activity for upgrade data, which refreshUserUpgradeinfo parses.
 * Clicks are ignored until refreshUserInfo has run, and the _first flag makes refreshOrderNum run
 * once from whichever of the two refresh methods finishes first.
 */
package com.dorratra.yhg.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.IdentificationActivity;
import com.dorratra.yhg.IdentityUpdateActivity;
import com.dorratra.yhg.LoginActivity;
import com.dorratra.yhg.MainActivity;
import com.dorratra.yhg.MyDriverActivity;
import com.dorratra.yhg.MyManagerActivity;
import com.dorratra.yhg.MyTruckActivity;
import com.dorratra.yhg.PricedGoodsActivity;
import com.dorratra.yhg.PromotionActivity;
import com.dorratra.yhg.R;
import com.dorratra.yhg.SetActivity;
import com.dorratra.yhg.UpdateToCompanyActivity;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class My_Fragment extends Fragment {
	private MainActivity activity;
	LinearLayout goods_LinearLayout;
	LinearLayout truck_LinearLayout;
	LinearLayout driver_LinearLayout;
	LinearLayout manager_LinearLayout;
	View upgradeInterval_View;
	View managerInterval_View;
	LinearLayout upgrade_LinearLayout;
	LinearLayout set_LinearLayout;
	public Button identification_Button;
	/**
	 * True once the user has any check status other than blank, so the button reads "查看". Only
	 * then does the click handler pass userId to IdentificationActivity.
	 */
	private boolean identification_show = true;
	TextView nameTextView;
	TextView phoneTextView;
	TextView stateTextView;
	TextView identification_descTextView;
	TextView upgradeStateTextView;
	ImageView headImageView;
	ImageView vImageView;
	LinearLayout truckLayout;
	LinearLayout jifen_LinearLayout;
	LinearLayout account_LinearLayout;
	LinearLayout code_LinearLayout;
	/**
	 * Starts at -1 and is set in refreshUserInfo. The goods, truck, driver and upgrade entries
	 * open only when it equals User_checkStatus_yes; otherwise they show the verification prompt
	 * instead.
	 */
	private int checkStatus = -1;
	/**
	 * Cleared after the first call to activity.refreshOrderNum, whether that call comes from
	 * refreshUserInfo or refreshUserUpgradeinfo.
	 */
	private boolean _first = true;
	/**
	 * Stays null until refreshUserUpgradeinfo parses non-empty data. Once set, the upgrade entry
	 * always opens UpdateToCompanyActivity with this JSON, whatever the user type.
	 */
	private JSONObject userUpgradeinfo = null;
	/**
	 * False until refreshUserInfo reaches its end, so taps made before user data has loaded do
	 * nothing.
	 */
	private boolean _canOp = false;
	
	/**
	 * 在未获得用户信息之前，禁止进入认证、升级成企业等操作。
	 */
	public void setCanOp(boolean canOp){
		_canOp = canOp;
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!_canOp) { return; }
			switch (v.getId()) {
			case R.id.my_fragment_top_identification:
				if (identification_show) {
					try {
						Intent intent = new Intent(activity, IdentificationActivity.class);
						// If userInfo has no "userId", getString throws and no activity is
						// started; only the stack trace is printed.
						intent.putExtra("userId", activity.userInfo.getString("userId"));
						// Started through the activity, so the result with request code 104 goes
						// to MainActivity's onActivityResult, not to this fragment. The same holds
						// for the other request codes here.
						activity.startActivityForResult(intent, 104);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Intent intent = new Intent(activity, IdentificationActivity.class);
					activity.startActivityForResult(intent, 104);
				}
				break;
			case R.id.my_fragment_body_goods:
				if(checkStatus == ConfigInfo.User_checkStatus_yes){
					Intent intent_PricedGoods = new Intent(activity, PricedGoodsActivity.class);
					activity.startActivityForResult(intent_PricedGoods, 108);
				}else{
					to_identification();
				}
				break;
			case R.id.my_fragment_body_truck:
				if(checkStatus == ConfigInfo.User_checkStatus_yes){
					Intent intent_truck = new Intent(activity, MyTruckActivity.class);
					activity.startActivityForResult(intent_truck, 106);
				}else{
					to_identification();
				}
				break;
			case R.id.my_fragment_body_driver:
				if(checkStatus == ConfigInfo.User_checkStatus_yes){
					Intent intent_driver = new Intent(activity, MyDriverActivity.class);
					activity.startActivityForResult(intent_driver, 107);
				}else{
					to_identification();
				}
				break;
			case R.id.my_fragment_body_manager:
				// Not gated by checkStatus. refreshUserInfo makes this entry visible for the
				// company-admin and team-admin types.
				Intent intent_manager = new Intent(activity, MyManagerActivity.class);
				activity.startActivityForResult(intent_manager, 117);
				break;
			case R.id.my_fragment_body_upgrade:
				if (checkStatus == ConfigInfo.User_checkStatus_yes) {
					// With no upgrade request on record, goods users go to UpdateToCompanyActivity
					// and truck users go to IdentityUpdateActivity. Any other user type starts
					// nothing.
					if (userUpgradeinfo == null) {
						if (activity.userType == ConfigInfo.UserType_goods) {
							Intent intent = new Intent(activity,UpdateToCompanyActivity.class);
							activity.startActivityForResult(intent,109);
						} else if (activity.userType == ConfigInfo.UserType_truck) {
							Intent intent_update = new Intent(activity, IdentityUpdateActivity.class);
							activity.startActivityForResult(intent_update,109);
						}
					} else {
						Intent intent = new Intent(activity,UpdateToCompanyActivity.class);
						intent.putExtra("userUpgradeinfo", userUpgradeinfo.toString());
						activity.startActivityForResult(intent,109);
					}
				}else{
					to_identification();
				}
				break;
			case R.id.my_fragment_body_code:
				Intent intent_promotion = new Intent(activity, PromotionActivity.class);
				activity.startActivityForResult(intent_promotion, 110);
				break;
			case R.id.my_fragment_body_set:
				Intent intent_set = new Intent(activity, SetActivity.class);
				activity.startActivityForResult(intent_set, 111);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Assumes the host is MainActivity; any other host makes this cast throw
		// ClassCastException.
		activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.my_fragment, container, false);
		identification_Button = (Button) view.findViewById(R.id.my_fragment_top_identification);
		identification_Button.setOnClickListener(myOnClickListener);
		
		truckLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_truckLayout);
		goods_LinearLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_goods);
		goods_LinearLayout.setOnClickListener(myOnClickListener);
		truck_LinearLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_truck);
		truck_LinearLayout.setOnClickListener(myOnClickListener);
		driver_LinearLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_driver);
		driver_LinearLayout.setOnClickListener(myOnClickListener);
		manager_LinearLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_manager);
		managerInterval_View = view.findViewById(R.id.my_fragment_body_manager_interval);
		upgradeInterval_View = view.findViewById(R.id.my_fragment_body_upgrade_interval);
		manager_LinearLayout.setOnClickListener(myOnClickListener);
		upgrade_LinearLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_upgrade);
		upgrade_LinearLayout.setOnClickListener(myOnClickListener);
		code_LinearLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_code);
		code_LinearLayout.setOnClickListener(myOnClickListener);
		set_LinearLayout = (LinearLayout) view.findViewById(R.id.my_fragment_body_set);
		set_LinearLayout.setOnClickListener(myOnClickListener);
		
		upgradeStateTextView = (TextView) view.findViewById(R.id.my_fragment_body_upgrade_state_txt);
		
		nameTextView = (TextView) view.findViewById(R.id.my_fragment_top_name);
		phoneTextView = (TextView) view.findViewById(R.id.my_fragment_top_phone);
		stateTextView = (TextView) view.findViewById(R.id.my_fragment_top_state);
		headImageView = (ImageView) view.findViewById(R.id.my_fragment_top_head);
		vImageView = (ImageView) view.findViewById(R.id.my_fragment_top_head_v);
		identification_descTextView = (TextView) view.findViewById(R.id.my_fragment_top_identification_desc);
		
		// Runs only after every view field above is assigned, because refreshUserInfo in this
		// class dereferences those fields without null checks.
		activity.refreshUserInfo();
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Asks an unverified user whether to apply for verification. "去认证" simulates a tap on
	 * identification_Button, so the same _canOp check and identification_show branch apply as for
	 * a real tap.
	 */
	private void to_identification(){
		String show = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("认证提醒")
			.setMessage(show)
			.setPositiveButton("去认证",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
							identification_Button.performClick();
						}
					})
			.setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
		dialog.show();
	}
	
	/**
	 * Hides or shows sections by user type, loads the avatar, fills in name and phone, and derives
	 * checkStatus and the state label. It then starts the next data request and enables clicks.
	 */
	public void refreshUserInfo() {

		// Goods users lose the truck section. Company and team users lose the upgrade entry and
		// the state label. Admins also gain the manager entry. Truck users keep the layout
		// defaults.
		if (activity.userType == ConfigInfo.UserType_goods) {
			truckLayout.setVisibility(View.GONE);
		} else if (activity.userType == ConfigInfo.UserType_company || activity.userType == ConfigInfo.UserType_team) {
			upgrade_LinearLayout.setVisibility(View.GONE);
			upgradeInterval_View.setVisibility(View.GONE);
			stateTextView.setVisibility(View.GONE);
		} else if (activity.userType == ConfigInfo.UserType_company_admin || activity.userType == ConfigInfo.UserType_team_admin) {
			upgrade_LinearLayout.setVisibility(View.GONE);
			upgradeInterval_View.setVisibility(View.GONE);
			manager_LinearLayout.setVisibility(View.VISIBLE);
			managerInterval_View.setVisibility(View.VISIBLE);
			stateTextView.setVisibility(View.GONE);
		}
			
		try {
			//显示头像
			if(activity.userType==ConfigInfo.UserType_company||activity.userType==ConfigInfo.UserType_team||activity.userType==ConfigInfo.UserType_company_admin||activity.userType==ConfigInfo.UserType_team_admin){
				// The four company and team types show the company logo; all others show their
				// face image. An empty URL leaves the current image in place.
				String logoSmallShow = CommonUtils.getString(activity.userInfo, "logoSmallShow");
				if(!"".equals(logoSmallShow)){
					activity.imageLoader.displayImage(logoSmallShow, headImageView, activity.displayImageOptions);
				}
			}else{
				String faceUrlSmallShow = CommonUtils.getString(activity.userInfo, "faceUrlSmallShow");
				if(!"".equals(faceUrlSmallShow)){
					activity.imageLoader.displayImage(faceUrlSmallShow, headImageView, activity.displayImageOptions);
				}
			}
			
			
			//显示用户名称
			if (activity.userType == ConfigInfo.UserType_company_admin) {// 管理员显示公司名称
				// Only UserType_company_admin shows the company name and corporate phone.
				// UserType_team_admin falls through to the personal name and mobile.
				String companyName = CommonUtils.getString(activity.userInfo, "companyName");
				nameTextView.setText(companyName);
				
				String corpMobile = CommonUtils.getString(activity.userInfo, "corpMobile");
				if ("".equals(corpMobile)) {
					corpMobile = "暂无联系电话";
				}
				phoneTextView.setText(corpMobile);
			} else {
				String realName = CommonUtils.getString(activity.userInfo, "realName");
				if ("".equals(realName)) {
					realName = "佚名";
					nameTextView.setText(realName);
				} else {
					nameTextView.setText(realName);
				}
				// Unlike the lookups around it, getString throws if "mobile" is absent. The jump
				// to the catch then skips all checkStatus handling below.
				String mobile = activity.userInfo.getString("mobile");
				phoneTextView.setText(mobile);
			}
			
			boolean notOwner = false;
			//判断当前用户是否是车队或物流公司的所有者
			String companyName4tm = CommonUtils.getString(activity.userInfo, "companyName");
			String mobile4tm = CommonUtils.getString(activity.userInfo, "mobile");
			if(!"".equals(companyName4tm)){
				// Ownership test: the company name minus its first two characters must equal the
				// mobile. For example, "ab123" with mobile "123" is an owner, while mobile "456"
				// is not.
				String substring = companyName4tm.substring(2);
				if(!substring.equals(mobile4tm)){//公司名去掉前两个字符后与手机号不同，则不是所有者
					notOwner = true;
				}
			}
			
			// A company user who is not its owner counts as verified, so the gated entries open.
			if (activity.userType == ConfigInfo.UserType_team && notOwner) {
				//非所有者的公司用户直接显示为已认证
				checkStatus = 1;
				// For this case checkStatus is forced to 1 rather than read from userInfo. The
				// verify button and its description are hidden.
				identification_Button.setVisibility(View.GONE);
				identification_descTextView.setVisibility(View.GONE);
				stateTextView.setText("(已认证)");
				activity.imageLoader.displayImage("drawable://" + R.drawable.my_fragment_head_v1,
						vImageView, activity.displayImageOptions);
			} else {
				// getInt throws if "checkStatus" is missing, so the button and labels keep their
				// previous state.
				checkStatus = activity.userInfo.getInt("checkStatus");
				// Blank status keeps the description visible and offers "立即认证". Every other status
				// hides the description, and only the yes status adds the badge image.
				if (checkStatus == ConfigInfo.User_checkStatus_blank) {
					identification_show = false;
					identification_Button.setText("立即认证");
					stateTextView.setText("(未认证)");
				} else {
					identification_show = true;
					identification_Button.setText("查　看");
					identification_descTextView.setVisibility(View.GONE);
					if (checkStatus == ConfigInfo.User_checkStatus_no) {
						stateTextView.setText("(未通过)");
					} else if (checkStatus == ConfigInfo.User_checkStatus_to) {
						stateTextView.setText("(待审核)");
					} else if (checkStatus == ConfigInfo.User_checkStatus_yes) {
						stateTextView.setText("(已认证)");
						activity.imageLoader.displayImage("drawable://" + R.drawable.my_fragment_head_v1, vImageView,
								activity.displayImageOptions);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Goods and truck users request upgrade data, and refreshUserUpgradeinfo then makes the
		// one-time refreshOrderNum call. Other types make that call here.
		if(activity.userType==ConfigInfo.UserType_goods||activity.userType==ConfigInfo.UserType_truck){
			activity.userUpgradeinfo();
		}else{
			if(_first){
				activity.refreshOrderNum();
				_first = false;
			}
		}
		
		// Set even when a JSONException cut the block above short, so clicks are enabled with
		// whatever checkStatus was reached.
		_canOp = true;
	}
	
	/**
	 * An empty string clears the upgrade label but keeps any earlier userUpgradeinfo. Otherwise
	 * the JSON is stored and its status sets the label: "未通过" for no and "待审核" for pending.
	 */
	public void refreshUserUpgradeinfo(String data) {
		System.out.println("refreshUserUpgradeinfo---->" + data);
		if ("".equals(data)) {
			System.out.println("refreshUserUpgradeinfo---->没有发起升级为企业认证");
			upgradeStateTextView.setText("");
		} else {
			try {
				userUpgradeinfo = new JSONObject(data);
				// This local shadows the field, so the upgrade status never changes the user's own
				// checkStatus.
				int checkStatus = userUpgradeinfo.getInt("checkStatus");
				if(checkStatus==ConfigInfo.User_checkStatus_no){
					upgradeStateTextView.setText("未通过");
				}else if(checkStatus==ConfigInfo.User_checkStatus_yes){
					CommonUtils.showToast(activity, "您升级为企业管理员，请重新登陆！");
					// On an approved upgrade, stored login values are blanked and the login screen
					// opens. The return skips the refreshOrderNum call below.
					InfoKeeper.setLoginInfo("","","","");
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivityForResult(intent,102);
					return;
				}else if(checkStatus==ConfigInfo.User_checkStatus_to){
					upgradeStateTextView.setText("待审核");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(_first){
			activity.refreshOrderNum();
			_first = false;
		}
	}

}
