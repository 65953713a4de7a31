/*
 * Adds a manager to the signed-in user's company. The user enters a name and mobile, requests an
 * SMS code, types the four-character code, and submits all three with belongCompanyId. Both
 * requests share one response callback, and _what, set just before each request, tells mHandler
 * how to read the reply. After a code is requested, a Timer posts a tick every second; each tick
 * re-runs checkState and lowers codetime, which keeps the code button grey and counting down until
 * it reaches zero. onDestroy cancels the timer.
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
import com.dorratra.yhg.common.InfoKeeper;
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

/**
 * @ClassName: AddManagerActivity
 * @Description: 添加管理员界面
 */

public class AddManagerActivity extends Activity {

	/**
	 * Three message codes: one for each reply kind, and one for the once-a-second countdown tick.
	 */
	private final static int Handler_Message_addManager_ok = 201;
	private final static int Handler_sendAuthCodeForManager_ok = 202;
	private final static int Handler_Message_code = 203;

	private TopView topView;
	private Button okButton;
	private Button codeButton;
	private EditText nameEditText;
	private EditText phoneEditText;
	private EditText codeEditText;

	private boolean nameState = false;
	private boolean phoneState = false;
	private boolean codeState = false;

	private String opType = "add";
	/**
	 * Company id taken from the stored userInfo; it stays empty if that JSON lacks
	 * belongCompanyId, and both requests send it.
	 */
	private String _belongCompanyId = "";

