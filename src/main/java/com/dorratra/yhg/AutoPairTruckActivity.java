/*
 * Shows a paged list of automatically paired goods sources for the logged-in user and opens a
 * tapped entry in TruckSourceHallActivity. refreshData and loadMoreData set _page and call
 * getAutoGoodsSourceList, which sends the user id and page through HttpUtil. The reply handler
 * posts the body to mHandler, which checks the status and hands the data object to flushListShow,
 * and that method fills _data and passes it to the adapter. _page is read both when the request is
 * sent and when its reply is handled, so it must keep the requested page until then.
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

public class AutoPairTruckActivity extends Activity implements XListView.IXListViewListener {
	public static final int RequestCode_to_PublishGoodsActivity = 101;
	public static final int RequestCode_to_TruckSourceActivity = 102;

	/**
	 * Used as the message code sent to mHandler, and it is the only code handleMessage acts on;
	 * any other code is ignored.
	 */
	private static final int Handler_Message_getAutoGoodsSourceList_ok = 201;

	private TopView topView;
	private LinearLayout bodyLinearLayout;
	private LinearLayout nullLinearLayout;
	private XListView listView;

	private AutoPairTruckAdapter autoPairTruckAdapter = null;

	private JSONArray _data = new JSONArray();
	private int _page = 1; // 当前第几页
	/**
	 * Set from the reply's "total" field and compared with _page, so the code treats it as a page
	 * count; 0 means there are no results.
	 */
	private int _page_total = 0; // 总页数
	private int _pageSize = 10; // 每页行数

	// 当前网络请求版本号
	public int _what = Handler_Message_getAutoGoodsSourceList_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		setContentView(R.layout.auto_pair_truck);
		initView();

		// Page 1 is loaded only after initView, since flushListShow writes to listView and to the
		// adapter.
		refreshData();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.auto_pair_truck_top);
		topView.setTitle(getResources().getString(R.string.auto_pair_truck));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		bodyLinearLayout = (LinearLayout) findViewById(R.id.auto_pair_truck_body);
		nullLinearLayout = (LinearLayout) findViewById(R.id.auto_pair_truck_null);

		listView = (XListView) findViewById(R.id.auto_pair_truck_body_list);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The code treats list position 1 as _data index 0.
				int pos = position - 1;
				try {
					Intent intent = new Intent(AutoPairTruckActivity.this,
							TruckSourceHallActivity.class);
					// The entry is passed as a JSON string under "info" with opType "paired"; a
					// RESULT_OK reply reloads the list from page 1 in onActivityResult.
					intent.putExtra("opType", "paired");
					intent.putExtra("info", _data.getJSONObject(pos).toString());
					startActivityForResult(intent, RequestCode_to_TruckSourceActivity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		autoPairTruckAdapter = new AutoPairTruckAdapter(this, _data);
		listView.setAdapter(autoPairTruckAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child screens trigger a reload from page 1 only on RESULT_OK; a cancelled return
		// leaves the list as it is.
		switch (requestCode) {
		case RequestCode_to_PublishGoodsActivity:
			if (resultCode == RESULT_OK) {
				refreshData();
			}
			break;
		case RequestCode_to_TruckSourceActivity:
			if (resultCode == RESULT_OK) {
				refreshData();
			}
			break;
		default:
			break;
		}
	}

	/*************************** 添加货源 *******************************/
	public void add_click(View view) {
		Intent intent = new Intent(this, PublishGoodsActivity.class);
		startActivityForResult(intent, RequestCode_to_PublishGoodsActivity);
	}

	/*************************** 列表请求 *******************************/
	private void getAutoGoodsSourceList() {
		try {
			RequestParams params = new RequestParams();
			// If the stored userInfo is not valid JSON or has no userId, the JSONException is
			// printed and no request goes out.
			String data = InfoKeeper.getData("userInfo");
			String userId = new JSONObject(data).getString("userId");
			params.put("userId", userId);
			params.put("page", "" + _page);

			HttpUtil.cancelRequests(this);
			_what = Handler_Message_getAutoGoodsSourceList_ok;
			HttpUtil.get(ConfigInfo.method_getAutoGoodsSourceList, params,
					asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*************************** 更新列表 *******************************/
	private void flushListShow(JSONObject data) {
		try {
			// The reply's pageSize replaces the default of 10 and is the value the row count is
			// compared with below.
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				_data = new JSONArray();
			}
			if (_page_total != 0) {
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				JSONArray rows = data.getJSONArray("rows");
				int length = rows.length();

				/* 设置可否继续加载 */
				if (_page == 1 && _page_total > 1 && length == _pageSize) { // 如果是首页且总页数大于1且此页数据量等于每页大小,则可加载更多
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) { // 已是最后一页,不可再加载
					listView.setPullLoadEnable(false);
				}

				// Rows are appended, not replaced. Only page 1 starts from an empty _data.
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					_data.put(jsonObject);
				}
				// This is needed after every page because page 1 replaces _data, and the
				// adapter keeps the previous array until this call.
				autoPairTruckAdapter.refreshData(_data);
			} else {
				// A total of 0 shows the empty-state layout instead of the list; _data was already
				// emptied if this was page 1.
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// The reload runs on mHandler 200 ms later, on the same thread that handles replies.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		}, 200);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreData();
			}
		}, 200);
	}

	/*************************** 网络请求代理 **************************/
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// The body is forwarded to mHandler with the current _what code, so parsing and view
			// updates happen in handleMessage rather than in this callback.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			// A failure only shows a toast and ends the pull states; the rows already shown stay.
			CommonUtils.showToast(AutoPairTruckActivity.this, getResources()
					.getString(R.string.connect_failed));
			onLoad();
		}
	};

	/*************************** Handler事件处理 *******************************/
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_getAutoGoodsSourceList_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					// Only status 200 updates the list, and any other status goes to
					// CommonUtils.showErr. onLoad runs in every case, including a parse error.
					if (resObj.getInt("status") == 200) {
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					} else {
						CommonUtils.showErr(AutoPairTruckActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onLoad();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void refreshData() {
		_page = 1;
		getAutoGoodsSourceList();
	}

	private void loadMoreData() {
		// When the last page is already loaded, no request is made and only the pull states are
		// closed.
		if (_page < _page_total) {
			_page++;
			getAutoGoodsSourceList();
		} else {
			onLoad();
		}
	}

	private void onLoad() {
		// Called after each reply, after each failure, and after a load-more with no pages left;
		// it ends both pull states and stamps the current local time.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}
}
