/*
 * Screen that upgrades the logged-in account to either a company or a team (fleet) identity. On
 * creation it fetches the account's vehicle count with a GET request. Both that request and the
 * later upgrade POST share asyncHttpResponseHandler, which forwards the body to mHandler under
 * whatever code _what holds; each request sets _what just before it is sent. A count of 2 or more
 * sets team_state, and checkState and next_click use that flag to gate the team option. A
 * successful upgrade, here or in UpdateToCompanyActivity, ends this screen with RESULT_OK.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class IdentityUpdateActivity extends Activity {
	private TopView topView;
	private LinearLayout companyLayout;
	private LinearLayout teamLayout;
	private TextView textView;
	private Button button;
	
	/**
	 * True when the company option is chosen and false for team; it is only meaningful once
	 * selected is true.
	 */
	private boolean to_company = false;
	/**
	 * Set only by onState from the fetched vehicle count, and stays false until that response
	 * arrives.
	 */
	private boolean team_state = false;
	/**
	 * Becomes true on the first tap of either option and is never cleared, so next_click stops
	 * showing the "choose first" toast after that.
	 */
	private boolean selected = false;
	
	/**
	 * Vehicle count parsed from the carCounts response's "data" field.
	 */
	private int truckNum = 0;
	
	private final static int RequestCode_to_UpdateToCompanyActivity = 101;
	private final static int Handler_Message_carCounts_ok = 201;
	private final static int Handler_Message_updateToTeam_ok = 202;
	// Message code under which the next HTTP response is handed to mHandler
	public int _what = Handler_Message_carCounts_ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.identity_update);
		initView();
	}
	/**
	 * Binds the views and then starts the vehicle-count request, so team_state is known as early
	 * as possible.
	 */
	private void initView(){
		topView = (TopView)findViewById(R.id.identity_update_top);
		topView.setTitle(getResources().getString(R.string.identity_update));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		companyLayout = (LinearLayout)findViewById(R.id.identity_update_company);
		teamLayout = (LinearLayout)findViewById(R.id.identity_update_team);
		textView = (TextView)findViewById(R.id.identity_update_mid_team_desc);
		button = (Button)findViewById(R.id.identity_update_mid_next);
		
		// The response arrives asynchronously, so the team option stays locked until onState runs.
		carCounts();
	}
	/**
	 * Click handler, presumably bound from the layout, that branches on the current choice. The
	 * company choice opens the company form for a result. The team choice is refused with a toast
	 * until at least two vehicles are known; otherwise it asks for confirmation before calling
	 * updateToTeam.
	 */
	public void next_click(View view){
		if(!selected){
			CommonUtils.showToast(IdentityUpdateActivity.this, "请您先选择升级成为那种身份！");
		}else if(to_company){
			Intent intent = new Intent(IdentityUpdateActivity.this,UpdateToCompanyActivity.class);
			startActivityForResult(intent, RequestCode_to_UpdateToCompanyActivity);
		}else {
			if(!team_state){
				CommonUtils.showToast(IdentityUpdateActivity.this, "请您先添加车辆至2辆或2辆以上，然后再升级为车队！");
			}else{
				String show = "您确认要升级为车队？升级成功后，系统会发送车队账号密码到您的手机，本账号将自动升级为车队管理员。";
				AlertDialog dialogIn = new AlertDialog.Builder(IdentityUpdateActivity.this)
				.setTitle("升级提醒").setMessage(show).
				setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateToTeam();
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
	}
	/**
	 * Marks company as the choice and moves the highlight to its row. The button is always shown
	 * as enabled for this choice.
	 */
	public void company_click(View view){
		selected = true;
		to_company = true;
		teamLayout.setBackgroundResource(R.color.transparent);
		companyLayout.setBackgroundResource(R.color.selected_yhg);
		checkState();
	}
	/**
	 * Marks team as the choice and moves the highlight to its row. Whether the button looks
	 * enabled then depends on team_state.
	 */
	public void team_click(View view){
		selected = true;
		to_company = false;
		companyLayout.setBackgroundResource(R.color.transparent);
		teamLayout.setBackgroundResource(R.color.selected_yhg);
		checkState();
	}
	/**
	 * Only changes the button's look, orange for enabled or gray for disabled; next_click repeats
	 * the same checks itself.
	 */
	private void checkState(){
		if(selected){
			if(to_company){
				button.setBackgroundResource(R.drawable.btn_selector_orange);
			}else {
				if(team_state){
					button.setBackgroundResource(R.drawable.btn_selector_orange);
				}else{
					button.setBackgroundResource(R.drawable.bg_btn_gray);
				}
			}
		}else{
			button.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}
	/**
	 * Writes the requirement text with the vehicle count shown in red and sets team_state. For
	 * example, truckNum 3 gives pre of length 21, so the red span covers index 21 to 22, which is
	 * the single digit "3". A count of 12 would give a span from 21 to 23.
	 */
	private void onState(){
		final String num = Integer.toString(truckNum);
		// Two vehicles is the minimum for a team; 0 or 1 takes the locked branch.
		if(truckNum >= 2){
			team_state = true;
			String pre = "升级为车队至少需要2辆或2辆以上车辆，现有";
			String suf = "辆车，可升级为车队";
			SpannableStringBuilder style = new SpannableStringBuilder(pre + num + suf);
			style.setSpan(new ForegroundColorSpan(0xFFFF0000), pre.length(), pre.length() + num.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			textView.setText(style);
		}else{
			team_state = false;
			String pre = "升级为车队至少需要2辆或2辆以上车辆，现有";
			String suf = "辆车，不能升级，需添加车辆以后才能进行升级";
			SpannableStringBuilder style = new SpannableStringBuilder(pre + num + suf);
			style.setSpan(new ForegroundColorSpan(0xFFFF0000), pre.length(), pre.length() + num.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			textView.setText(style);
		}
	}
	/**
	 * Only the company-form result is handled, and only success is acted on. Success is passed on
	 * as RESULT_OK so this screen closes too; a cancel leaves the user here to choose again.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCode_to_UpdateToCompanyActivity:
               if(resultCode == RESULT_OK){
            	   setResult(RESULT_OK);
            	   finish();
               }
                break;
        }
    }
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler(){
		@Override  
        public void onSuccess(String content) {   
			// Tags the body with the _what value current at delivery time, so the code must be set
			// before the request is sent.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}
		@Override
		public void onFailure(Throwable error) {
			// Network failure only shows a toast, so team_state keeps its previous value.
			CommonUtils.showToast(IdentityUpdateActivity.this, getResources().getString(R.string.connect_failed));
		}
	};
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {  
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {
				// Vehicle-count reply: on the ok status the count is applied; otherwise the server
				// error is shown. Malformed JSON is only printed to the log.
				case Handler_Message_carCounts_ok:{
					try {
						JSONObject resObj = new JSONObject((String)msg.obj);
						int status = resObj.getInt("status");
						if(status == ConfigInfo.webStatus_ok){
							truckNum = resObj.getInt("data");
							onState();
						}else{
							CommonUtils.showErr(IdentityUpdateActivity.this, resObj);  
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case Handler_Message_updateToTeam_ok:{
					try {
						JSONObject resObj = new JSONObject((String)msg.obj);
						int status = resObj.getInt("status");
						// The "quit" extra set to true tells the caller that the account changed
						// after the team upgrade; the company path returns RESULT_OK without it.
						if(status == ConfigInfo.webStatus_ok){
							Intent intent = new Intent();
							intent.putExtra("quit", true);
							setResult(RESULT_OK,intent);
							finish();
						}else{
							CommonUtils.showErr(IdentityUpdateActivity.this, resObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
	    }  
	};
	/**
	 * Sends the account id, which is element 2 of the stored login info, as a UTF-8 JSON body.
	 */
	private void updateToTeam(){
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", InfoKeeper.getLoginInfo()[2]);
			HttpEntity entity = new StringEntity(jsonObject.toString(),"UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			// Switches the routing code before posting, so the reply is handled as the upgrade
			// result and not as a vehicle count.
			_what = Handler_Message_updateToTeam_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_toTeam, entity, asyncHttpResponseHandler);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The account id is appended straight to the count endpoint path as the GET URL.
	 */
	private void carCounts(){
		String[] loginInfo = InfoKeeper.getLoginInfo();
		
		HttpUtil.cancelRequests(this.getBaseContext());
		_what = Handler_Message_carCounts_ok;
		HttpUtil.get(ConfigInfo.method_carCounts + loginInfo[2], asyncHttpResponseHandler);
	}
}
