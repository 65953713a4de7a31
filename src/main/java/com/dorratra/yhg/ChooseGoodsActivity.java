/*
 * Shows the signed-in user's goods sources (sent with isRepeal=0 and isOrdered=0) in a
 * pull-to-refresh list, lets the user tick one, and returns it as a JSON string in the "info"
 * extra with RESULT_OK. Each request goes through HttpUtil with the shared
 * asyncHttpResponseHandler, which forwards the response body to mHandler tagged with _what.
 * mHandler parses the body, and flushListShow merges that page's rows into goodsSource and
 * refreshes the adapter. refreshData, loadMoreData and flushListShow share the paging fields, and
 * onLoad runs after each response or failure to stop the list's refresh and load-more indicators.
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

/**
 * @ClassName: ChooseGoodsActivity
 * @Description: 选择货源
 */
public class ChooseGoodsActivity extends Activity implements XListView.IXListViewListener {

	// 顶部布局
	private TopView topView;
	// 货源列表展示无
	private LinearLayout nullLinearLayout;
	// 货源列表展示
	private XListView listView;
	private ChooseGoodsAdapter chooseGoodsAdapter;
	// 货源数据
	private JSONArray goodsSource = new JSONArray();
	// 选中项
	private int indexSelect = -1;

	// 分页
	private int _page = 1;
	/**
	 * Holds the response's "total"; loadMoreData compares _page with it as a page count, and
	 * flushListShow shows the empty-state layout when it is zero.
	 */
	private int _page_total = 0;
	/**
	 * Overwritten by each response's "pageSize"; flushListShow compares it with the number of rows
	 * returned to decide whether to enable load-more.
	 */
	private int _pageSize = 10;

	/**
	 * 请求码
	 */
	private static final int Handler_Message_getMyGoodsSourceList_ok = 201;
	/**
	 * Tags each Message built in the response handler so mHandler knows which request the body
	 * belongs to; it is set just before the request is sent.
	 */
	public int _what = Handler_Message_getMyGoodsSourceList_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.choose_goods);
		initView();
		// initView must run first, because flushListShow uses the views and the adapter that
		// initView sets up.
		refreshData();
	}

	private void initView() {
		// 顶部布局
		topView = (TopView) findViewById(R.id.choose_goods_top);
		topView.setTitle(getResources().getString(R.string.choose_goods));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		topView.setRightShow("确定");
		topView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ok_click();
			}
		});

		// 货源列表
		nullLinearLayout = (LinearLayout) findViewById(R.id.choose_goods_null);
		listView = (XListView) findViewById(R.id.choose_goods_list);
		// 设置上拉加载禁用
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are shifted down by one before use as an index into goodsSource, so
				// the row at position 1 selects element 0; a tap at position 0 gives -1, which
				// ok_click rejects.
				item_click(position - 1);
			}
		});
		// The adapter starts with the same JSONArray instance; flushListShow makes a new array on
		// page 1 and hands it over through refreshData, so the two stay in step.
		chooseGoodsAdapter = new ChooseGoodsAdapter(this, goodsSource);
		listView.setAdapter(chooseGoodsAdapter);
	}

	/**
	 * 选中项点击确定
	 */
	private void ok_click() {
		// An out-of-range index means nothing is chosen; this includes the -1 set at start and
		// after every page-1 refresh.
		if (indexSelect < 0 || indexSelect >= goodsSource.length()) {
			CommonUtils.showToast(this, "请您选择一条货源！");
		} else {
			Intent data = new Intent();
			try {
				// If getJSONObject throws, the result is still RESULT_OK, but the Intent carries
				// no "info" extra.
				data.putExtra("info", goodsSource.getJSONObject(indexSelect).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * 点击选择项
	 * 
	 * @param position
	 */
	private void item_click(int position) {
		indexSelect = position;
		// Passing null keeps the adapter's current data and only moves the tick mark to the new
		// position.
		chooseGoodsAdapter.refreshData(null, position);
	}

	// 获取我的货源列表
	private void getMyGoodsSourceList() {
		try {
			RequestParams params = new RequestParams();
			// Needs a stored "userInfo" JSON that contains "userId"; if parsing throws, no request
			// is sent and onLoad is not reached on this path.
			String data = InfoKeeper.getData("userInfo");
			String userId = new JSONObject(data).getString("userId");
			params.put("userId", userId);
			params.put("page", _page + "");
			params.put("isRepeal", "0");
			params.put("isOrdered", "0");
			// Pending requests for this activity are dropped first, so a response for an earlier
			// page should not be merged after _page has moved on.
			HttpUtil.cancelRequests(this);
			_what = Handler_Message_getMyGoodsSourceList_ok;
			HttpUtil.get(ConfigInfo.method_getMyGoodsSourceList, params,
					asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread, so the view updates in flushListShow and onLoad run there;
	 * onRefresh and onLoadMore also post their delayed work to it.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			JSONObject resObj;
			switch (msg.what) {
			case Handler_Message_getMyGoodsSourceList_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					// Only status 200 leads to reading "data" with total, pageSize and rows; other
					// statuses go to showErr, and onLoad still runs below in every case, including
					// a parse failure.
					if (resObj.getInt("status") == 200) {
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					} else {
						CommonUtils.showErr(ChooseGoodsActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onLoad();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void flushListShow(JSONObject data) {
		try {
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			if (_page == 1) {// 刷新后的第一页换掉旧的列表和选择
				goodsSource = new JSONArray();
				indexSelect = -1;
			}
			if (_page_total != 0) {
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				JSONArray rows = data.getJSONArray("rows");
				int length = rows.length();
				// Example: total 3, pageSize 10, and page 1 returns 10 rows, so load-more is
				// turned on; once page 3 arrives, _page >= _page_total turns it off. If page 1
				// returns fewer rows than pageSize, neither branch runs and the setting stays as
				// it was.
				if (_page == 1 && _page_total > 1 && length == _pageSize) {
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) {
					listView.setPullLoadEnable(false);
				}
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					goodsSource.put(jsonObject);
				}
				// Passing indexSelect keeps the tick on the same row when later pages are
				// appended; after page 1 it is -1.
				chooseGoodsAdapter.refreshData(goodsSource, indexSelect);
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
		// After 200 ms, mHandler runs refreshData, which restarts from page 1.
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

	private void refreshData() {
		_page = 1;
		getMyGoodsSourceList();
	}

	private void loadMoreData() {
		// At or past the last page no request goes out, but onLoad still stops the footer
		// indicator.
		if (_page < _page_total) {
			_page++;
			getMyGoodsSourceList();
		} else {
			onLoad();
		}
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The stamp shown in the list header is the current time, in the default locale's format.
		listView.setRefreshTime(new Date().toLocaleString());
	}

	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			// The message carries whatever _what was set last, which is the tag of the latest
			// request.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			// A failure shows a toast and then stops the indicators, the same as after a parsed
			// response.
			CommonUtils.showToast(ChooseGoodsActivity.this, getResources().getString(R.string.connect_failed));
			onLoad();
		}
	};

}
