/*
 * Shows the current user's priced goods as a paged list, using XListView's pull-to-refresh and
 * load-more. refreshData resets _page to 1 and loadMoreData advances it; both go through
 * pricedGoodsList, which sends a GET with userId and page. The reply reaches mHandler tagged with
 * _what, and flushListShow merges its rows into _data and hands them to the adapter. Every reply
 * or failure ends in onLoad, which stops the list's spinners. Tapping a row opens
 * PricedGoodsShowActivity with that row's JSON.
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

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.dorratra.yhg.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PricedGoodsActivity extends Activity implements XListView.IXListViewListener {

	private TopView topView;
	private LinearLayout nullLinearLayout;

	/**
	 * Code that mHandler switches on to recognise the list response; it is only compared within
	 * this activity's handler.
	 */
	public static final int Handler_Message_pricedGoodsList_ok = 201;

	/**
	 * Request code passed when a row's detail screen is opened.
	 */
	public static final int RequestCode_to_PricedGoodsDescActivity = 101;

	private XListView listView;
	private PricedGoodsAdapter pricedGoodsAdapter = null;
	// 数据源
	private JSONArray _data = new JSONArray();
	/**
	 * _page is 1-based and counts up with load-more; _page_total comes from the server's "total"
	 * and is compared against _page as a page count.
	 */
	private int _page = 1;
	private int _page_total = 0;
	private int _pageSize = 10;

	public int _what = Handler_Message_pricedGoodsList_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置为无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.priced_goods);

		initView();

		refreshData();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.priced_goods_top);
		topView.setTitle(getResources().getString(R.string.priced_goods));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		nullLinearLayout = (LinearLayout) findViewById(R.id.priced_goods_null);

		listView = (XListView) findViewById(R.id.priced_goods_list);
		// Load-more stays off until flushListShow sees that the first page is full and more pages
		// exist.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position > =1
				position--;
				// After the decrement, list position 1 maps to _data index 0.
				try {
					Intent intent = new Intent(PricedGoodsActivity.this, PricedGoodsShowActivity.class);
					intent.putExtra("info", _data.getJSONObject(position).toString());
					startActivityForResult(intent, RequestCode_to_PricedGoodsDescActivity);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// The adapter first shares the _data array; flushListShow later replaces _data on page 1
		// and passes the new array through refreshData, so the adapter and the activity keep
		// pointing at the same array.
		pricedGoodsAdapter = new PricedGoodsAdapter(this, _data);
		listView.setAdapter(pricedGoodsAdapter);
	}

	private void pricedGoodsList() {
		try {
			RequestParams params = new RequestParams();

			// Requires a "userInfo" JSON string in InfoKeeper that holds "userId"; if it fails to
			// parse or lacks the key, no request is sent.
			String infoStr = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(infoStr);
			String userId = userInfo.getString("userId");
			params.put("userId", userId);
			params.put("page", "" + _page);

			HttpUtil.cancelRequests(this);
			{
				_what = Handler_Message_pricedGoodsList_ok;
				HttpUtil.get(ConfigInfo.method_pricedGoodsList, params, asyncHttpResponseHandler);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void flushListShow(JSONObject json) {
		try {
			_page_total = json.getInt("total");
			_pageSize = json.getInt("pageSize");
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				_data = new JSONArray();
			}

			// A total of 0 hides the list and shows the empty placeholder instead.
			if (_page_total != 0) {
				
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				JSONArray dataTemp = json.getJSONArray("rows");
				int num = dataTemp.length();

				// Example: page 1 with total 3, 10 rows and pageSize 10 turns load-more on; when
				// page 3 of 3 arrives, the else branch turns it off. If page 1 has fewer rows than
				// pageSize while total is above 1, neither branch changes the setting.
				if (_page == 1 && _page_total > 1 && num == _pageSize) { // 下拉刷新
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) {
					listView.setPullLoadEnable(false);
				}

				// Rows are appended, so load-more extends the list, while page 1 starts from the
				// fresh array created above.
				for (int i = 0; i < num; i++) {
					JSONObject jsonObject = dataTemp.getJSONObject(i);
					_data.put(jsonObject);
				}
				pricedGoodsAdapter.refreshData(_data);
			} else {
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onRefresh() {
		// Refresh runs after 200 ms, posted on mHandler so that it executes on the UI thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		}, 200L);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreData();
			}
		}, 200L);
	}

	private void refreshData() {
		_page = 1;
		pricedGoodsList();
	}

	private void loadMoreData() {
		// Once the last page has been reached, only the loading indicator is stopped and no
		// request is made.
		if (_page < _page_total) {
			_page++;
			pricedGoodsList();
		} else {
			onLoad();
		}
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the list header with the current local time as the last refresh time.
		listView.setRefreshTime(new Date().toLocaleString());
	}

	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			CommonUtils.showToast(PricedGoodsActivity.this, getResources().getString(R.string.connect_failed));
			if (_page > 1) {// 下次再取这一页
				_page--;
			}
			// The spinners are stopped on failure too, otherwise the refresh or load-more header
			// would keep spinning.
			onLoad();
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Handler_Message_pricedGoodsList_ok: {

				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {

						JSONObject json = resObj.getJSONObject("data");
						flushListShow(json);

					} else {
						CommonUtils.showErr(PricedGoodsActivity.this, resObj);
						if (_page > 1) {// 下次再取这一页
							_page--;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after a success, a server error or a JSON parse error alike, so the
				// spinners always stop once a reply arrives.
				onLoad();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

}