	/**
	 * Seconds left before another code may be requested; 0 means no countdown is running.
	 */
	private int codetime = 0;
	/**
	 * Created when a code is requested, then cancelled and cleared by checkState once codetime is
	 * back to 0.
	 */
	private Timer codeTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.add_manager);

		// A userInfo without belongCompanyId only prints the exception and leaves _belongCompanyId
		// empty.
		try {
			String userInfo = InfoKeeper.getData("userInfo");
			JSONObject userObj = new JSONObject(userInfo);
			_belongCompanyId = userObj.getString("belongCompanyId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("opType")) {
			opType = bundle.getString("opType");
		}

		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.add_manager_top);
		topView.setTitle(getResources().getString(R.string.add_manager));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AddManagerActivity.this.setResult(RESULT_CANCELED);
				AddManagerActivity.this.finish();
			}
		});

		okButton = (Button) this.findViewById(R.id.add_manager_ok);

		codeButton = (Button) this.findViewById(R.id.add_manager_code);

		nameEditText = (EditText) this.findViewById(R.id.add_manager_name_txt);
		nameEditText.addTextChangedListener(this.textWatcher);
		phoneEditText = (EditText) this.findViewById(R.id.add_manager_phone_txt);
		phoneEditText.addTextChangedListener(this.textWatcher);
		codeEditText = (EditText) this.findViewById(R.id.add_manager_pwd_txt);
		codeEditText.addTextChangedListener(this.textWatcher);

		if ("show".equals(opType)) {
			topView.setTitle(getResources().getString(R.string.show_manager));
			okButton.setVisibility(View.GONE);
		}
	}

	public void ok_click(View view) {
		if (!nameState) {
			CommonUtils.showToast(this, "请正确输入司机姓名（2至4个汉字）！");
			return;
		}
		if (!phoneState) {
			CommonUtils.showToast(this, "请正确输入司机的手机号码！");
			return;
		}
		if (!codeState) {
			CommonUtils.showToast(this, "请正确输入4位短信验证码！");
			return;
		}
		String name = nameEditText.getText().toString();
		String phone = phoneEditText.getText().toString();
		String code = codeEditText.getText().toString();

		addManager(name, phone, code);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			checkState();
		}
	};

	private void checkState() {
		String name = nameEditText.getText().toString();
		nameState = CommonUtils.checkName(name);
		String phone = phoneEditText.getText().toString();
		phoneState = CommonUtils.checkphone(phone);
		String code = codeEditText.getText().toString();
		// The code counts as valid by length alone: exactly four characters, whatever they are.
		if (code.length() == 4) {
			codeState = true;
		} else {
			codeState = false;
		}

		// When codetime is 0 there is no countdown, so any leftover timer is stopped and the label
		// is reset. The button turns orange only for a valid phone.
		if (codetime == 0) {
			if (codeTimer != null) {
				codeTimer.cancel();
				codeTimer = null;
				codeButton.setText(getResources().getString(R.string.login_codebtn_txt));
			}
			if (phoneState) {
				codeButton.setBackgroundResource(R.drawable.btn_selector_orange);
			} else {
				codeButton.setBackgroundResource(R.drawable.bg_btn_gray);
			}
		} else {
			// During a countdown the label shows the seconds left and the button stays grey.
			// Because a tick decrements after calling checkState, the first tick shows 重新获取(60)
			// and the second shows 重新获取(59).
			codeButton.setText("重新获取(" + codetime + ")");
			codeButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}

		if (nameState && phoneState && codeState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	/**
	 * 请求获取验证码
	 * 
	 * @param view
	 */
	public void code_click(View view) {
		if (!phoneState) {
			CommonUtils.showToast(this, "管理员手机号码格式不正确，请检查并重新输入！");
			return;
		}
		// A request is sent only when no countdown is running; otherwise the user is told to wait.
		if (codetime == 0) {
			// 请求获取验证码
			String phone = phoneEditText.getText().toString();
			sendAuthCode(phone);

			// The countdown starts as soon as the request is sent, without waiting for the reply.
			codetime = 60;
			if (codeTimer != null) {
				codeTimer.cancel();
				codeTimer = null;
			}
			codeTimer = new Timer();
			// The first tick comes after 100 ms, then one every second. Ticks go through mHandler
			// because the TimerTask runs on the Timer's own thread, not the one that owns the
			// views.
			codeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(Handler_Message_code);
				}
			}, 100, 1000);
		} else {
			CommonUtils.showToast(this, "您的验证码已发送，请注意查收；若需要重新获取，请稍等！");
		}
	}

	/**
	 * 提交添加管理员
	 * 
	 */
	private void addManager(String name, String phone, String code) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("belongCompanyId", _belongCompanyId);
			jsonObject.put("mobile", phone);
			jsonObject.put("realName", name);
			jsonObject.put("checkCode", code);

			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			// Must be set before the post, because the shared callback reads _what only when the
			// reply arrives.
			_what = Handler_Message_addManager_ok;
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_addManager,
					entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送验证码
	 * 
	 * @param mobile
	 */
	private void sendAuthCode(String mobile) {
		// Sent as query parameters on a GET, unlike the JSON body used when adding the manager.
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("belongCompanyId", _belongCompanyId);

		_what = Handler_sendAuthCodeForManager_ok;
		HttpUtil.cancelRequests(getBaseContext());
		HttpUtil.get(ConfigInfo.method_sendAuthCodeForManager, params,
				asyncHttpResponseHandler);
	}

	/*-------------------------------------------------------------------------------------------------*/
	/*                                                 Handler                                         */
	/*-------------------------------------------------------------------------------------------------*/
	/**
	 * @ClassName: mHandler
	 * @Description: 消息机制
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_addManager_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					// On success a toast is shown and the screen closes with RESULT_OK; any other
					// status shows the server's error and keeps the form open.
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(AddManagerActivity.this, "添加管理员成功。");
						AddManagerActivity.this.setResult(RESULT_OK);
						AddManagerActivity.this.finish();
					} else {
						CommonUtils.showErr(AddManagerActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Handler_sendAuthCodeForManager_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					// A successful send only shows a toast, since the countdown already started in
					// code_click.
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(AddManagerActivity.this, "验证码发送成功，请注意查收。");
					} else {
						CommonUtils.showErr(AddManagerActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Tick: refresh the button states with the current codetime, then count down.
			case Handler_Message_code: {
				AddManagerActivity.this.checkState();
				if (codetime > 0) {// 每秒减一次，输入时不减
					codetime--;
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/*-------------------------------------------------------------------------------------------------*/
	/*                                                 AsyncHttpResponseHandler                        */
	/*-------------------------------------------------------------------------------------------------*/
	public int _what = Handler_sendAuthCodeForManager_ok;
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// Logs the raw reply body to standard output before passing it on.
			System.out.println("asyncHttpResponseHandler---->onSuccess---->" + content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);

		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
			// On failure only a toast is shown, and any countdown that is running keeps going.
			CommonUtils.showToast(AddManagerActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	@Override
	protected void onDestroy() {
		if (codeTimer != null) {// 倒计时不再发往已关闭的页面
			codeTimer.cancel();
		}
		super.onDestroy();
	}
}
