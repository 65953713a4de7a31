/*
 * Shows the user's drivers as a paged pull-to-refresh XListView, with adding and multi-select
 * deletion. getDrivers sends the user id and _page. When the response reaches mHandler,
 * flushListShow appends the rows to _data (or replaces _data on page 1), updates the page total
 * and switches between the list and the empty layout. The title bar works in three modes: nullMode
 * (back only), closeDeleteMode (normal list with a delete icon) and toDeleteMode (cancel/confirm
 * with row selection). In delete mode _selected is indexed like _data. Both requests share one
 * response handler, and the shared _what field decides how mHandler reads the reply.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.dorratra.yhg.view.XListView;
import com.dorratra.yhg.view.XListView.IXListViewListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 我的司机
 */
public class MyDriverActivity extends Activity implements IXListViewListener {

	private TopView topView;
	// 列表相关
	private LinearLayout bodyLinearLayout;
	private LinearLayout nullLinearLayout;
	private XListView listView;
	private Button okButton;
	private MyDriverAdapter myDriverAdapter = null;
	/**
	 * Holds the rows of every page loaded so far; flushListShow gives a new array to the adapter
	 * through refreshData.
	 */
	private JSONArray _data = new JSONArray();
	private boolean _deleteMode = false;
	/**
	 * Parallel to _data: _selected[i] marks row i for deletion. initSelected rebuilds it on each
	 * mode change.
	 */
	private boolean[] _selected;

	public static final int RequestCode_to_AddDriverActivity = 101;
	public static final int RequestCode_to_ShowDriverActivity = 102;

