/*
 * Shows a paged, pull-to-refresh list of goods sources fetched from the server, either filtered by
 * origin, destination and truck type chosen on picker screens, or, when started with opType
 * "paired", the matches for one auto-pairing record. Each filter change or refresh resets to page
 * 1 and calls getGoodsSource, whose response is passed through mHandler to flushListShow, which
 * rebuilds or appends to _data and hands it to the adapter. Tapping a row opens a goods or truck
 * detail screen according to the user type stored in InfoKeeper. A "toIdentification" result from
 * a detail screen is passed back up to this screen's caller.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.dorratra.yhg.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsSourceHallActivity extends Activity implements
		XListView.IXListViewListener {
	/**
	 * Request codes sent to the picker and detail screens; onActivityResult switches on them to
	 * decide how to read the returned Intent.
	 */
	public static final int RequestCode_to_GoodsSourceShowTruckActivity = 101;
	public static final int RequestCode_to_TruckTypeChooseActivity = 102;
	public static final int RequestCode_to_AddressChooseActivity_from = 103;
	public static final int RequestCode_to_AddressChooseActivity_to = 104;
	public static final int RequestCode_to_GoodsSourceShowGoodsActivity = 105;

	private TopView topView;
	private TextView trucktypeTextView;
	private TextView fromTextView;
	private TextView toTextView;
	private LinearLayout opLinearLayout;
	private LinearLayout nullLinearLayout;
	private XListView listView;

	/**
	 * Origin as province, city and district; "" or "不限" at a level means no filter from that level
	 * down.
	 */
	private  String[] fromArr = { "", "", "" };
	private  String[] toArr = { "", "", "" };
	private  String carTypeId = "";

	/**
	 * 1-based page currently requested; it is reset to 1 by refreshData and stepped up by
	 * loadMoreData.
	 */
	private int _page = 1;
	/**
	 * Set from the response's "total" and compared with _page, so it is used as the number of
	 * pages; 0 makes the empty view show.
	 */
	private int _page_total = 0;
	private int _pageSize = 10;
	/**
	 * Stays -1 if userInfo cannot be parsed, in which case row clicks only show the
	 * unknown-user-type toast.
	 */
	private int userType = -1;

	/**
	 * Pairing record passed in as JSON when opType is "paired"; its "id" selects the server list
	 * and it is forwarded to truck detail screens.
	 */
	private JSONObject _autoInfo;
	private String _opType = "";

	private GoodsSourceAdapter goodsSourceAdapter = null;

	/**
	 * Rows shown so far; replaced with a new array only when a page-1 response arrives, so the old
	 * list stays visible while a refresh is in flight.
	 */
	private JSONArray _data = new JSONArray();

	private final static int Handler_Message_getGoodsSource_ok = 201;
	private final static int Handler_Message_goodsSourceCalled_ok = 202;
	/**
	 * Stamped before each list request and copied into the Message by the shared response handler,
	 * so handleMessage knows how to parse the reply.
	 */
	public int _what = Handler_Message_getGoodsSource_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.goods_source);
		initView();
		Bundle extras = getIntent().getExtras();
		// Paired mode titles the screen with the match count and hides the filter bar, because the
		// list comes from the pairing record rather than from the filters.
		if (extras != null && extras.containsKey("opType")) {
			String opType = extras.getString("opType");
			if ("paired".equals(opType)) {
				_opType = "paired";
				int pickNum = extras.getInt("pickNum");
				topView.setTitle("匹配到 " + pickNum + " 条货源");
				opLinearLayout.setVisibility(View.GONE);
				String info = extras.getString("info");
				try {
					_autoInfo = new JSONObject(info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			String data = InfoKeeper.getData("userInfo");
			userType = new JSONObject(data).getInt("userType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Loads page 1 once the mode, _autoInfo and userType are set, since getGoodsSource and row
		// clicks read them.
		refreshData();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.goods_source_top);
		topView.setTitle(getResources().getString(R.string.goods_source));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoodsSourceHallActivity.this.setResult(RESULT_CANCELED);
				GoodsSourceHallActivity.this.finish();
			}
		});
		trucktypeTextView = (TextView) findViewById(R.id.goods_source_top_trucktype_txt);
		fromTextView = (TextView) findViewById(R.id.goods_source_top_from_txt);
		toTextView = (TextView) findViewById(R.id.goods_source_top_to_txt);
		opLinearLayout = (LinearLayout) findViewById(R.id.goods_source_top2);
		nullLinearLayout = (LinearLayout) findViewById(R.id.goods_source_null);
		listView = (XListView) findViewById(R.id.goods_source_list);
		// Loading more stays off until flushListShow sees that a further page exists.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list has a header row, so shift to the data index
				position -= 1;
				try {
					// Goods users open the goods detail screen; truck, company, team and their
					// admin types open the truck detail screen; any other value, including the
					// unset -1, just shows a toast.
					if (userType == ConfigInfo.UserType_goods) {
						Intent intent = new Intent(GoodsSourceHallActivity.this,
								GoodsSourceShowGoodsActivity.class);
						intent.putExtra("info",_data.getJSONObject(position).toString());
						GoodsSourceHallActivity.this.startActivityForResult(intent, RequestCode_to_GoodsSourceShowGoodsActivity);
					}else if (userType == ConfigInfo.UserType_truck
							||userType == ConfigInfo.UserType_company||userType == ConfigInfo.UserType_company_admin||
							userType == ConfigInfo.UserType_team||userType == ConfigInfo.UserType_team_admin) {
						Intent intent = new Intent(GoodsSourceHallActivity.this,
								GoodsSourceShowTruckActivity.class);
						intent.putExtra("info",_data.getJSONObject(position).toString());
						if ("paired".equals(_opType)) {
							intent.putExtra("autoInfo",_autoInfo.toString());
						}
						GoodsSourceHallActivity.this.startActivityForResult(intent, RequestCode_to_GoodsSourceShowTruckActivity);
					}else {
						CommonUtils.showToast(GoodsSourceHallActivity.this,"未知的用户类型！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		goodsSourceAdapter = new GoodsSourceAdapter(this, _data);
		listView.setAdapter(goodsSourceAdapter);
	}

	/**
	 * Opens the address picker preset with the current origin; the result arrives in
	 * onActivityResult with the from request code.
	 */
	public void from_click(View view) {
		Intent intent = new Intent(this, AddressChooseActivity.class);
		intent.putExtra("province", fromArr[0]);
		intent.putExtra("city", fromArr[1]);
		intent.putExtra("district", fromArr[2]);
		startActivityForResult(intent,RequestCode_to_AddressChooseActivity_from);
	}

	public void to_click(View view) {
		Intent intent = new Intent(this, AddressChooseActivity.class);
		intent.putExtra("province", toArr[0]);
		intent.putExtra("city", toArr[1]);
		intent.putExtra("district", toArr[2]);
		startActivityForResult(intent,RequestCode_to_AddressChooseActivity_to);
	}

	public void trucktype_click(View view) {
		Intent intent = new Intent(this, TruckTypeChooseActivity.class);
		intent.putExtra("carTypeId", carTypeId);
		// canNull lets the picker return an empty choice, which clears the truck-type filter.
		intent.putExtra("canNull", true);
		startActivityForResult(intent,RequestCode_to_TruckTypeChooseActivity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_TruckTypeChooseActivity:
			if (resultCode == RESULT_OK) {
				String info = data.getStringExtra("info");
				try {
					JSONObject truckType = new JSONObject(info);
					String name = truckType.getString("name");
					carTypeId = truckType.getString("id");
					// An empty or "不限" type name resets the label to the placeholder, but
					// carTypeId is still taken from the result, so an empty id drops the filter in
					// getGoodsSource.
					if ("".equals(name) || "不限".equals(name)) {
						trucktypeTextView.setText("车型");
					} else {
						trucktypeTextView.setText(name);
					}
					refreshData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestCode_to_AddressChooseActivity_from:
			if (resultCode == RESULT_OK) {
				fromArr[0] = data.getStringExtra("province");
				fromArr[1] = data.getStringExtra("city");
				fromArr[2] = data.getStringExtra("district");
				// The label shows what AddressUtils.addressShow_last returns for the three levels;
				// an empty or "不限" result falls back to the placeholder text.
				String addressShow_last = AddressUtils.addressShow_last(
						fromArr[0], fromArr[1], fromArr[2]);
				if ("".equals(addressShow_last)
						|| "不限".equals(addressShow_last)) {
					fromTextView.setText("出发地");
				} else {
					fromTextView.setText(addressShow_last);
				}
				refreshData();
			}
			break;
		case RequestCode_to_AddressChooseActivity_to:
			if (resultCode == RESULT_OK) {
				toArr[0] = data.getStringExtra("province");
				toArr[1] = data.getStringExtra("city");
				toArr[2] = data.getStringExtra("district");
				String addressShow_last = AddressUtils.addressShow_last(
						toArr[0], toArr[1], toArr[2]);
				if ("".equals(addressShow_last)
						|| "不限".equals(addressShow_last)) {
					toTextView.setText("目的地");
				} else {
					toTextView.setText(addressShow_last);
				}
				refreshData();
			}
			break;
		case RequestCode_to_GoodsSourceShowGoodsActivity:
			if (resultCode == RESULT_OK) {
				// Both detail screens can ask for identification; this screen then closes and
				// passes the request on to its own caller.
				if (data.hasExtra("toIdentification")) {
					to_identification();
				}
			}
			break;
		case RequestCode_to_GoodsSourceShowTruckActivity:
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("toIdentification")) {
					to_identification();
				}
			}
			break;
		}
	}

	/**
	 * Every filter change and pull-to-refresh goes through here, so paging always restarts at 1.
	 */
	private void refreshData() {
		_page = 1;
		getGoodsSource();
	}

	private void loadMoreData() {
		// With no further page, only the loading indicators are stopped; no request is sent.
		if (_page < _page_total) {
			_page++;
			getGoodsSource();
		} else {
			onLoad();
		}
	}

	private void getGoodsSource() {
		// Paired mode ignores the filters and sends only the page and the pairing record's id to a
		// separate endpoint.
		if ("paired".equals(_opType)) {
			RequestParams params = new RequestParams();
			params.put("page", "" + _page);
			params.put("id", CommonUtils.getString(_autoInfo, "id"));

			// Pending requests are cancelled through HttpUtil before a new one is issued, and
			// _what is set before the call because the shared handler reads it on success.
			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_getGoodsSource_ok;
			HttpUtil.get(ConfigInfo.method_getAutoTruckSourceListdesc, params,
					asyncHttpResponseHandler);
		} else {
			RequestParams params = new RequestParams();
			params.put("page", "" + _page);
			// Each lower level is sent only when every level above it is set: for origin {"P",
			// "不限", "D"} only provinceFrom=P is sent and the district is dropped.
			if (!"".equals(fromArr[0]) && !"不限".equals(fromArr[0])) {
				params.put("provinceFrom", fromArr[0]);
				if (!"".equals(fromArr[1]) && !"不限".equals(fromArr[1])) {
					params.put("cityFrom", fromArr[1]);
					if (!"".equals(fromArr[2]) && !"不限".equals(fromArr[2])) {
						params.put("districtFrom", fromArr[2]);
					}
				}
			}
			if (!"".equals(toArr[0]) && !"不限".equals(toArr[0])) {
				params.put("provinceTo", toArr[0]);
				if (!"".equals(toArr[1]) && !"不限".equals(toArr[1])) {
					params.put("cityTo", toArr[1]);
					if (!"".equals(toArr[2]) && !"不限".equals(toArr[2])) {
						params.put("districtTo", toArr[2]);
					}
				}
			}
			if (!"".equals(carTypeId)) {
				params.put("carTypeId", carTypeId);
			}

			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_getGoodsSource_ok;
			HttpUtil.get(ConfigInfo.method_getGoodsSource, params,
					asyncHttpResponseHandler);
		}

	}

	@Override
	public void onRefresh() {
		// Both list callbacks defer the work by 200 ms through mHandler, so it runs later on the
		// main thread rather than inside the callback.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		}, 200L);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreData();
			}
		}, 200L);
	}

	/**
	 * Called after every reply, success or failure, so the refresh and load-more indicators never
	 * stay spinning.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}

	private void flushListShow(JSONObject data) {
		try {
			// Both totals come from each response, so they follow the server even if it changes
			// between pages.
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				_data = new JSONArray();
			}
			if (_page_total != 0) {
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				JSONArray rows=data.getJSONArray("rows");
				int length = rows.length();
				// Loading more is turned on only from a full first page when there is more than
				// one page, and turned off once the last page is reached. For example, total 3 and
				// pageSize 10: page 1 with 10 rows enables it, and page 3 disables it.
				if (_page == 1 && _page_total > 1
						&& length == _pageSize) {
					listView.setPullLoadEnable(true);
				}else if (_page >= _page_total) {
					listView.setPullLoadEnable(false);
				}
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					_data.put(jsonObject);
				}
				// The adapter gets the current array each time because _data may have been
				// replaced with a new instance on page 1.
				goodsSourceAdapter.refreshData(_data);
			} else {
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			System.out.println("getGoodsSource---->asyncHttpResponseHandler---->onSuccess---->"
					+ content);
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
			CommonUtils.showToast(GoodsSourceHallActivity.this,
					getResources().getString(R.string.connect_failed));
			// A failed load-more steps the page back, so the next pull asks for the same page
			// again; a page-1 failure leaves _page at 1.
			if (_what == Handler_Message_getGoodsSource_ok && _page > 1) {// 下次再取这一页
				_page--;
			}
			onLoad();
		}

	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_getGoodsSource_ok:
				try {
					// A reply whose status is not webStatus_ok is reported through
					// CommonUtils.showErr and leaves the list unchanged; onLoad still runs after
					// any JSON error.
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					}else {
						CommonUtils.showErr(GoodsSourceHallActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onLoad();
				break;
			// The result of the call record is checked only for errors; a success changes nothing
			// on screen.
			case Handler_Message_goodsSourceCalled_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status != ConfigInfo.webStatus_ok) {
						CommonUtils.showErr(GoodsSourceHallActivity.this, resObj);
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

	/**
	 * Returns RESULT_OK with the flag to whichever screen started this one, and closes this
	 * screen.
	 */
	public void to_identification() {
		Intent data = new Intent();
		data.putExtra("toIdentification", true);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * position indexes _data directly, with no header offset. The body is a JSON string holding
	 * the caller's userId and the source's id and contactMobile; a missing key throws
	 * JSONException and no request is sent.
	 */
	public void goodsSourceCalled(int position) {
		try {
			JSONObject jsonObject = new JSONObject();

			String data = InfoKeeper.getData("userInfo");
			String callUserId = new JSONObject(data).getString("userId");
			jsonObject.put("callUserId", callUserId);

			JSONObject goodsSource = _data.getJSONObject(position);
			String cargoSourceId = goodsSource.getString("id");
			jsonObject.put("cargoSourceId", cargoSourceId);
			String callMobile = goodsSource.getString("contactMobile");
			jsonObject.put("callMobile", callMobile);

			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

			HttpUtil.cancelRequests(getBaseContext());
			// 通话记录的结果单独交回，不占用列表请求的_what
			HttpUtil.post(getBaseContext(), ConfigInfo.method_goodsSourceCalled,
					entity, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							mHandler.sendMessage(mHandler.obtainMessage(Handler_Message_goodsSourceCalled_ok, content));
						}

						@Override
						public void onFailure(Throwable error) {
							CommonUtils.showToast(GoodsSourceHallActivity.this,
									getResources().getString(R.string.connect_failed));
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
