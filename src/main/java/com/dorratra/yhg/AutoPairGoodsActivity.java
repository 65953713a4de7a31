/*
 * Shows the signed-in user's auto-matching routes as a paged, pull-to-refresh list fetched over
 * HTTP. From here the user can open the goods matched to a route, add a route, or select routes
 * and delete them. refreshData and loadMoreData set _page and call getAutoTruckSourceList, and
 * doDelete sends the delete request; each request sets _what just before it is sent. The shared
 * asyncHttpResponseHandler forwards the raw response body to mHandler tagged with _what, and
 * mHandler parses it, either filling the list through flushListShow or refetching after a delete.
 * Each request first cancels any pending one, so a response is always routed by the kind of the
 * last request issued.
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

public class AutoPairGoodsActivity extends Activity implements
		XListView.IXListViewListener {

	/**
	 * Request code for the add-route screen; onActivityResult refetches the list when that screen
	 * returns RESULT_OK.
	 */
	public static final int RequestCode_to_AddAutoPairGoodsActivity = 101;
	/**
	 * Request code used when opening the goods hall; onActivityResult has no case for it, so its
	 * result falls through to the default branch with no effect.
	 */
	public static final int RequestCode_to_GoodsSourceActivity = 102;

	private TopView topView;
	private LinearLayout bodyLinearLayout;
	private LinearLayout nullLinearLayout;
	private XListView listView;
	private AutoPairGoodsAdapter autoPairGoodsAdapter = null;
	private Button addButton;// 增加按钮;

	/**
	 * Rows from every page loaded so far, in server order; refreshData replaces it with a new
	 * empty array, and flushListShow appends each page's rows and then hands the array to the
	 * adapter.
	 */
	private JSONArray _data = new JSONArray();

	private boolean _deleteMode = false;// 是否处于删除模式
	/**
	 * Parallel to _data by index; initSelected rebuilds it all-false whenever delete mode is
	 * entered or left, so its length matches the rows present at that moment.
	 */
	private boolean[] _selected;// 列表中数据是否被选择删除

	/* 设置请求参数 */
	private int _page = 1;
	/**
	 * Filled from the response's "total" and compared with _page in loadMoreData and
	 * flushListShow, so it is used as the number of pages.
	 */
	private int _page_total = 0;
	private int _pageSize = 10;

	private static final int Handler_Message_getAutoTruckSourceList_ok = 201;
	private static final int Handler_Message_delAutoTruckSourceLine_ok = 202;

	/* 上一次请求code */
	public int _what = Handler_Message_getAutoTruckSourceList_ok;

	/**
	 * Built by the confirm button in delete mode from the selected rows' "id" values with the
	 * trailing comma removed, and appended directly to the delete URL in doDelete.
	 */
	private String ids;// 要删除的物流线ids，以逗号分隔

	/* http返回开始 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			// Parsing and view updates are posted to mHandler, which runs them on the thread the
			// activity created it on (the main thread), rather than doing the work inside the HTTP
			// callback.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {

			// On failure only a toast is shown and the refresh and load-more indicators are
			// stopped; the list content is left unchanged.
			CommonUtils.showToast(AutoPairGoodsActivity.this, getResources()
					.getString(R.string.connect_failed));

			// 加载失败
			onLoad();
		}

	};
	/* http返回结束 */

	/* 执行结果处理开始 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/* 获取自动配货列表返回开始 */
			case Handler_Message_getAutoTruckSourceList_ok:

				try {
					// A malformed body or a missing "status" or "data" key throws JSONException,
					// which is only printed; onLoad below still runs so the indicators stop.
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						JSONObject data = resObj.getJSONObject("data");

						/* 处理并更新页面 */
						flushListShow(data);

					} else {
						CommonUtils.showErr(AutoPairGoodsActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 加载
				onLoad();

				break;
			/* 获取自动配货列表返回结束 */
			/* 删除线路返回开始 */
			case Handler_Message_delAutoTruckSourceLine_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					// After a successful delete the list is rebuilt from page 1 so the removed
					// routes disappear.
					if (status == ConfigInfo.webStatus_ok) {

						/* 刷新列表 */
						refreshData();

					} else {
						CommonUtils.showErr(AutoPairGoodsActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 加载
				onLoad();

				break;
			/* 删除线路返回结束 */
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/* 执行结果处理结束 */

	/**
	 * 设置当前界面
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 沉浸式状态
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.auto_pair_goods);

		/* 初始化视图 */
		initView();

		/* 刷新 */
		refreshData();

	}

	/**
	 * 初始化视图
	 */
	private void initView() {

		/* 配置标题栏 */
		topView = (TopView) findViewById(R.id.auto_pair_goods_top);
		topView.setTitle(getResources().getString(R.string.auto_pair_goods));

		/* 配置主体 */
		bodyLinearLayout = (LinearLayout) findViewById(R.id.auto_pair_goods_body);
		/* 配置无记录界面 */
		nullLinearLayout = (LinearLayout) findViewById(R.id.auto_pair_goods_null);
		/* 配置增加按钮 */
		addButton = (Button) findViewById(R.id.auto_pair_goods_add);

		/* 配置线路列表 */
		listView = (XListView) findViewById(R.id.auto_pair_goods_body_list);
		// Pull-up loading stays off until flushListShow sees a full first page with more pages to
		// come.
		listView.setPullLoadEnable(false);// 初始化不开启上滑加载
		// 设置xlistview的监听器，才会回调onRefresh和onLoadMore函数
		listView.setXListViewListener(this);

		// 设置item上点击后跳转货源大厅
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// XListView puts its refresh header at position 0, so the first data row arrives
				// as position 1 and maps to index 0 of _data and _selected.
				int pos = position - 1;// 减去头部

				if (_deleteMode) {/* 删除处理 */

					// 选中变化（true 换成 false，false换成true）
					_selected[pos] = (_selected[pos] == false ? true : false);

					// 更新页面
					autoPairGoodsAdapter.setSelected(_selected);

				} else {/* 显示货源跳转 */

					try {

						JSONObject jsonObject = _data.getJSONObject(pos);

						/* 获取该线路匹配的货源个数 */
						int pickNum = jsonObject.getInt("pickNum");

						// 该条线路未找到货源，不进行跳转
						if (pickNum <= 0) {
							CommonUtils.showToast(AutoPairGoodsActivity.this,
									"该条线路未匹配到任何货源！");

						} else {

							/* 跳转到货源大厅 */
							Intent intent = new Intent(
									AutoPairGoodsActivity.this,
									GoodsSourceHallActivity.class);
							// The goods hall receives the mode "paired", the match count and the
							// whole route object serialized as a JSON string.
							intent.putExtra("opType", "paired");
							intent.putExtra("pickNum", pickNum);
							intent.putExtra("info", jsonObject.toString());
							startActivityForResult(intent,
									RequestCode_to_GoodsSourceActivity);

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});

		// The adapter starts with the initial empty _data; later pages reach it through
		// refreshData in flushListShow.
		autoPairGoodsAdapter = new AutoPairGoodsAdapter(this, _data);
		listView.setAdapter(autoPairGoodsAdapter);

		/* 设置无记录界面 */
		nullMode();

	}

	/**
	 * Sizes the selection to the current _data length, so it has to run after _data changes and
	 * before any row is toggled.
	 */
	private void initSelected() {
		/* 初始化已选择项 */
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	public void doDelete() {
		// The pending request is cancelled before _what changes, so a late list response cannot be
		// routed to the delete branch.
		HttpUtil.cancelRequests(this);

		/* 设置请求参数 */
		_what = Handler_Message_delAutoTruckSourceLine_ok;

		HttpUtil.get(ConfigInfo.method_delAutoTruckSourceLine + ids,
				asyncHttpResponseHandler);
	}

	/**
	 * 配置无记录界面
	 */
	private void nullMode() {

		// Used when there are no routes: the back button finishes with RESULT_CANCELED and the
		// right slot is cleared, so delete mode cannot be entered.
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		topView.setRightShow("");

		addButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 配置关闭删除模式
	 */
	private void closeDeleteMode() {

		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Puts the delete icon back on the right; tapping it enters delete mode, and the
		// _deleteMode guard ignores taps while already in that mode.
		topView.setRightShow(R.drawable.delete);
		topView.setRightDot(false);
		topView.setRightOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!_deleteMode) {
					toDeleteMode();
				}
			}
		});

		addButton.setVisibility(View.VISIBLE);

		/* 初始化已选择项 */
		initSelected();

		// The adapter hides its check icons and clears its own selection only if it was actually
		// in delete mode.
		autoPairGoodsAdapter.setDeleteMode(false);

		_deleteMode = false;
	}

	/**
	 * 配置删除模式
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

				try {
					/* 获取删除的id列表 */
					ids = "";
					for (int i = 0; i < _data.length(); i++) {
						if (_selected[i]) {
							String id = _data.getJSONObject(i).getString("id");
							ids += (id + ",");
						}
					}
					// An empty string means no row was selected, so a toast is shown and no dialog
					// opens.
					if ("".equals(ids)) {
						CommonUtils.showToast(AutoPairGoodsActivity.this,
								"请选择需要删除的线路！");
						return;
					}

					ids = ids.substring(0, ids.length() - 1);

					final String show = "您确定要删除选中的线路？";
					AlertDialog dialogIn = new AlertDialog.Builder(
							AutoPairGoodsActivity.this)
							.setTitle("删除提醒")
							.setMessage(show)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The request is sent with ids already built, so
											// closeDeleteMode can safely clear the selection right
											// after it.
											doDelete();
											closeDeleteMode();
											dialog.dismiss();
										}
									})
							.setNeutralButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create();
					dialogIn.show();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// The add button is hidden while choosing rows to delete, and closeDeleteMode shows it
		// again.
		addButton.setVisibility(View.GONE);

		/* 初始化已选择项 */
		initSelected();

		autoPairGoodsAdapter.setDeleteMode(true);

		_deleteMode = true;
	}

	/**
	 * 点击增加按钮
	 * 
	 * @param view
	 */
	public void add_click(View view) {

		Intent intent = new Intent(this, AddAutoPairGoodsActivity.class);
		startActivityForResult(intent,
				RequestCode_to_AddAutoPairGoodsActivity);

	}

	/**
	 * position上的数据状态发生变化
	 * 
	 * @param position
	 */
	@SuppressWarnings("static-access")
	public void stateChange(int position) {
		try {
			// Reads the "from" and "to" keys of the row at this index to build the toast text; a
			// missing key is caught and only printed.
			JSONObject jsonObject = _data.getJSONObject(position);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");

			CommonUtils.showToast(this, from + " 至 " + to + " 显示状态发生改变");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_AddAutoPairGoodsActivity:
			/* 刷新列表 */
			if (resultCode == RESULT_OK) {
				refreshData();
			}
			break;
		default:
			break;
		}

	}

	private void getAutoTruckSourceList() {
		try {
			RequestParams params = new RequestParams();

			// The user id is taken from the stored "userInfo" JSON; if that JSON or its "userId"
			// key is missing, the exception is caught and no request is sent.
			String data = InfoKeeper.getData("userInfo");
			JSONObject jsonObject = new JSONObject(data);
			String userId = jsonObject.getString("userId");

			params.put("publishUserId", userId);
			params.put("page", _page + "");

			/* 取消之前的请求 */
			HttpUtil.cancelRequests(this);

			/* 设置请求参数 */
			_what = Handler_Message_getAutoTruckSourceList_ok;

			HttpUtil.get(ConfigInfo.method_getAutoTruckSourceList,
					params, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void flushListShow(JSONObject data) {
		try {

			// The server's pageSize replaces the default 10 and is used below to decide whether
			// the first page was full.
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			if (_page_total == 0) {
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
				/* 配置无记录界面 */
				nullMode();
			} else {
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				JSONArray rows = data.getJSONArray("rows");
				int length = rows.length();

				// Example: first page, total 3, pageSize 10 and 10 rows returned enables pull-up.
				// A later page disables it once _page reaches _page_total, and any other case
				// leaves it unchanged.
				if (_page == 1 && _page_total > 1 && length == _pageSize) {
					listView.setPullLoadEnable(true);
				} else {
					if (_page >= _page_total) {
						listView.setPullLoadEnable(false);
					}
				}

				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);

					// Rows are appended, so after load-more _data holds every page in order;
					// refreshData clears it by creating a new array before page 1 is fetched.
					_data.put(jsonObject);
				}

				autoPairGoodsAdapter.refreshData(_data);

				/* 配置删除模式 */
				closeDeleteMode();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Both pull callbacks wait 200 ms on mHandler before starting the request.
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

	/**
	 * 刷新列表
	 */
	private void refreshData() {

		_page = 1;
		// A new array is created rather than clearing the old one, and the adapter keeps showing
		// the old array until flushListShow passes it the new one.
		_data = new JSONArray();

		getAutoTruckSourceList();
	}

	private void loadMoreData() {
		// When no further pages exist, only the load indicator is stopped and no request is sent.
		if (_page < _page_total) {
			_page++;
			getAutoTruckSourceList();
		} else {
			// 加载
			onLoad();
		}
	}

	private void onLoad() {
		// Both indicators are stopped, because this runs after list responses, delete responses
		// and failures alike.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}

}
