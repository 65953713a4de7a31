/*
 * Lists the user's drivers page by page, lets the user tick one row, and returns that driver as a
 * JSON string in the "info" extra with RESULT_OK when the confirm button is tapped. refreshDrivers
 * and loadMoreDrivers set _page and call getDrivers. The reply goes through
 * asyncHttpResponseHandler to mHandler and then to flushListShow, which rebuilds _data and the
 * adapter. A row click stores its index in _selectindex and marks it in the adapter, and ok_click
 * reads the same index from _data.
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

public class ChooseDriverActivity extends Activity implements XListView.IXListViewListener {
	private static final int Handler_Message_getDrivers_ok = 201;

	private static final int RequestCode_to_AddDriverActivity = 101;

	private TopView topView;
	private LinearLayout bodyLinearLayout;
	private LinearLayout nullLinearLayout;
	private XListView listView;

	private ChooseDriverAdapter chooseDriverAdapter;

	/**
	 * Parsed once in onCreate and read by every getDrivers call to get the userId.
	 */
	private JSONObject userInfo;
	private JSONArray _data = new JSONArray();

	private int _page = 1; // 当前第几页
	private int _page_total = 0; // 总页数
	private int _pageSize = 10; // 每页行数
	/**
	 * Index into _data of the ticked driver; -1 means none, and ok_click rejects that with a
	 * toast.
	 */
	private int _selectindex = -1;

	// 当前网络请求版本号
	public int _what = Handler_Message_getDrivers_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.choose_driver);
		initView();

		// userInfo must be parsed before refreshDrivers, since getDrivers reads userId from it;
		// initView runs first so flushListShow has views to update.
		String data = InfoKeeper.getData("userInfo");
		try {
			userInfo = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		refreshDrivers();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.choose_driver_top);
		topView.setTitle(getResources().getString(R.string.choose_driver));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// The right button confirms the choice through ok_click; the left one returns
		// RESULT_CANCELED.
		topView.setRightShow("确定");
		topView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ok_click();
			}
		});

		bodyLinearLayout = (LinearLayout) findViewById(R.id.choose_driver_body);
		nullLinearLayout = (LinearLayout) findViewById(R.id.choose_driver_null);

		listView = (XListView) findViewById(R.id.choose_driver_body_list);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List position 1 is treated as _data index 0, and the adapter gets the same index
				// so that one tick shows.
				_selectindex = position - 1;
				chooseDriverAdapter.setSelected(_selectindex);
			}
		});

		chooseDriverAdapter = new ChooseDriverAdapter(this, _data);
		listView.setAdapter(chooseDriverAdapter);
	}

	public void add_click(View view) {
		Intent intent = new Intent(this, AddDriverActivity.class);
		startActivityForResult(intent, RequestCode_to_AddDriverActivity);
	}

	private void ok_click() {
		if (_selectindex >= 0) {
			try {
				Intent data = new Intent();
				// The result carries the whole driver object as a string, read from _data at the
				// ticked index.
				data.putExtra("info", _data.getJSONObject(_selectindex)
						.toString());
				setResult(RESULT_OK, data);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			CommonUtils.showToast(this, "请选择一名司机！");
		}
	}

	private void refreshDrivers() {
		_page = 1;
		getDrivers();
	}

	private void loadMoreDrivers() {
		// With no pages left, no request is made and onLoad only closes the pull states.
		if (_page < _page_total) {
			_page++;
			getDrivers();
		} else {
			onLoad();
		}
	}

	private void getDrivers() {
		try {
			RequestParams params = new RequestParams();
			// A missing userId throws JSONException, which is printed and leaves the request
			// unsent.
			String userId = userInfo.getString("userId");
			params.put("userId", userId);
			params.put("page", _page + "");

			HttpUtil.cancelRequests(this.getBaseContext());
			_what = Handler_Message_getDrivers_ok;
			HttpUtil.get(ConfigInfo.method_getDrivers, params,
					asyncHttpResponseHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*************************** 更新列表 *******************************/
	private void flushListShow(JSONObject data) {
		try {
			_page_total = data.getInt("total");
			// The reply's pageSize replaces the default and is compared with the row count below.
			_pageSize = data.getInt("pageSize");
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				_data = new JSONArray();
			}
			if (_page_total != 0) {
				nullLinearLayout.setVisibility(View.GONE);
				bodyLinearLayout.setVisibility(View.VISIBLE);

				JSONArray rows = null;
				int length = 0;
				JSONObject jsonObject = null;

				rows = data.getJSONArray("rows");
				length = rows.length();

				/* 设置可否继续加载 */
				if (_page == 1 && _page_total > 1 && length == _pageSize) { // 如果是首页且总页数大于1且此页数据量等于每页大小,则可加载更多
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) { // 已是最后一页,不可再加载
					listView.setPullLoadEnable(false);
				}

				// Appends rows. Only page 1 starts a fresh _data.
				for (int i = 0; i < length; i++) {
					jsonObject = rows.getJSONObject(i);
					_data.put(jsonObject);
				}
				// The adapter rebuilds its selection flags here, so every page load clears the
				// tick image, and the chosen index with it.
				_selectindex = -1;
				chooseDriverAdapter.refreshData(_data);
			} else {
				// A total of 0 hides the list body and shows the empty layout instead.
				bodyLinearLayout.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// The reload is delayed 200 ms and runs on mHandler, the same thread that handles replies.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshDrivers();
			}
		}, 200);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreDrivers();
			}
		}, 200);
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}

	/*************************** 网络请求代理 **************************/
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			// The body is handed to mHandler under the _what code rather than parsed in this
			// callback.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			// On failure only a toast is shown and the pull states end; the rows already shown
			// stay.
			CommonUtils.showToast(ChooseDriverActivity.this, getResources()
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
			case Handler_Message_getDrivers_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					// A status other than 200 goes to CommonUtils.showErr; onLoad runs after
					// either outcome and after a parse error.
					if (resObj.getInt("status") == 200) {
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					} else {
						CommonUtils.showErr(ChooseDriverActivity.this, resObj);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A newly added driver is picked up by reloading from page 1, which also clears any ticked
		// driver.
		case RequestCode_to_AddDriverActivity:
			if (resultCode == RESULT_OK) {
				refreshDrivers();
			}
			break;
		default:
			break;
		}
	}
}
