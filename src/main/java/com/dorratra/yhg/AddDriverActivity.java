/*
 * Collects a driver's name and mobile number, checks both on every text change, and posts them to
 * the add-driver endpoint with the signed-in user's id. checkState stores the two check results.
 * Those results colour the confirm button and also gate ok_click. The reply is passed to mHandler
 * as a Message, which closes the screen with RESULT_OK on a success status or otherwise shows the
 * server's error. When started with opType set to show, the title changes and the confirm button
 * is hidden.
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

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: AddDriverActivity
 * @Description: 添加司机界面
 */

public class AddDriverActivity extends Activity {

	/**
	 * Tag for the add-driver reply; the inline callback in addDriver sets it directly.
	 */
	private final static int Handler_Message_addDriver_ok = 201;

	private TopView topView;
	private Button okButton;
	private EditText nameEditText;
	private EditText phoneEditText;

	/**
	 * Recomputed by checkState after every edit of either field; ok_click reads these flags
	 * instead of checking the text again.
	 */
	private boolean nameState = false;
	private boolean phoneState = false;

	/**
	 * Defaults to add; an opType extra of show switches the title and hides the confirm button.
	 */
	private String opType = "add";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.add_driver);
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the screen is started without extras, which is why the
		// bundle is checked first.
		if (bundle != null && bundle.containsKey("opType")) {
			opType = bundle.getString("opType");
		}

		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.add_driver_top);
		topView.setTitle(getResources().getString(R.string.add_driver));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AddDriverActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});

		okButton = (Button) this.findViewById(R.id.add_driver_ok);

		nameEditText = (EditText) this.findViewById(R.id.add_driver_name_txt);
		// Both fields share one watcher, so any edit re-checks the name and the phone together.
		nameEditText.addTextChangedListener(this.textWatcher);
		phoneEditText = (EditText) this.findViewById(R.id.add_driver_phone_txt);
		phoneEditText.addTextChangedListener(this.textWatcher);

		// In show mode, only the title and the confirm button's visibility change here.
		if ("show".equals(opType)) {
			topView.setTitle(getResources().getString(R.string.show_driver));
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
		String name = nameEditText.getText().toString();
		String phone = phoneEditText.getText().toString();

		addDriver(name, phone);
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
		// Both states are rebuilt from the current text each time, so clearing a field that was
		// valid turns the button grey again.
		String name = nameEditText.getText().toString();
		nameState = CommonUtils.checkName(name);
		String phone = phoneEditText.getText().toString();
		phoneState = CommonUtils.checkphone(phone);
		if (nameState && phoneState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	/**
	 * 提交添加司机
	 * 
	 */
	private void addDriver(String name, String phone) {
		try {
			JSONObject jsonObject = new JSONObject();
			// If userInfo lacks userId, the JSONException is only printed and nothing is posted.
			String userInfo = InfoKeeper.getData("userInfo");
			JSONObject obj = new JSONObject(userInfo);
			String userId = obj.getString("userId");
			// The signed-in user's id goes in as id, next to the new driver's mobile and realName.
			jsonObject.put("id", userId);
			jsonObject.put("mobile", phone);
			jsonObject.put("realName", name);

			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			// Each submission creates a new callback object, which always tags its message with
			// the add-driver code.
			HttpUtil.post(getBaseContext(), ConfigInfo.method_addDriver, entity,
					new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					Message message = mHandler.obtainMessage();
					message.what = Handler_Message_addDriver_ok;
					message.obj = content;
					mHandler.sendMessage(message);

				}

				@Override
				public void onFailure(Throwable error) {
					// On a failed connection only a toast is shown, and the screen stays open for
					// another try.
					CommonUtils.showToast(AddDriverActivity.this,
							getResources().getString(R.string.connect_failed));
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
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
			case Handler_Message_addDriver_ok:
				try {
					// A reply that is not JSON, or has no integer status, is only printed, and the
					// screen stays open.
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						AddDriverActivity.this.setResult(RESULT_OK);
						AddDriverActivity.this.finish();
					} else {
						CommonUtils.showErr(AddDriverActivity.this, resObj);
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
