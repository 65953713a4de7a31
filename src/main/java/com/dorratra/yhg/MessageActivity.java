/*
 * Shows the signed-in user's system messages in a pull-to-refresh list loaded one page at a time.
 * refreshData and loadMoreData set _page and call querySysMsgList, whose reply comes back through
 * the shared asyncHttpResponseHandler to mHandler and then flushListShow, which appends rows to
 * _data and updates the adapter. onLoad ends the list's refresh or load-more indicator after each
 * reply or failure.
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

public class MessageActivity extends Activity implements XListView.IXListViewListener{

	private static final int Handler_Message_querySysMsgList_ok = 201;
	
	private LinearLayout bodyLinearLayout = null;
	private LinearLayout nullLinearLayout = null;
	private XListView listView = null;
	private TopView topView = null;

	private MessageAdapter messageAdapter = null;
	
	/**
	 * Rows gathered across pages; refreshData swaps in a new array, so the adapter is handed the
	 * current one in flushListShow.
	 */
	private JSONArray _data = new JSONArray();
	/**
	 * _page is the page last requested, starting at 1; _page_total and _pageSize are overwritten
	 * from each reply's total and pageSize.
	 */
	private int _page = 1;
	private int _page_total = 0;
	private int _pageSize = 10;
	
	/**
	 * Message code the shared response handler tags replies with; querySysMsgList sets it before
	 * each request.
	 */
	public int _what = Handler_Message_querySysMsgList_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.message);

		initView();

		refreshData();
	}

	private void initView() {

		topView = (TopView) findViewById(R.id.message_top);
		topView.setTitle(this.getResources().getString(R.string.message));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageActivity.this.setResult(Activity.RESULT_CANCELED);
				MessageActivity.this.finish();
			}
		});

		bodyLinearLayout = (LinearLayout) findViewById(R.id.message_body);
		nullLinearLayout = (LinearLayout) findViewById(R.id.message_null);

		listView = (XListView) findViewById(R.id.message_body_list);
		// Load-more stays off until a first page shows there is more to fetch.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				int index = position - 1;
			}
		});
		messageAdapter = new MessageAdapter(this, _data);
		listView.setAdapter(messageAdapter);
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Handler_Message_querySysMsgList_ok:
				try {
					String content = (String) msg.obj;

					JSONObject resObj = new JSONObject(content);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					} else {
						CommonUtils.showErr(MessageActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Called even when the status is not ok or parsing fails, so the list indicators
				// stop after every reply.
				onLoad();
				break;

			}

			super.handleMessage(msg);
		}
	};

	private void querySysMsgList() {

		try {
			RequestParams params = new RequestParams();

			// The user id is read from the JSON stored under userInfo in InfoKeeper; if it cannot
			// be parsed, no request is sent.
			String data = InfoKeeper.getData("userInfo");
			String userId = new JSONObject(data).getString("userId");

			params.put("userId", userId);
			params.put("page", "" + _page);

			HttpUtil.cancelRequests(this);

			_what = Handler_Message_querySysMsgList_ok;
			String url = ConfigInfo.method_querySysMsgList;
			HttpUtil.get(url, params, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
			CommonUtils.showToast(MessageActivity.this,
					getResources().getString(R.string.connect_failed));
			// Failure shows a toast and stops the indicators; _page keeps the value set for the
			// failed request.
			onLoad();
		}
	};

	private void flushListShow(JSONObject data) {

		try {
			_page_total = data
					.getInt("total");
			_pageSize = data
					.getInt("pageSize");

			// A total of 0 shows the empty view instead of the list.
			if (_page_total != 0) {
				nullLinearLayout.setVisibility(View.GONE);
				bodyLinearLayout.setVisibility(View.VISIBLE);

				JSONArray rows = data
						.getJSONArray("rows");

				int length = rows.length();

				// Example: total 3, pageSize 10 and ten rows on page 1 enable load-more; after
				// pages 2 and 3 load, _page 3 >= 3 disables it. In other cases the setting is left
				// as it was.
				if (_page == 1 && _page_total > 1 && length == _pageSize) {
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) {
					listView.setPullLoadEnable(false);
				}

				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					// Rows are appended, so a refresh relies on refreshData having emptied _data
					// first.
					_data.put(jsonObject);
				}

				messageAdapter.refreshData(_data);
			} else {
				bodyLinearLayout.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {

		// Refresh and load-more both wait 200 ms on mHandler before querying.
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
		_data = new JSONArray();
		querySysMsgList();
	}

	private void loadMoreData() {
		// Past the last page no request is made and only the indicators are stopped.
		if (_page < _page_total) {
			_page++;
			querySysMsgList();
		} else {
			onLoad();
		}
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the list with the local time of this load.
		listView.setRefreshTime(new Date().toLocaleString());
	}
}
