/*
 * Collects free-text feedback from the signed-in user and posts it to the server. The confirm
 * button calls ok_click, which refuses text shorter than five characters and otherwise passes it
 * to feedback. That method builds a JSON body from the stored user id and the text and posts it.
 * The success callback forwards the raw response to mHandler, which reads the status field and
 * either closes the screen with RESULT_OK or shows the server error.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

public class FeedbackActivity extends Activity {
	/**
	 * What code that marks a feedback reply for mHandler; it is the only value the handler acts
	 * on.
	 */
	private final static int Handler_Message_feedback_ok = 201;
	
	private EditText editText;
	private TopView topView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.feedback);
		initView();
	}

	private void initView() {
		editText = (EditText) findViewById(R.id.feedback_text);
		topView = (TopView) findViewById(R.id.feedback_top);
		topView.setTitle(getResources().getString(R.string.feedback));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button reports RESULT_CANCELED, so the caller can tell it apart from
				// the RESULT_OK set after a successful submission.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Handler_Message_feedback_ok:
				JSONObject resObj;
				try {
					// The reply must be JSON with an integer status field; if it is not, the
					// exception is only printed and the screen stays open with no message.
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(FeedbackActivity.this, "您的宝贵意见已提交！");
						FeedbackActivity.this.setResult(RESULT_OK);
						FeedbackActivity.this.finish();
					} else {
						CommonUtils.showErr(FeedbackActivity.this, resObj);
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
	
	public void ok_click(View view) {
		String text = editText.getText().toString();
		// Length counts characters of the untrimmed text, so four characters are refused while
		// five spaces pass.
		if (text.length() < 5) {
			CommonUtils.showToast(this, "反馈信息不能少于五个字！");
		}
		else {
			feedback(text);
		}
	}
	
	private void feedback(String text) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject();
			// The user id comes from the stored userInfo JSON; if that text is not JSON or has no
			// userId field, the JSONException skips the request, so nothing is sent and no message
			// is shown.
			String data = InfoKeeper.getData("userInfo");
			JSONObject object = new JSONObject(data);
			String userId = object.getString("userId");
			jsonObject.put("userId", userId);
			jsonObject.put("content", text);
			HttpEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_feedback, stringEntity, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String content) {
					// The reply goes to mHandler instead of being handled here, so parsing, the
					// toast and finish all run in handleMessage.
					Message message = mHandler.obtainMessage();
					message.what = Handler_Message_feedback_ok;
					message.obj = content;
					mHandler.sendMessage(message);
				}
				
				@Override
				public void onFailure(Throwable error) {
					CommonUtils.showToast(FeedbackActivity.this, getResources().getString(R.string.connect_failed));
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
