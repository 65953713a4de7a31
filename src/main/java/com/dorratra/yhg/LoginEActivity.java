/*
 * Handles account-and-password login as the alternative to LoginActivity's phone form and reports
 * back through its result intent. Edits in either field run checkState to set the flags and color
 * the login button; login_click sends the credentials, and the reply reaches mHandler as a
 * message. A successful reply returns backType BackType_Ok with the user, password and server
 * data, while change_click returns BackType_Change so LoginActivity clears its form and stays
 * open.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginEActivity extends Activity {

	private static final int RequestCode_to_AgreementActivity = 101;
	private static final int RequestCode_to_ForgetActivity = 102;

	private static final int Handler_Message_companyLogin_ok = 201;

	private TopView topView = null;

	private EditText userEditText = null;
	private EditText pwdEditText = null;

	private Button loginButton = null;

	/**
	 * userState is true for any non-empty account, loginState when the password is also non-empty;
	 * only checkState sets them.
	 */
	private boolean userState = false;
	private boolean loginState = false;

	/**
	 * Credentials captured at submit time, sent by companyLogin and returned in the result intent.
	 */
	private String user = null;
	private String pwd = null;

	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.login_e);

		initView();
	}

	private void initView() {

		topView = (TopView) findViewById(R.id.login_e_top);
		topView.setTitle(this.getResources().getString(R.string.login_e));

		userEditText = (EditText) findViewById(R.id.login_e_mid_user_txt);
		userEditText.addTextChangedListener(textWatcher);
		pwdEditText = (EditText) findViewById(R.id.login_e_mid_pwd_txt);
		pwdEditText.addTextChangedListener(textWatcher);
		loginButton = (Button) findViewById(R.id.login_e_mid_login);

		flushData();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			checkState();
		}
	};

	private void flushData() {

	}

	public void login_click(View view) {

		// No check beyond non-empty fields happens before the request; the toast names the account
		// when it is empty, otherwise the password.
		if (loginState) {
			user = userEditText.getText().toString();
			pwd = pwdEditText.getText().toString();
			// user and pwd are stored first because companyLogin reads these fields, not the
			// views.
			companyLogin();
		} else {
			if (userState) {
				CommonUtils.showToast(this, "密码格式不正确，请检查并重新输入！");
			} else {
				CommonUtils.showToast(this, "账号格式不正确，请检查并重新输入！");
			}
		}
	}

	public void forget_click(View view) {
		Intent intent = new Intent(this, ForgetActivity.class);
		// This activity overrides no onActivityResult, so whatever ForgetActivity returns is not
		// used.
		startActivityForResult(intent, RequestCode_to_ForgetActivity);
	}

	public void clean_click(View view) {

		userEditText.setText("");
		pwdEditText.setText("");
	}

	/**
	 * Clears only the password, leaving the account in place.
	 */
	public void code_click(View view) {
		pwdEditText.setText("");
	}

	public void agreement_click(View view) {

		Intent intent = new Intent(this, AgreementActivity.class);
		startActivityForResult(intent, RequestCode_to_AgreementActivity);
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Handler_Message_companyLogin_ok:
				try {
					String content = (String) msg.obj;
					JSONObject resObj = new JSONObject(content);
					int status = resObj.getInt("status");
					// Success hands the server data back with the credentials; LoginActivity
					// forwards this intent unchanged to its own caller.
					if (status == ConfigInfo.webStatus_ok) {

						Intent data = new Intent();
						data.putExtra("backType", LoginActivity.BackType_Ok);
						data.putExtra("user", user);
						data.putExtra("pwd", pwd);
						data.putExtra("info", resObj.getString("data"));
						setResult(Activity.RESULT_OK, data);

						finish();
					} else {
						// Any other status is shown through CommonUtils.showErr and the screen
						// stays open.
						CommonUtils.showErr(LoginEActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void companyLogin() {

		try {
			// Credentials go as a UTF-8 JSON body with keys userName and pwd in a POST.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userName", user);
			jsonObject.put("pwd", pwd);
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

			HttpUtil.cancelRequests(this.getBaseContext());

			String url = ConfigInfo.method_companyLogin;

			HttpUtil.post(this.getBaseContext(), url, entity,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							Message message = mHandler.obtainMessage();
							message.what = Handler_Message_companyLogin_ok;
							message.obj = content;
							mHandler.sendMessage(message);
						}

						@Override
						public void onFailure(Throwable error) {
							CommonUtils.showToast(LoginEActivity.this,
									getResources().getString(
											R.string.connect_failed));
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void change_click(View view) {

		Intent intent = new Intent();
		// RESULT_OK with BackType_Change makes LoginActivity clear its fields and show again
		// instead of finishing.
		intent.putExtra("backType", LoginActivity.BackType_Change);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	private void checkState() {

		String user = userEditText.getText().toString();
		String pwd = pwdEditText.getText().toString();

		if (user.length() > 0) {
			userState = true;
		} else {
			userState = false;
		}

		if (userState && pwd.length() > 0) {
			loginState = true;
		} else {
			loginState = false;
		}

		if (loginState) {
			loginButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			loginButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	private boolean checkPwd(String user, String pwd) {

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Two back presses within 2000 ms finish without setResult, so LoginActivity gets
			// RESULT_CANCELED and closes too.
			if (System.currentTimeMillis() - exitTime > 2000) {
				CommonUtils.showToast(this, "再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				this.finish();
			}

			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
