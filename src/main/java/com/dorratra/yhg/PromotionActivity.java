/*
 * Shows the signed-in user's invite code and lets them share an app link. On creation it reads the
 * stored user info. A user of neither admin type gets the content panel shown and an HTTP request
 * for their code. The shared response handler posts the raw reply to mHandler, tagged with _what,
 * and mHandler parses it on the main thread and fills codeTextView. The top bar's right button
 * opens a share panel, and onActivityResult forwards results to the share SDK.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionActivity extends Activity {
	/**
	 * Message code that queryUserInviteCode stores in _what and that mHandler switches on.
	 */
	private static final int Handler_Message_queryUserInviteCode_ok = 201;

	private static final int RequestCode_to_AgreementActivity = 101;
	private TopView topView;

	/**
	 * Stamped onto every success message, so it must be set before a request is issued for the
	 * reply to reach the matching case in mHandler.
	 */
	public int _what = Handler_Message_queryUserInviteCode_ok;
	/**
	 * onSuccess touches no views and only hands the body to mHandler as msg.obj. onFailure only
	 * shows the connect-failed toast, so the code field keeps its layout text.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess----"
					+ "->" + content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure----"
					+ "->" + error.getMessage());
			CommonUtils.showToast(PromotionActivity.this, PromotionActivity.this
					.getResources().getString(R.string.connect_failed));
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_queryUserInviteCode_ok:
				try {
					// Expects a JSON reply with an integer "status". On 200, the string "data"
					// holds the invite code, and any other status is passed to
					// CommonUtils.showErr. A body that isn't JSON or lacks these keys is only
					// logged.
					JSONObject resObj = new JSONObject((String) msg.obj);
					if (resObj.getInt("status") == 200) {
						String code = resObj.getString("data");
						codeTextView.setText(code);
					} else {
						CommonUtils.showErr(PromotionActivity.this, resObj);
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
	private LinearLayout contentLinearLayout;
	private TextView codeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title must happen before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.promotion);
		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.promotion_top);
		topView.setTitle(getResources().getString(R.string.promotion));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		topView.setRightShow(R.drawable.share);
		topView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		contentLinearLayout = (LinearLayout) findViewById(R.id.promotion_body_content);
		codeTextView = (TextView) findViewById(R.id.promotion_body_content_code);
		try {
			// The cached "userInfo" string must be JSON with "userType" and, for non-admins,
			// "userId". If parsing fails, the exception is logged and no request is made.
			String data = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(data);
			int userType = userInfo.getInt("userType");
			// Company and team admins get nothing here: the content panel isn't made visible and
			// no code is fetched.
			if (userType == ConfigInfo.UserType_company_admin || userType == ConfigInfo.UserType_team_admin) {

			} else {
				contentLinearLayout.setVisibility(View.VISIBLE);
				String userId = userInfo.getString("userId");
				queryUserInviteCode(userId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void queryUserInviteCode(String userId) {
		// Pending requests tied to the base context are cancelled first, since every reply goes
		// through the one handler and the one _what field.
		HttpUtil.cancelRequests(getBaseContext());
		_what = Handler_Message_queryUserInviteCode_ok;// 设置当前的what
		// The user id is appended directly to the configured endpoint string, so id 42 is
		// requested as that endpoint followed by "42".
		HttpUtil.get(ConfigInfo.method_queryUserInviteCode + userId,
				asyncHttpResponseHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// pass the result on to the share SDK
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	private void share() {

		// 构建分享图片
		UMImage image = new UMImage(this, BitmapFactory.decodeResource(
				this.getResources(), R.drawable.yhg_100));
		// Only the two WeChat targets are offered. The image is a bundled drawable, and the link
		// is ConfigInfo.web_appShare_url.
		SHARE_MEDIA[] displaylist = new SHARE_MEDIA[] { SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE };
		// The listener only logs success, failure or cancel per platform; nothing on screen
		// changes.
		new ShareAction(this)
				.setDisplayList(displaylist)
				.withTitle("中国最大危化品物流电商平台—化运宝")
				.withText("该平台有大量货源和车源信息，同时提供自动匹配等功能，大家赶快来下载！")
				.withMedia(image)
				.withTargetUrl(ConfigInfo.web_appShare_url)
				.setListenerList(new UMShareListener() {
					@Override
					public void onResult(SHARE_MEDIA platform) {
						System.out.println(platform + " 分享成功啦");
					}

					@Override
					public void onError(SHARE_MEDIA platform, Throwable t) {
						System.out.println(platform + " 分享失败啦");
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						System.out.println(platform + " 分享取消了");
					}
				}).open();
	}

	/**
	 * Opens the invite agreement screen. The request code isn't checked in onActivityResult, which
	 * only forwards to the share SDK.
	 */
	public void agreement_click(View view) {
		Intent intent = new Intent(this, AgreementInviteActivity.class);
		startActivityForResult(intent, RequestCode_to_AgreementActivity);
	}
}
