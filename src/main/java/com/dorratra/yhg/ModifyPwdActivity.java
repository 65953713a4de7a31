/*
 * Changes the logged-in user's password. A single TextWatcher reruns checkState after every edit;
 * that marks each of the three fields valid only at exactly 6 characters and turns the confirm
 * button orange or gray to match. ok_click checks those flags, then checks that the trimmed new
 * and confirm values match. It then posts the user id and both passwords as a JSON body. The
 * response goes through asyncHttpResponseHandler into mHandler, tagged with _what; a status equal
 * to ConfigInfo.webStatus_ok ends the screen with RESULT_OK.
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

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdActivity extends Activity {
	private TopView topView;// 标题View
	/**
	 * 密码才用的控件
	 */
	private EditText pwdEditText;// 密码
	/**
	 * True only when the old-password field holds exactly 6 characters; only checkState changes
	 * it.
	 */
	private boolean pwdState = false;
	private EditText pwdNewEditText;// 密码
	private boolean pwdNewState = false;
	private EditText pwdConfirmEditText;// 密码
	private boolean pwdConfirmState = false;

	private Button okButton;// 确定按钮

	/**
	 * All three fields share this watcher, so any edit recomputes all three flags together.
	 */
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.modify_pwd);

		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.modify_pwd_top);
		topView.setTitle(getResources().getString(R.string.modify_pwd));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaving through the back button returns RESULT_CANCELED to the caller.
				ModifyPwdActivity.this.setResult(RESULT_CANCELED);
				ModifyPwdActivity.this.finish();
			}
		});
		/**
		 * 密码才用的控件
		 */
		pwdEditText = (EditText) findViewById(R.id.modify_pwd_mid_pwd_txt);
		pwdEditText.addTextChangedListener(textWatcher);
		pwdNewEditText = (EditText) findViewById(R.id.modify_pwd_mid_pwd_new_txt);
		pwdNewEditText.addTextChangedListener(textWatcher);
		pwdConfirmEditText = (EditText) findViewById(R.id.modify_pwd_mid_pwd_confirm_txt);
		pwdConfirmEditText.addTextChangedListener(textWatcher);

		okButton = (Button) findViewById(R.id.modify_pwd_mid_ok);
	}

	public void ok_click(View view) {
		String pwd = pwdEditText.getText().toString().trim();
		String pwd1 = pwdNewEditText.getText().toString().trim();
		String pwd2 = pwdConfirmEditText.getText().toString().trim();
		// The checks run in order (old, new, confirm, then match), so only the first failure is
		// shown as a toast.
		if (!pwdState) {
			CommonUtils.showToast(ModifyPwdActivity.this, "请正确输入6位旧密码！");
		} else if (!pwdNewState) {
			CommonUtils.showToast(ModifyPwdActivity.this, "请正确输入6位新密码！");
		} else if (!pwdConfirmState) {
			CommonUtils.showToast(ModifyPwdActivity.this, "请正确输入确认密码！");
		} else {
			// The flags count characters before trimming, but this compares trimmed values; for
			// example "12345 " passes the length check and is sent as "12345".
			if (!pwd1.equals(pwd2)) {
				CommonUtils.showToast(ModifyPwdActivity.this, "两次输入的新密码不一致！");
			} else {
				// 调用密码修改接口，修改密码
				modifyPwdForPwd(pwd, pwd1);
			}
		}
	}

	private void checkState() {
		String pwd = pwdEditText.getText().toString();
		String pwdNew = pwdNewEditText.getText().toString();
		String pwdConfirm = pwdConfirmEditText.getText().toString();
		// 密码
		int length = pwd.length();
		// Exactly 6 characters: "12345" and "1234567" both give false.
		if (length == 6) {
			pwdState = true;
		} else {
			pwdState = false;
		}
		// 新密码
		int lengthN = pwdNew.length();
		if (lengthN == 6) {
			pwdNewState = true;
		} else {
			pwdNewState = false;
		}
		// 密码
		int lengthC = pwdConfirm.length();
		if (lengthC == 6) {
			pwdConfirmState = true;
		} else {
			pwdConfirmState = false;
		}

		// The button is orange only when all three flags are true; otherwise it is gray.
		if (pwdState && pwdNewState && pwdConfirmState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	private void modifyPwdForPwd(String pwd, String pwd1) {
		try {
			JSONObject params = new JSONObject();// 密码放在请求体中，不放在URL里

			// The user id comes from the stored "userInfo" JSON; if that fails to parse or lacks
			// "userId", the exception is caught and no request is sent.
			String data = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(data);
			String userId = userInfo.getString("userId");
			params.put("userId", userId);
			params.put("oldPwd", pwd);
			params.put("newPwd", pwd1);

			// _what is set before posting because onSuccess copies it into the message that
			// mHandler switches on.
			_what = Handler_Message_modifyPwd_ok;
			// Pending requests for this context are cancelled first, so an earlier response can't
			// arrive under the new tag.
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_modifyPwdForCom,
					new StringEntity(params.toString(), "UTF-8"), asyncHttpResponseHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 数据请求监听事件
	 */
	// 修改密码
	private static final int Handler_Message_modifyPwd_ok = 203;

	private int _what = Handler_Message_modifyPwd_ok;
	/**
	 * onSuccess hands the raw body to mHandler as a Message. onFailure only shows a
	 * connection-failed toast and leaves the screen open.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			System.out
					.println("asyncHttpResponseHandler---->onSuccess---->"
							+ content);
			// 数据成功到达
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out
					.println("asyncHttpResponseHandler---->onFailure---->"
							+ error.getMessage());
			CommonUtils.showToast(ModifyPwdActivity.this, getResources()
					.getString(R.string.connect_failed));
		}
	};

	/**
	 * 数据回调刷新UI
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		// A body that is not JSON, or has no integer "status", is caught and ignored. Any other
		// status is passed in full to CommonUtils.showErr.
		@Override
		public void handleMessage(Message msg) {
			JSONObject resObj = null;
			int status = 0;
			switch (msg.what) {
			// 修改密码
			case Handler_Message_modifyPwd_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(ModifyPwdActivity.this, "密码修改成功。");
						// RESULT_OK is set before finish so the calling activity receives it.
						ModifyPwdActivity.this.setResult(RESULT_OK);
						ModifyPwdActivity.this.finish();
					} else {
						CommonUtils.showErr(ModifyPwdActivity.this, resObj);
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
