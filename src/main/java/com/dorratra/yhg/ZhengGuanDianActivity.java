/*
 * Shows a paged list of contacts with a name, a phone number and an address, filtered by an
 * optional province and city that are picked in AddressSingleChooseActivity. refreshData and
 * loadMoreData set _page and then call steamPotPlace, which sends a GET request.
 * asyncHttpResponseHandler posts the response body to mHandler, which checks the status, calls
 * flushListShow to append rows and show either the list or the empty placeholder, and then calls
 * onLoad to stop the list's pull indicators. The fields _page, _page_total and _data are shared by
 * these steps.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.view.TopView;
import com.dorratra.yhg.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pull-to-refresh and pull-up-to-load callbacks from XListView, which is registered in
 * initView.
 */
public class ZhengGuanDianActivity extends Activity implements XListView.IXListViewListener {
	private TopView topView = null;
	private TextView provinceTextView = null,
			cityTextView = null;
	private LinearLayout bodyLinearLayout = null;
	private LinearLayout nullLinearLayout = null;
	private XListView listView = null;
	private ZhengGuanDianAdapter zhengGuanDianAdapter = null;
	/**
	 * Rows collected across all loaded pages; a new array is started when page 1 arrives, so the
	 * adapter is handed the reference again after every append.
	 */
	private JSONArray _data = new JSONArray();
	private String _province = "", _city = "";
	/**
	 * _page is 1-based; _page_total and _pageSize are overwritten from each response's "total" and
	 * "pageSize" fields, and _page_total is compared with _page as a page count.
	 */
	private int _page = 1, _page_total = 0, _pageSize = 10;

	private final static int Handler_Message_steamPotPlace_ok = 201;
	private final static int RequestCode_to_province = 101;// 选择省的标识
	private final static int RequestCode_to_city = 102;// 选择市的标识

	/**
	 * Set before each request and copied into Message.what, so handleMessage knows which response
	 * it is parsing.
	 */
	public int _what = Handler_Message_steamPotPlace_ok;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_steamPotPlace_ok:
				try {
					// msg.obj is the raw response body posted by onSuccess.
					JSONObject resObj = new JSONObject((String) msg.obj);
					if (resObj.getInt("status") == 200) {
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					} else {
						CommonUtils.showErr(ZhengGuanDianActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after a status error or a parse failure too, so the list's refresh and
				// load-more indicators stop in every case.
				onLoad();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 网络请求回调引用
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->"
					+ content);

			Message msg = mHandler.obtainMessage();
			msg.what = _what;
			msg.obj = content;

			mHandler.sendMessage(msg);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->"
					+ error.getMessage());
			CommonUtils.showToast(ZhengGuanDianActivity.this,
					getResources().getString(R.string.connect_failed));

			// Example: if loading page 3 fails, _page goes back to 2, and the next load-more asks
			// for page 3 again.
			if (_page > 1) {// 下次再取这一页
				_page--;
			}
			onLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.zhengguandian);
		initView();

		// The first load has an empty province and city, so no filter parameters are sent.
		refreshData();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		topView = (TopView) findViewById(R.id.zhengguandian_top);

		topView.setTitle(getResources().getString(R.string.zhengguandian));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		provinceTextView = (TextView) findViewById(R.id.zhengguandian_top_province_txt);
		cityTextView = (TextView) findViewById(R.id.zhengguandian_top_city_txt);

		bodyLinearLayout = (LinearLayout) findViewById(R.id.zhengguandian_body);

