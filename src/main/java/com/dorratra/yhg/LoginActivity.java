/*
 * Drives a phone-number login: the user asks for an SMS code, then submits the number and a
 * four-digit code to the server, and on success the activity returns the user and the server's
 * data to its caller. Text edits and a one-second timer both lead into checkState, which
 * recomputes the phone and login flags and restyles the two buttons. Network replies are forwarded
 * as messages to mHandler, which parses the JSON status on the main thread. change_click opens
 * LoginEActivity, whose result either clears this form or is passed straight back to this
 * activity's caller.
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
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Values of the backType extra that LoginEActivity returns: BackType_Ok means it logged in and
	 * its data is forwarded, BackType_Change means come back to this form.
	 */
	public static final int BackType_Ok = 101;
	public static final int BackType_Change = 102;

	private static final int RequestCode_to_AgreementActivity = 101;
	private static final int RequestCode_to_LoginEActivity = 102;

	private static final int Handler_Message_code = 201;
	private static final int Handler_Message_sendAuthCode_ok = 202;
	private static final int Handler_Message_checkAuthCode_ok = 203;

	private TopView topView = null;

	private EditText userEditText = null;
	private EditText pwdEditText = null;

	private Button loginButton = null;
	private Button codeButton = null;

	private String user = null;

	/**
	 * Set only by checkState: phoneState when the number passes CommonUtils.checkphone, loginState
	 * when the code field also holds four characters.
	 */
	private boolean phoneState = false;
	private boolean loginState = false;
	
	/**
	 * Seconds left before another code may be requested; 0 means the code button is idle and
	 * codeTimer should be stopped.
	 */
	private int codetime = 0;
	private Timer codeTimer = null;

	/**
	 * Time of the last back press, for the press-twice-to-exit check in onKeyDown.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.login);

		initView();
	}

	private void initView() {

		topView = (TopView) findViewById(R.id.login_top);
		topView.setTitle(this.getResources().getString(R.string.login));

		userEditText = (EditText) findViewById(R.id.login_mid_user_txt);
		userEditText.addTextChangedListener(textWatcher);
		pwdEditText = (EditText) findViewById(R.id.login_mid_pwd_txt);
		pwdEditText.addTextChangedListener(textWatcher);
		loginButton = (Button) findViewById(R.id.login_mid_login);
		codeButton = (Button) findViewById(R.id.login_mid_code);

		// Styles both buttons once for the empty form, since the watcher only fires on later
		// edits.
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

		checkState();
	}

	public void login_click(View view) {

		if (loginState) {
			// The field must be set before checkAuthCode, which sends it as the mobile and later
			// returns it in the result intent.
			user = userEditText.getText().toString();
			String code = pwdEditText.getText().toString();
			checkAuthCode(code);
		} else {
			if (phoneState) {
				CommonUtils.showToast(this, "请输入四位数字验证码！");
			} else {
				CommonUtils.showToast(this, "您的手机号码格式不正确，请检查并重新输入！");
			}
		}
	}

	public void clean_click(View view) {

		userEditText.setText("");
		pwdEditText.setText("");
	}

	public void code_click(View view) {

		if (phoneState) {
			// A nonzero countdown blocks repeat requests; for example, tapping again 10 seconds
			// after sending finds codetime 50 and only shows a toast.
			if (codetime == 0) {
				String user = userEditText.getText().toString();
				sendAuthCode(user);
				
				// The countdown starts as soon as the request is sent, whether or not the server
				// later accepts it.
				codetime = 60;
				if(codeTimer != null) {
					codeTimer.cancel();
					codeTimer = null;
				}
				
				codeTimer = new Timer();
				// Timer runs on its own thread, so each tick is posted to mHandler and the UI work
				// happens on the main thread; the first tick comes after 100 ms, then one every
				// second.
				codeTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						mHandler.sendEmptyMessage(Handler_Message_code);
					}
				}, 100, 1000);
			} else {
				CommonUtils.showToast(this, "您的验证码已发送，请注意查收；若需要重新获取，请稍等！");
			}
		} else {
			CommonUtils.showToast(this, "您的手机号码格式不正确，请检查并重新输入！");
		}
	}

	public void agreement_click(View view) {

		Intent intent = new Intent(this, AgreementActivity.class);
		startActivityForResult(intent, RequestCode_to_AgreementActivity);
	}

	public void change_click(View view) {

		Intent intent = new Intent(this, LoginEActivity.class);
		startActivityForResult(intent, RequestCode_to_LoginEActivity);
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Handler_Message_code:
				// checkState runs before the decrement, so from codetime 60 the button shows 60
				// down to 1, and the tick that sees 0 cancels the timer and restores the button
				// text.
				checkState();
				if (codetime > 0) {// 每秒减一次，输入时不减
					codetime--;
				}
				break;
			case Handler_Message_sendAuthCode_ok:
				try {

					String content = (String) msg.obj;
					JSONObject resObj = new JSONObject(content);

					int status = resObj.getInt("status");
					// Only a status equal to ConfigInfo.webStatus_ok counts as success; other
					// replies go to CommonUtils.showErr with the whole object.
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(LoginActivity.this,
								"验证码发送成功，请注意查收。");
					} else {
						CommonUtils.showErr(LoginActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Handler_Message_checkAuthCode_ok:
				try {

					String content = (String) msg.obj;
					JSONObject resObj = new JSONObject(content);

					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {

						Intent data = new Intent();
						// The result carries the phone number, an empty pwd since this path has no
						// password, and the server's data string, with no backType extra.
						data.putExtra("user", user);
						data.putExtra("pwd", "");
						data.putExtra("info", resObj.getString("data"));
						setResult(Activity.RESULT_OK, data);

						finish();
					} else {
						CommonUtils.showErr(LoginActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	private void checkState() {

		String user = userEditText.getText().toString();
		String pwd = pwdEditText.getText().toString();
		phoneState = CommonUtils.checkphone(user);

		// Login needs a valid phone number and exactly four characters in the code field; what
		// those characters are is not checked here.
		if (phoneState && pwd.length() == 4) {
			loginState = true;
		} else {
			loginState = false;
		}
		
		// While counting down, the code button is gray and shows the seconds left; once codetime
		// is 0 the timer is dropped and the button turns orange only for a valid number.
		if(codetime == 0) {
			if(codeTimer != null) {
				codeTimer.cancel();
				codeTimer = null;
				codeButton.setText(this.getResources().getString(
						R.string.login_codebtn_txt));
			}
			if (phoneState) {
				codeButton.setBackgroundResource(R.drawable.btn_selector_orange);
			} else {
				codeButton.setBackgroundResource(R.drawable.bg_btn_gray);
			}
		} else {
			codeButton.setText("重新获取("+codetime+")");
			codeButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
		
		if (loginState) {
			loginButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			loginButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case RequestCode_to_AgreementActivity:

			break;
		case RequestCode_to_LoginEActivity:
			// backType defaults to BackType_Change when missing, which clears the form and keeps
			// this screen; any other backType passes LoginEActivity's result, with its user, pwd
			// and info, on to this activity's caller.
			if (resultCode == Activity.RESULT_OK) {
				int backType = data.getIntExtra("backType", BackType_Change);
				if (backType == BackType_Change) {
					userEditText.setText("");
					pwdEditText.setText("");
				} else {
					this.setResult(Activity.RESULT_OK, data);
					this.finish();
				}
			} else {
				// A non-OK result, such as LoginEActivity closing by back presses without setting
				// one, also closes this activity with the same code.
				this.setResult(resultCode, data);
				this.finish();
			}
			break;
		}
	}

	/**
	 * 通过手机发送验证码
	 * 
	 * @param mobile
	 */
	private void sendAuthCode(String mobile) {

		RequestParams params = new RequestParams();
		params.put("mobile", mobile);

		HttpUtil.cancelRequests(this.getBaseContext());

		String url = ConfigInfo.method_sendAuthCode;

		HttpUtil.get(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// Success here only means a reply arrived; mHandler decides from its status
				// whether the code was sent.
				Message message = mHandler.obtainMessage();
				message.what = Handler_Message_sendAuthCode_ok;
				message.obj = content;
				mHandler.sendMessage(message);
			}

			@Override
			public void onFailure(Throwable error) {
				CommonUtils.showToast(LoginActivity.this,
						getResources().getString(R.string.connect_failed));
			}
		});
	}

	private void checkAuthCode(String authCode) {

		try {
			// The check is a POST with a UTF-8 JSON body holding mobile and authCode.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("mobile", user);
			jsonObject.put("authCode", authCode);
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

			HttpUtil.cancelRequests(this.getBaseContext());

			String url = ConfigInfo.method_checkAuthCode;

			HttpUtil.post(this.getBaseContext(), url, entity,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							Message message = mHandler.obtainMessage();
							message.what = Handler_Message_checkAuthCode_ok;
							message.obj = content;
							mHandler.sendMessage(message);
						}

						@Override
						public void onFailure(Throwable error) {
							CommonUtils.showToast(LoginActivity.this,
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
	
	private void flagsInfo() {

		HttpUtil.cancelRequests(this.getBaseContext());

		String url = ConfigInfo.method_flagsInfo;
		System.out.println("flagsInfo---->"+url);
		
		HttpUtil.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				System.out.println("flagsInfo---->onSuccess---->"+content);
			}

			@Override
			public void onFailure(Throwable error) {
				System.out.println("flagsInfo---->onFailure---->"+error.getMessage());
				CommonUtils.showToast(LoginActivity.this,
						getResources().getString(R.string.connect_failed));
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			// exitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms, for example 1500 ms later, finishes the activity without setting a
			// result.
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

	@Override
	protected void onDestroy() {
		if (codeTimer != null) {// 倒计时不再发往已关闭的页面
			codeTimer.cancel();
		}
		super.onDestroy();
	}
}
