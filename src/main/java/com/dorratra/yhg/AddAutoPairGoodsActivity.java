/*
 * Lets the user pick an origin and a destination city, each through AddressChooseActivity started
 * for a result, and then posts an auto truck-source line for the signed-in user. Each returned
 * pick sets fromState or toState, and checkState turns the confirm button orange only when both
 * are set. ok_click refuses to submit until then. The HTTP reply is passed to mHandler as a
 * Message tagged with _what, and a success status closes the screen with RESULT_OK.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

/**
 * @ClassName: AddAutoPairGoodsActivity
 * @Description: 添加自动配货界面
 */

public class AddAutoPairGoodsActivity extends Activity {

	/**
	 * Message code for the add-line reply; mHandler matches on it, and _what carries it from the
	 * request to the callback.
	 */
	private final static int Handler_Message_addAutoTruckSourceLine_ok = 201;

	/**
	 * Request codes that let onActivityResult tell which of the two address pickers has returned.
	 */
	private final static int RequestCode_to_origin = 101;
	private final static int RequestCode_to_destination = 102;

	private TopView topView;
	private TextView fromTextView;
	private TextView toTextView;
	private Button okButton;

	/**
	 * Each flag becomes true once a pick for that end comes back with RESULT_OK, and nothing in
	 * this class sets it back to false.
	 */
	private boolean fromState = false;
	private boolean toState = false;

	/**
	 * Holds the province at index 0 and the city at index 1 of the last pick, as empty strings
	 * until a pick returns. Both are sent back to the picker as its province and city extras, and
	 * only the city goes to the server.
	 */
	private String[] from = { "", "" };
	private String[] to = { "", "" };

	/**
	 * Reply tag that the HTTP callback copies into each Message; this class only ever assigns it
	 * the add-line code.
	 */
	public int _what = Handler_Message_addAutoTruckSourceLine_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.add_auto_pair_goods);

		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.add_auto_pair_goods_top);
		topView.setTitle(getResources().getString(R.string.add_auto_pair_goods));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AddAutoPairGoodsActivity.this.setResult(RESULT_CANCELED);
				AddAutoPairGoodsActivity.this.finish();
			}
		});

		okButton = (Button) findViewById(R.id.add_auto_pair_goods_ok);
		fromTextView = (TextView) findViewById(R.id.add_auto_pair_goods_from_txt);
		toTextView = (TextView) findViewById(R.id.add_auto_pair_goods_to_txt);
	}

	public void ok_click(View view) {
		if (!fromState) {
			CommonUtils.showToast(this, "请选择出发地！");
			return;
		}
		if (!toState) {
			CommonUtils.showToast(this, "请选择目的地！");
			return;
		}
		// Reached only when both ends are picked, so from[1] and to[1] hold the values returned by
		// the pickers.
		addAutoTruckSourceLine();
	}

	/**
	 * The origin picker is also given hasAll as false; the destination picker below does not set
	 * that extra.
	 */
	public void form_click(View view) {
		Intent intent = new Intent(this, AddressChooseActivity.class);
		// 可以省略县级城市选择
		intent.putExtra("noDistrict", true);
		intent.putExtra("province", from[0]);
		intent.putExtra("city", from[1]);
		intent.putExtra("hasAll", false);
		startActivityForResult(intent, RequestCode_to_origin);
	}

	public void to_click(View view) {
		Intent intent = new Intent(this, AddressChooseActivity.class);
		// 可以省略县级城市选择
		intent.putExtra("noDistrict", true);
		intent.putExtra("province", to[0]);
		intent.putExtra("city", to[1]);
		startActivityForResult(intent, RequestCode_to_destination);
	}

	/**
	 * Only changes the confirm button's background; ok_click checks the same two flags again on
	 * its own.
	 */
	private void checkState() {
		if (fromState && toState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_origin: {
			if (resultCode == RESULT_OK) {
				String provinceName = data.getStringExtra("province");
				String cityName = data.getStringExtra("city");
				String areaName = data.getStringExtra("district");
				// The label is built from all three names, but only the province and city are kept
				// for the request and for reopening the picker.
				String add = CommonUtils.addressShow(provinceName, cityName, areaName);
				fromTextView.setText(add);
				from[0] = provinceName;
				from[1] = cityName;
				fromState = true;
				checkState();
			}
			break;
		}
		case RequestCode_to_destination: {
			if (resultCode == RESULT_OK) {
				String provinceName = data.getStringExtra("province");
				String cityName = data.getStringExtra("city");
				String areaName = data.getStringExtra("district");
				// A missing, empty, 不限 or 全部 city is shown as 不限 instead of a formatted address.
				// The raw city value is still stored and later sent as toCity.
				if (cityName == null || "".equals(cityName) || "不限".equals(cityName) || "全部".equals(cityName)) {
					toTextView.setText("不限");
				} else {
					String add = CommonUtils.addressShow(provinceName, cityName, areaName);
					toTextView.setText(add);
				}
				to[0] = provinceName;
				to[1] = cityName;
				toState = true;
				checkState();
			}
			break;
		}
		}
	}

	/**
	 * 添加自动配货
	 * 
	 */
	private void addAutoTruckSourceLine() {
		_what = Handler_Message_addAutoTruckSourceLine_ok;
		try {
			JSONObject jsonObject = new JSONObject();
			// The stored userInfo JSON must contain userId; if it does not, the JSONException is
			// only printed and no request is sent.
			String userInfo = InfoKeeper.getData("userInfo");
			JSONObject obj = new JSONObject(userInfo);
			String userId = obj.getString("userId");
			jsonObject.put("publishUserId", userId);
			jsonObject.put("fromCity", from[1]);
			jsonObject.put("toCity", to[1]);

			// The body is the JSON text encoded as UTF-8, so Chinese city names reach the server
			// intact.
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_addAutoTruckSourceLine, entity,
					asyncHttpResponseHandler);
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
		// The handler is created while the activity is constructed on the main thread, so it runs
		// there, and the toast, setResult and finish all happen on the UI thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_addAutoTruckSourceLine_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					// A reply that is not JSON, or has no integer status, throws here; the
					// exception is only printed, and the screen stays open.
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(AddAutoPairGoodsActivity.this, "添加线路成功。");
						AddAutoPairGoodsActivity.this.setResult(RESULT_OK);
						AddAutoPairGoodsActivity.this.finish();
					} else {
						CommonUtils.showErr(AddAutoPairGoodsActivity.this, resObj);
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

	/*-------------------------------------------------------------------------------------------------*/
	/*                                                 AsyncHttpResponseHandler                        */
	/*-------------------------------------------------------------------------------------------------*/
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// Hands the reply body to mHandler, tagged with _what, instead of handling it inside
			// the callback.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);

		}

		@Override
		public void onFailure(Throwable error) {
			// On failure a connection-failed toast is shown directly, and no message reaches
			// mHandler.
			CommonUtils.showToast(AddAutoPairGoodsActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

}
