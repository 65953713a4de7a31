/*
 * Shows an order handed in as a JSON string extra, lets the user pick a payment method, and posts
 * a pay request for that order to the server. onCreate parses the "orderInfo" extra into
 * orderInfo, which initView reads for display and payOrder reads for the request body. A
 * successful HTTP reply is passed as text to mHandler, tagged with _what. On the UI thread,
 * mHandler finishes with RESULT_OK when the reply's status equals ConfigInfo.webStatus_ok, and
 * otherwise shows the server's error. Of the four payment rows, only cash changes the screen; the
 * others show a toast.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

	private TopView topView;
	private LinearLayout cash_LinearLayout; // 现金层
	private LinearLayout weixin_LinearLayout; // 微信层
	private LinearLayout zhifubao_LinearLayout; // 支付宝层
	private LinearLayout card_LinearLayout; // 银行卡层
	private ImageView cash_ImageView; // 现金状态
	private ImageView weixin_ImageView; // 微信状态
	private ImageView zhifubao_ImageView; // 支付宝状态
	private ImageView card_ImageView; // 银行卡状态
	private TextView id_TextView, money_TextView;

	private JSONObject orderInfo;

	/**
	 * Message code that mHandler switches on to recognise the pay response; it is the only case
	 * the handler handles.
	 */
	private static final int Handler_Message_payOrder_ok = 201;

	/**
	 * Stamped onto each successful response message, and set just before each post so the handler
	 * can tell which request the content answers.
	 */
	public int _what = Handler_Message_payOrder_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置为无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, so the no-title and
		// translucent-status settings come first.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.pay);

		// The caller must pass a JSON object string with at least "id" and "orderAmount"; if it
		// fails to parse, orderInfo stays null.
		String infoStr = getIntent().getStringExtra("orderInfo");
		try {
			orderInfo = new JSONObject(infoStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.pay_top);
		topView.setTitle(getResources().getString(R.string.pay));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back button reports RESULT_CANCELED, so the caller can tell that no payment
				// was made.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		id_TextView = (TextView) findViewById(R.id.pay_body_id_txt);
		money_TextView = (TextView) findViewById(R.id.pay_body_money_txt);

		cash_LinearLayout = (LinearLayout) findViewById(R.id.pay_body_type_cash);
		cash_ImageView = (ImageView) findViewById(R.id.pay_body_type_cash_img2);

		weixin_LinearLayout = (LinearLayout) findViewById(R.id.pay_body_type_weixin);
		weixin_ImageView = (ImageView) findViewById(R.id.pay_body_type_weixin_img2);

		zhifubao_LinearLayout = (LinearLayout) findViewById(R.id.pay_body_type_zhifubao);
		zhifubao_ImageView = (ImageView) findViewById(R.id.pay_body_type_zhifubao_img2);

		card_LinearLayout = (LinearLayout) findViewById(R.id.pay_body_type_card);
		card_ImageView = (ImageView) findViewById(R.id.pay_body_type_card_img2);

		// Both keys are read with getString, so a missing "id" throws before either text view is
		// filled and both stay blank.
		try {
			String id = orderInfo.getString("id");
			id_TextView.setText(id);
			String orderAmount = orderInfo.getString("orderAmount");
			// The amount is shown with a yuan suffix, e.g. "120" displays as "120元".
			money_TextView.setText(orderAmount + "元");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes a View to match the click-handler signature; the view is ignored, and the chosen
	 * payment method is not part of the request.
	 */
	public void ok_click(final View view) {
		payOrder();
	}

	private void payOrder() {
		try {
			JSONObject jsonObject = new JSONObject();

			// "id" is read with getString, so if it is absent a JSONException skips the whole
			// request; the other three fields are fetched through CommonUtils.getString.
			String id = orderInfo.getString("id");
			jsonObject.put("orderId", id);
			String cargoUserId = CommonUtils.getString(orderInfo, "cargoUserId");
			jsonObject.put("cargoUserId", cargoUserId);
			String carUserId = CommonUtils.getString(orderInfo, "carUserId");
			jsonObject.put("carUserId", carUserId);
			String cargoSourceId = CommonUtils.getString(orderInfo, "cargoSourceId");
			jsonObject.put("cargoSourceId", cargoSourceId);

			// The StringEntity constructor can throw UnsupportedEncodingException for the named
			// charset, which is caught below.
			HttpEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
			// Earlier requests registered under the base context are cancelled through HttpUtil
			// before the new post is sent.
			HttpUtil.cancelRequests(getBaseContext());
			{
				_what = Handler_Message_payOrder_ok;
				HttpUtil.post(getBaseContext(), ConfigInfo.method_payOrder, stringEntity,
						asyncHttpResponseHandler);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void cash_click(final View view) {
		cash_ImageView.setImageResource(R.drawable.choose_ok);
	}

	public void weixin_click(final View view) {
		CommonUtils.showToast(this, "微信支付暂不开通！");
	}

	public void zhifubao_click(final View view) {
		CommonUtils.showToast(this, "支付宝支付暂不开通！");
	}

	public void card_click(final View view) {
		CommonUtils.showToast(this, "银行卡支付暂不开通！");
	}

	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			// Views are not touched here; the body goes through mHandler as a pooled Message so
			// that it is processed in handleMessage.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			// A failure only shows a toast; the activity stays open, so the user can tap again.
			CommonUtils.showToast(PayActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Handler_Message_payOrder_ok: {
				try {
					// The reply must be JSON with an integer "status"; a malformed body is only
					// logged, and the screen stays as it is.
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(PayActivity.this, "支付成功。");
						// RESULT_OK tells the caller that the server accepted the payment.
						setResult(RESULT_OK);
						finish();
					} else {
						CommonUtils.showErr(PayActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
	};

}