	private JSONObject userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.my_driver);

		initView();

		// userInfo is parsed before refreshDrivers because getDrivers and flushListShow both read
		// fields from it.
		String data = InfoKeeper.getData("userInfo");
		try {
			userInfo = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 加载数据
		refreshDrivers();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.my_driver_top);
		topView.setTitle(getResources().getString(R.string.my_driver));
		// nullMode only touches topView, so it can run before the list and button fields are
		// assigned.
		nullMode();

		bodyLinearLayout = (LinearLayout) findViewById(R.id.my_driver_body);
		nullLinearLayout = (LinearLayout) findViewById(R.id.my_driver_null);
		okButton = (Button) findViewById(R.id.my_driver_add);

		listView = (XListView) findViewById(R.id.my_driver_body_list);
		// Load-more stays off until flushListShow finds further pages.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicked positions are one ahead of _data indexes: position 1 maps to _data[0].
				final int pos = position - 1;
				if (_deleteMode) {
					// Clicks only toggle a selection in delete mode; the whole array is passed to
					// the adapter again to redraw the checks.
					_selected[pos] = !_selected[pos];
					myDriverAdapter.setSelected(_selected);
				}
			}

		});

		// 初始化适配器
		myDriverAdapter = new MyDriverAdapter(MyDriverActivity.this, _data);

		// 设置适配器
		listView.setAdapter(myDriverAdapter);
	}

	private void initSelected() {
		// The array is sized to the current _data, so it must be rebuilt whenever the rows change
		// before being indexed.
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	private void nullMode() {
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyDriverActivity.this.setResult(RESULT_CANCELED);
				MyDriverActivity.this.finish();
			}
		});
		// An empty right label leaves no delete entry in this mode.
		topView.setRightShow("");
	}

	private void closeDeleteMode() {
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyDriverActivity.this.setResult(RESULT_CANCELED);
				MyDriverActivity.this.finish();
			}
		});
		topView.setRightShow(R.drawable.delete);
		topView.setRightDot(false);
		topView.setRightOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!_deleteMode) {
					toDeleteMode();
				}
			}
		});
		okButton.setVisibility(View.VISIBLE);
		listView.setPullRefreshEnable(true);
		// For example, _page 1 with _page_total 3 turns load-more on, and _page 3 turns it off.
		if (_page < _page_total) {
			listView.setPullLoadEnable(true);
		} else {
			listView.setPullLoadEnable(false);
		}
		initSelected();
		myDriverAdapter.setDeleteMode(false);
		_deleteMode = false;
	}

	/**
	 * Turning off both pull gestures keeps _data unchanged while _selected is indexed against it.
	 */
	private void toDeleteMode() {
		topView.setLeftShow("取消");
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDeleteMode();
			}
		});
		topView.setRightShow("确认");
		topView.setRightDot(false);
		topView.setRightOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delDrivers();
			}
		});
		okButton.setVisibility(View.GONE);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		initSelected();
		myDriverAdapter.setDeleteMode(true);
		_deleteMode = true;
	}

	/* 添加司机 */
	public void add_click(View view) {
		Intent intent = new Intent(MyDriverActivity.this,
				AddDriverActivity.class);
		startActivityForResult(intent, RequestCode_to_AddDriverActivity);
	}

	// 刷新司机列表
	private void refreshDrivers() {
		// Page 1 makes flushListShow replace _data instead of appending to it.
		_page = 1;
		getDrivers();
	}

	// 加载更多司机列表
	private void loadMoreDrivers() {
		// With no pages left, onLoad only stops the load-more indicator.
		if (_page < _page_total) {
			_page++;
			getDrivers();
		} else {
			onLoad();
		}
	}

	private int _page = 1;
	/**
	 * Set from the response's "total" and compared with _page as a page count.
	 */
	private int _page_total = 0;
	private int _pageSize = 10;

	// 从服务器端获取
	private void getDrivers() {
		// 网络加载数据
		try {
			RequestParams params = new RequestParams();

			String userId = userInfo.getString("userId");
			params.put("userId", userId);
			params.put("page", "" + _page);

			// Pending requests are cancelled before _what is changed, so an older reply is not
			// read under the new tag.
			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_getDrivers_ok;
			HttpUtil.get(ConfigInfo.method_getDrivers, params,
					asyncHttpResponseHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String _driversIds;

	// 删除列表中选中的司机
	private void delDrivers() {
		// Builds a comma-separated id list; selected ids 5 and 9 give "5,9," and then "5,9" after
		// the trailing comma is cut.
		_driversIds = "";
		try {
			for (int i = 0; i < _data.length(); i++) {
				if (_selected[i]) {
					String id = _data.getJSONObject(i).getString("id");
					_driversIds += id + ",";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("".equals(_driversIds)) {
			CommonUtils.showToast(MyDriverActivity.this, "您还未选中任何司机！");
		} else {
			_driversIds = _driversIds.substring(0, _driversIds.length() - 1);
			String show = "您确定要删除选中的司机？";
			AlertDialog dialogIn = new AlertDialog.Builder(MyDriverActivity.this)
					.setTitle("删除提醒").setMessage(show)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("delDrivers---->" + ConfigInfo.method_delDriver + _driversIds);
							HttpUtil.cancelRequests(getBaseContext());
							_what = Handler_Message_delDriver_ok;
							// The ids are appended straight to the method_delDriver URL.
							HttpUtil.get(ConfigInfo.method_delDriver + _driversIds, asyncHttpResponseHandler);
							// Delete mode is closed as soon as the request is sent, without
							// waiting for the reply; a successful reply then reloads from page 1.
							closeDeleteMode();
							dialog.dismiss();
						}
					})
					.setNeutralButton("取消", new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialogIn.show();
		}
	}

	@Override
	public void onRefresh() {
		// The reload runs 200 ms later on mHandler instead of inside the pull callback.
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

	/**
	 * Stops both pull indicators and stamps the list with the current local time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}

	private void flushListShow(JSONObject obj) {
		try {
			_page_total = obj.getInt("total");
			_pageSize = obj.getInt("pageSize");
			// Clearing only when page 1 arrives keeps the old rows on screen until the new first
			// page is in.
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				_data = new JSONArray();
			}
			if (_page_total != 0) {
				nullLinearLayout.setVisibility(View.GONE);
				bodyLinearLayout.setVisibility(View.VISIBLE);
				// closeDeleteMode runs before the rows are appended, so it uses the previous
				// _page_total when setting load-more; the lines below then adjust it.
				closeDeleteMode();
				JSONArray rows = obj.getJSONArray("rows");
				int length = rows.length();
				// For example, page 1 with total 3 and 10 rows at pageSize 10 turns load-more on,
				// and reaching page 3 of 3 turns it off.
				if (_page == 1 && _page_total > 1 && length == _pageSize) {
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) {
					listView.setPullLoadEnable(false);
				}
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					_data.put(jsonObject);
				}
				myDriverAdapter.refreshData(_data);
			} else {
				// A total of 0 shows the empty layout and switches the title bar to back-only.
				bodyLinearLayout.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
				nullMode();
			}
			// 用户类型为6或7时隐藏添加按钮
			int userType = userInfo.getInt("userType");
			// For these two user types the add button is hidden, and nullMode removes the delete
			// entry even when rows exist.
			if (userType == ConfigInfo.UserType_company_admin || userType == ConfigInfo.UserType_team_admin) {
				okButton.setVisibility(View.GONE);
				nullMode();
			} else {
				okButton.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 数据请求监听事件
	 */

	// 获取司机列表
	private static final int Handler_Message_getDrivers_ok = 201;
	// 删除司机
	private static final int Handler_Message_delDriver_ok = 202;

	/**
	 * Shared tag for both request types. It is read when the response arrives, so it reflects the
	 * most recent request.
	 */
	public int _what = Handler_Message_getDrivers_ok;
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			System.out
					.println("MyDriverActivity---->asyncHttpResponseHandler---->onSuccess---->"
							+ content);
			// 数据成功到达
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
			CommonUtils.showToast(MyDriverActivity.this, getResources()
					.getString(R.string.connect_failed));
			// A failed page fetch rolls _page back, so the next load-more asks for the same page;
			// if page 3 fails, _page returns to 2.
			if (_what == Handler_Message_getDrivers_ok && _page > 1) {// 下次再取这一页
				_page--;
			}
			onLoad();
		}
	};

	/**
	 * 数据回调刷新UI
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject resObj = null;
			int status = 0;
			switch (msg.what) {
			// Whatever the status, onLoad then stops the indicators.
			case Handler_Message_getDrivers_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					} else {
						CommonUtils.showErr(MyDriverActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				onLoad();
				break;
			case Handler_Message_delDriver_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					// A successful delete reloads the list from page 1.
					if (status == ConfigInfo.webStatus_ok) {
						refreshDrivers();
					} else {
						CommonUtils.showErr(MyDriverActivity.this, resObj);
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
		case RequestCode_to_AddDriverActivity:
			// Only a RESULT_OK return from the add screen reloads the list.
			if (resultCode == RESULT_OK) {
				refreshDrivers();
			}
			break;
		default:
			break;
		}
	}

}
