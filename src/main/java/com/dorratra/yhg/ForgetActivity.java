/*
 * Resets a company account password in two server steps: first request a verification code for the
 * entered name, then post the name, code and new password. A shared TextWatcher calls checkState
 * on every edit, which recomputes four validity flags and recolours the buttons, and ok_click
 * checks those flags before sending. code_click starts a 60-second countdown driven by a Timer
 * whose ticks pass through mHandler. Both requests share one response handler, and the _what
 * field, set just before each request, tells mHandler which reply has arrived.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends Activity {
	/**
	 * Message codes for mHandler: a countdown tick and the two server replies.
	 */
	private final static int Handler_Message_code = 201;
	private final static int Handler_Message_sendAuthCode_ok = 202;
	private final static int Handler_Message_modifyPwd_ok = 203;
	
	private TopView topView;
	private EditText userEditText, codeEditText, pwdNewEditText, pwdConfirmEditText;
	private Button okButton, codeButton;
	
	/**
	 * Only checkState writes these flags, so they reflect the text as of the last edit or timer
	 * tick; ok_click reads them but never recomputes them.
	 */
	private boolean userState = false, codeState = false, pwdNewState = false, pwdConfirmState = false;
	/**
	 * Seconds left before another code may be requested; zero means the code button is available.
	 */
	private int codetime = 0;
	private Timer codeTimer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.forget);
		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.forget_top);
		topView.setTitle(getResources().getString(R.string.forget));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		userEditText = (EditText) findViewById(R.id.forget_mid_user_txt);
		userEditText.addTextChangedListener(textWatcher);
		codeEditText = (EditText) findViewById(R.id.forget_mid_pwd_txt);
		codeEditText.addTextChangedListener(textWatcher);
		pwdNewEditText = (EditText) findViewById(R.id.forget_mid_pwd_new_txt);
		pwdNewEditText.addTextChangedListener(textWatcher);
		pwdConfirmEditText = (EditText) findViewById(R.id.forget_mid_pwd_confirm_txt);
		pwdConfirmEditText.addTextChangedListener(textWatcher);
		okButton = (Button) findViewById(R.id.forget_mid_ok);
		codeButton = (Button) findViewById(R.id.forget_mid_code);
	}
	
	public void ok_click(View view) {
		String user = userEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();
		String pwd = pwdNewEditText.getText().toString().trim();
		String pwd2 = pwdConfirmEditText.getText().toString().trim();
		// Checks run in this order and only the first failure is reported; the passwords are
		// compared only after both have passed the six-character length check.
		if (userState == false) {
			CommonUtils.showToast(this, "请正确输入企业全称！");
		}
		else if (codeState == false) {
			CommonUtils.showToast(this, "请输入四位数字验证码！");
		}
		else if (pwdNewState == false) {
			CommonUtils.showToast(this, "请正确输入6位密码！");
		}
		else if (pwdConfirmState == false) {
			CommonUtils.showToast(this, "请正确输入确认密码！");
		}
		else if (!pwd.equals(pwd2)) {
			CommonUtils.showToast(this, "两次输入的密码不一致！");
		}
		else {
			modifyPwdForCom(user, code, pwd);
		}
	}
	
	public void code_click(View view) {
		// While a countdown is running, a second tap only shows a reminder and sends nothing.
		if (codetime == 0) {
			if (userState == false) {
				CommonUtils.showToast(this, "请正确输入企业全称！");
			}
			else {
				String user = userEditText.getText().toString().trim();
				sendAuthCodeForCom(user);
				// The countdown starts as soon as the request is issued, before any reply, so a
				// failed request still locks the button for the full period.
				codetime = 60;
				// Cancelling any earlier timer leaves a single tick source, so codetime drops by
				// one per second and not two.
				if (codeTimer != null) {
					codeTimer.cancel();
					codeTimer = null;
				}
				// Tick once a second to refresh the countdown on the code button
				codeTimer = new Timer();
				// The first tick comes after 100 ms and then one comes every second. Each tick
				// runs checkState and then decrements, so the button shows 60, 59 and on down to
				// 1. The tick after codetime reaches 0 is the one where checkState cancels the
				// timer and restores the button text, about 60 seconds after the tap.
				codeTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						mHandler.sendEmptyMessage(Handler_Message_code);
					}
				}, 100, 1000);
			}
		}
		else {
			CommonUtils.showToast(this, "您的验证码已发送，请注意查收！");
		}
	}
	
	/**
	 * Lengths are measured on the raw text, while ok_click and code_click send trimmed values. A
	 * code needs exactly 4 characters and each password exactly 6; the user name only needs to be
	 * non-empty.
	 */
	private void checkState() {
		String user = userEditText.getText().toString();
		String code = codeEditText.getText().toString();
		String pwdNew = pwdNewEditText.getText().toString();
		String pwdConfirm = pwdConfirmEditText.getText().toString();
		if (user.length() > 0) {
			userState = true;
		}
		else {
			userState = false;
		}
		if (code.length() == 4) {
			codeState = true;
		}
		else {
			codeState =	false;
		}
		int lengthN = pwdNew.length();
		if (lengthN == 6) {
			pwdNewState = true;
		}
		else {
			pwdNewState = false;
		}
		int lengthC = pwdConfirm.length();
		if (lengthC == 6) {
			pwdConfirmState = true;
		}
		else {
			pwdConfirmState = false;
		}
		
		// The timer is cancelled here and not in the tick handler. The default text is restored
		// only while a timer is still set, so ordinary edits with no countdown just recolour the
		// button.
		if (codetime == 0) {
			if (codeTimer != null) {
				codeTimer.cancel();
				codeTimer = null;
				codeButton.setText(getResources().getString(R.string.login_codebtn_txt));
			}
			codeButton.setBackgroundResource(R.drawable.btn_selector_orange);
		}
		else {
			codeButton.setText("重新获取(" + codetime + ")");
			codeButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
		
		// The confirm button turns orange only when all four flags hold. It is not disabled, so
		// ok_click still runs and reports the first failing field.
		if (userState && codeState && pwdNewState && pwdConfirmState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		}
		else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			checkState();
		}
	};
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			JSONObject resObj;
			
			switch (msg.what) {
			case Handler_Message_code:
				checkState();
				if (codetime > 0) {// 每秒减一次，输入时不减
					codetime--;
				}
				break;
			case Handler_Message_sendAuthCode_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						// On success the data field holds the phone the code was sent to, and the
						// toast shows it.
						String phone = resObj.getString("data");
						CommonUtils.showToast(ForgetActivity.this, "验证码发送成功至您的手机" + phone + "，请注意查收。");
					} else {
						CommonUtils.showErr(ForgetActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			case Handler_Message_modifyPwd_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(ForgetActivity.this, "密码修改成功。");
						ForgetActivity.this.setResult(RESULT_OK);
						ForgetActivity.this.finish();
					} else {
						CommonUtils.showErr(ForgetActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	// Message code the shared response handler reports for the pending request
	private int _what = Handler_Message_sendAuthCode_ok;
	/**
	 * One handler serves both requests, and the what code is read from _what when the reply
	 * arrives, not fixed when the request is made.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->" + content);
			
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}
		
		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
			// A failure only shows a toast and leaves codetime as it is, so the countdown
			// continues after a failed code request.
			CommonUtils.showToast(ForgetActivity.this, getResources().getString(R.string.connect_failed));
		}
	};
	
	private void sendAuthCodeForCom(String user) {
		RequestParams params = new RequestParams();
		params.put("username", user);
		// _what has to be set before the request is issued so that its reply reaches the send-code
		// branch of mHandler.
		_what = Handler_Message_sendAuthCode_ok;
		HttpUtil.cancelRequests(getBaseContext());
		HttpUtil.get(ConfigInfo.method_sendAuthCodeForCom, params, asyncHttpResponseHandler);
	}
	
	private void modifyPwdForCom(String user, String code, String pwd) {
		try {
			JSONObject params = new JSONObject();// 验证码和新密码放在请求体中，不放在URL里
			params.put("username", user);
			params.put("checkCode", code);
			params.put("newPwd", pwd);
			
			// The reply to this post is routed to the branch that finishes the screen with
			// RESULT_OK when the status is the success value.
			_what = Handler_Message_modifyPwd_ok;
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_forgetPwdForCom,
					new StringEntity(params.toString(), "UTF-8"), asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (codeTimer != null) {// 倒计时不再发往已关闭的页面
			codeTimer.cancel();
		}
		super.onDestroy();
	}
}