		nullLinearLayout = (LinearLayout) findViewById(R.id.zhengguandian_null);
		listView = (XListView) findViewById(R.id.zhengguandian_body_list);
		// Load-more stays off until flushListShow sees a full first page of a result with more
		// than one page.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int pos = position - 1;
			}
		});

		zhengGuanDianAdapter = new ZhengGuanDianAdapter(
				ZhengGuanDianActivity.this, _data);
		listView.setAdapter(zhengGuanDianAdapter);

		// The empty placeholder is shown until a response reports a nonzero total.
		bodyLinearLayout.setVisibility(View.GONE);
		nullLinearLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 省选择
	 * 
	 * @param view
	 */
	public void province_click(View view) {
		Intent intent = new Intent(ZhengGuanDianActivity.this,
				AddressSingleChooseActivity.class);
		intent.putExtra("selected", _province);
		startActivityForResult(intent, RequestCode_to_province);
	}

	/**
	 * 市选择
	 * 
	 * @param view
	 */
	public void city_click(View view) {
		// 判断省是否输入
		if ("".equals(_province) || "不限".equals(_province)) {
			CommonUtils.showToast(ZhengGuanDianActivity.this, "请先选择一个省份");
			return;
		}
		Intent intent = new Intent(ZhengGuanDianActivity.this,
				AddressSingleChooseActivity.class);
		intent.putExtra("province", _province);
		intent.putExtra("selected", _city);
		startActivityForResult(intent, RequestCode_to_city);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_province:// 选择省的返回
			if (resultCode == RESULT_OK) {
				String infoStr = data.getStringExtra("info");

				// Choosing the same province again does not reload the list.
				if (infoStr.equals(_province)) {
				}// 未发生变化
				else {// 变化了
					_province = infoStr;
					provinceTextView.setText(infoStr);

					// "不限" for the province also sets the city to "不限"; any other province clears
					// the city back to its "市" label.
					if ("不限".equals(infoStr)) {
						_city = "不限";
						cityTextView.setText("不限");
					} else {
						_city = "";
						cityTextView.setText("市");
					}

					refreshData();
				}
			}
			break;
		case RequestCode_to_city:// 市的返回
			if (resultCode == RESULT_OK) {
				String infoStr = data.getStringExtra("info");

				if (infoStr.equals(_city)) {
				}// 未发生变化
				else {// 变化了
					_city = infoStr;
					cityTextView.setText(infoStr);
					refreshData();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		_page = 1;
		// The old rows stay in _data and on screen until flushListShow starts a new array for page 1.

		steamPotPlace();
	}

	/**
	 * 加载更多数据
	 */
	private void loadMoreData() {
		// Example: with _page_total 3 and _page 3, no request is sent, and onLoad only stops the
		// pull indicator.
		if (_page < _page_total) {// 可以加载更多
			_page++;
			steamPotPlace();
		} else {
			onLoad();
		}
	}

	private void steamPotPlace() {
		RequestParams params = new RequestParams();
		params.put("page", _page + "");

		// 判断省是否输入
		if (!("".equals(_province) || "不限".equals(_province))) {
			params.put("province", _province);

			// 判断市是否输入
			if (!("".equals(_city) || "不限".equals(_city))) {
				params.put("city", _city);
			}
		}

		HttpUtil.cancelRequests(getBaseContext());
		System.out
				.println("steamPotPlace---->" + ConfigInfo.method_steamPotPlace);
		System.out.println("steamPotPlace---->" + params.toString());

		_what = Handler_Message_steamPotPlace_ok;
		HttpUtil.get(ConfigInfo.method_steamPotPlace,
				params, asyncHttpResponseHandler);
	}

	/**
	 * 刷新接口
	 */
	@Override
	public void onRefresh() {
		// Posted through mHandler, so the reload runs on the main thread after 200 ms.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				System.out.println("onRefresh---->");
				refreshData();
			}
		}, 200);
	}

	/**
	 * 加载更多接口
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				System.out.println("onLoadMore---->");

				loadMoreData();
			}
		}, 200);
	}

	/**
	 * 刷新完后的一些逻辑
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}

	/**
	 * 刷新数据显示
	 * 
	 * @param data
	 */
	private void flushListShow(JSONObject data) {
		try {
			// Both values come from every response, so a later page can change the paging limits.
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				_data = new JSONArray();
			}

			if (_page_total == 0) {
				bodyLinearLayout.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			} else {
				nullLinearLayout.setVisibility(View.GONE);
				bodyLinearLayout.setVisibility(View.VISIBLE);

				JSONArray rows = data.getJSONArray("rows");
				JSONObject jsonObject = null;
				int length = rows.length();
				// Example: total 3, pageSize 10, and 10 rows on page 1 turn load-more on; on page
				// 3 it is turned off. In other cases the current setting is kept.
				if (_page == 1 && _page_total > 1 && length == _pageSize) {// 第一页，并且超过1页,当前数量是每页总数量
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) {// 最后一页
					listView.setPullLoadEnable(false);
				}

				for (int i = 0; i < length; i++) {
					jsonObject = rows.getJSONObject(i);
					_data.put(jsonObject);
				}
				// The array is passed again because page 1 replaced _data with a new array.
				zhengGuanDianAdapter.refreshData(_data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);// 延后的刷新不再发往已关闭的页面
		super.onDestroy();
	}
}
