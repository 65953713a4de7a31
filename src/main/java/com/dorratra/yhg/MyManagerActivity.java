/*
 * Screen that lists a company's managers page by page, with pull to refresh and load more, and
 * lets the user pick several rows to delete. Requests go out through HttpUtil with one shared
 * response handler; the _what field, set just before each request, tags the reply so mHandler
 * either appends a page through flushListShow or reloads from page 1 after a delete. The activity
 * and MyManagerAdapter share the _data array and, after each click, the _selected array. nullMode,
 * closeDeleteMode and toDeleteMode rewire the top bar buttons to switch between the empty, normal
 * and delete states.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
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

public class MyManagerActivity extends Activity implements XListView.IXListViewListener {
	private TopView topView;
	private XListView listView;
	private LinearLayout bodyLinearLayout;
	private LinearLayout nullLinearLayout;
	private Button okButton;
	private MyManagerAdapter myManagerAdapter = null;
	private JSONArray _data = new JSONArray();// 展示的列表
	private boolean _deleteMode = false;// 删除模式
	public final static int RequestCode_to_AddManagerActivity = 101;
	public final static int RequestCode_to_ShowManagerActivity = 102;
	/**
	 * Current page, counted from 1; loadMoreManagers raises it before asking, and a failed list
	 * load lowers it again.
	 */
	private int _page = 1;
	/**
	 * Page count taken from the "total" field of the last list reply; 0 means the list is empty.
	 */
	private int _page_total = 0;
	private int _pageSize = 10;
	private boolean[] _selected;// 选中项
	private String _managerIds = "";
	private JSONObject userInfo;// 用户信息
	private final static int Handler_Message_getManager_ok = 201;
	private final static int Handler_Message_delManager_ok = 202;
	/**
	 * Read when a reply arrives to tag it, so whichever request set it last decides which branch
	 * handles the next response.
	 */
	public int _what = Handler_Message_getManager_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.my_manager);

		// initView runs first because flushListShow needs the views and the adapter it creates.
		initView();
		String userInfo_str = InfoKeeper.getData("userInfo");
		try {
			// userInfo supplies belongCompanyId for every list and delete request.
			userInfo = new JSONObject(userInfo_str);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		refreshManagers();
	};

	private void initView() {
		topView = (TopView) findViewById(R.id.my_manager_top);
		topView.setTitle(getResources().getString(R.string.my_manager));
		// topView must be found before nullMode, which wires only the top bar.
		nullMode();

		bodyLinearLayout = (LinearLayout) findViewById(R.id.my_manager_body);
		nullLinearLayout = (LinearLayout) findViewById(R.id.my_manager_null);
		okButton = (Button) findViewById(R.id.my_manager_add);

		listView = (XListView) findViewById(R.id.my_manager_body_list);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list header occupies position 0
				position--;
				if (_deleteMode) {
					// Flips the activity's own array in place; the adapter then holds the same
					// array and redraws, so clicking list position 3 twice sets index 2 true and
					// then false.
					_selected[position] = !_selected[position];
					myManagerAdapter.setSelected(_selected);
					return;
				}
			}
		});
		myManagerAdapter = new MyManagerAdapter(this, _data);
		listView.setAdapter(myManagerAdapter);
	}

	private void initSelected() {
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	private void nullMode() {
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		topView.setRightShow("");
	}

	private void closeDeleteMode() {
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		topView.setRightShow(R.drawable.delete);
		topView.setRightDot(false);
		topView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_deleteMode) {
					toDeleteMode();
				}
			}
		});
		okButton.setVisibility(View.VISIBLE);
		listView.setPullRefreshEnable(true);
		// Load more stays on only before the last page: with total 3, pages 1 and 2 enable it and
		// page 3 disables it.
		if (_page < _page_total) {
			listView.setPullLoadEnable(true);
		}
		else {
			listView.setPullLoadEnable(false);
		}
		// Checks are dropped on leaving delete mode; the adapter is switched before the flag so
		// both agree once this returns.
		initSelected();
		myManagerAdapter.setDeleteMode(false);
		_deleteMode = false;
	}

	private void toDeleteMode() {
		topView.setLeftShow("取消");
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDeleteMode();
			}
		});
		topView.setRightShow("确认");
		topView.setRightDot(false);
		topView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDelete();
			}
		});
		okButton.setVisibility(View.GONE);
		// Pull refresh and load more are turned off so _data, and with it the length of _selected,
		// cannot change while rows are being picked.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		// Rebuilt with the current row count, since pages appended after the last reset would make
		// an older array too short.
		initSelected();
		myManagerAdapter.setDeleteMode(true);
		_deleteMode = true;
	}

	public void add_click(View view) {
		Intent intent = new Intent(MyManagerActivity.this, AddManagerActivity.class);
		startActivityForResult(intent, RequestCode_to_AddManagerActivity);
	}

	/**
	 * Only resets the page. The screen and _data keep the old rows until the first page arrives and
	 * flushListShow starts the new array.
	 */
	private void refreshManagers() {
		_page = 1;
		getManagers();
	}

	private void loadMoreManagers() {
		if (_page < _page_total) {
			_page++;
			getManagers();
		}
		else {
			// Past the last page no request is sent, so onLoad is called directly to stop the
			// footer's loading state.
			onLoad();
		}
	}

	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String responseBody) {
			// The body is forwarded to mHandler rather than parsed here, so all parsing and view
			// updates happen in handleMessage.
			Message message = mHandler.obtainMessage();
			// _what is read when the reply arrives, not when the request was sent.
			message.what = _what;
			message.obj = responseBody;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			// Calls onLoad so a failed request still ends the indicators; a failed page is asked for again next time.
			CommonUtils.showToast(MyManagerActivity.this, getResources().getString(R.string.connect_failed));
			if (_what == Handler_Message_getManager_ok && _page > 1) {
				_page--;
			}
			onLoad();
		}

	};

	// 处理异步任务结果
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message mg) {
			switch (mg.what) {
			case Handler_Message_getManager_ok:
				try {
					JSONObject res = new JSONObject((String) mg.obj);
					int status = res.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						JSONObject dataJSON = res.getJSONObject("data");
						flushListShow(dataJSON);
					}
					else {
						CommonUtils.showErr(MyManagerActivity.this, res);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs whether the status was OK, an error or unparsable, so the refresh and load
				// indicators always stop.
				onLoad();
				break;
			case Handler_Message_delManager_ok:
				try {
					JSONObject res = new JSONObject((String) mg.obj);
					int status = res.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						// After a successful delete the list is fetched again from page 1 rather
						// than edited locally.
						refreshManagers();
					}
					else {
						CommonUtils.showErr(MyManagerActivity.this, res);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				onLoad();
				break;
			}
			super.handleMessage(mg);
		}
	};

	private void getManagers() {
		try {
			RequestParams params = new RequestParams();
			String companyId = userInfo.getString("belongCompanyId");
			// Only the page goes in the query; the company id is appended to the URL path.
			params.put("page", "" + _page);
			HttpUtil.cancelRequests(this.getBaseContext());
			_what = Handler_Message_getManager_ok;
			HttpUtil.get(ConfigInfo.method_getManagers + companyId, params,
					asyncHttpResponseHandler);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void doDelete() {
		try {
			_managerIds = "";
			// Walks _data in row order; toDeleteMode rebuilt _selected with this same length.
			for (int i = 0; i < _data.length(); i++) {
				if (_selected[i]) {
					String id = _data.getJSONObject(i).getString("id");
					_managerIds += id + ",";
				}
			}
			if ("".equals(_managerIds)) {
				CommonUtils.showToast(this, "您尚未选择任何管理员！");
				return;
			}
			// Example: ids 7 and 9 selected give "7,9," and then "7,9".
			_managerIds = _managerIds.substring(0, _managerIds.length() - 1);// 去除最后一个","
			String show = "您确定要删除选中的管理员？";
			AlertDialog dialogIn = new AlertDialog.Builder(this).setTitle("删除提醒").setMessage(show)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								String companyId = userInfo.getString("belongCompanyId");
								HttpUtil.cancelRequests(MyManagerActivity.this.getBaseContext());
								_what = Handler_Message_delManager_ok;
								// The ids travel in the URL path after the company id, joined by
								// commas.
								HttpUtil.get(ConfigInfo.method_delManagers
										+ companyId + "/" + _managerIds, asyncHttpResponseHandler);
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							// Delete mode closes right away, before the reply; the list reloads
							// only when the reply reports success.
							closeDeleteMode();
							dialog.dismiss();
						}
					}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialogIn.show();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void flushListShow(JSONObject data) {
		try {
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			// Page 1 starts a fresh array, so a refresh replaces rows instead of appending; the
			// adapter keeps the old array until refreshData below.
			if (_page == 1) {
				_data = new JSONArray();
			}
			// With no pages, the empty layout replaces the list and the top bar goes back to only
			// the back button.
			if (_page_total == 0) {
				bodyLinearLayout.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
				nullMode();
				return;
			}
			nullLinearLayout.setVisibility(View.GONE);
			bodyLinearLayout.setVisibility(View.VISIBLE);
			// closeDeleteMode sets load more from _page and _page_total; the checks below then
			// adjust it using the size of this page.
			closeDeleteMode();
			JSONArray rows = data.getJSONArray("rows");
			int nowsize = rows.length();
			// Example: total 3, page 1 and 10 rows with pageSize 10 enables load more; page 3 of 3
			// disables it; any other case keeps what closeDeleteMode chose.
			if (_page == 1 && _page_total > 1 && nowsize == _pageSize) {// 非最后一页
				listView.setPullLoadEnable(true);
			}
			else if (_page >= _page_total) {// 最后一页
				listView.setPullLoadEnable(false);
			}
			for (int i = 0; i < nowsize; i++) {
				JSONObject jsonObject = rows.getJSONObject(i);
				// On later pages this appends to the same array the adapter already holds.
				_data.put(jsonObject);
			}
			// Points the adapter at the current array, which is new after a page 1 load, and
			// clears its checks.
			myManagerAdapter.refreshData(_data);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Delayed by 200 ms and run through mHandler, so the request starts on the handler's
		// thread after the pull gesture.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshManagers();
			}
		}, 200);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreManagers();
			}
		}, 200);
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Shows the time of this call in the header as the last refresh time.
		listView.setRefreshTime(new Date().toLocaleString());
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_AddManagerActivity:
			// Only a successful add reloads; a cancelled add leaves the list as it is.
			if (resultCode == RESULT_OK) {
				refreshManagers();
			}
			break;
		}
	}

}
