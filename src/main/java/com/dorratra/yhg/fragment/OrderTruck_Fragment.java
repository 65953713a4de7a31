/*
 * Shows a paged list of truck orders filtered by one of five status tabs, loaded from the server.
 * onCreateView wires the tabs and the XListView, shows the empty layout and calls
 * getTruckOrderList. The HTTP callback passes the raw response body through mHandler, which parses
 * it, calls flushListShow to fill truckOrders and the adapter, and then calls onLoad to stop the
 * list's indicators. Tab clicks, pull-to-refresh and load-more all change the shared _status or
 * _page and then call getTruckOrderList again. _canOp gates all tab clicks.
 */
package com.dorratra.yhg.fragment;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorratra.yhg.MainActivity;
import com.dorratra.yhg.OrderShowActivity;
import com.dorratra.yhg.OrderStatusEnum;
import com.dorratra.yhg.R;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机订单
 * 
 */
public class OrderTruck_Fragment extends Fragment implements XListView.IXListViewListener {
	/**
	 * The msg.what code for list responses; getTruckOrderList sets _what to it before each
	 * request, and mHandler handles only this code.
	 */
	private final static int Handler_Message_getTruckOrderList_ok = 201;
	MainActivity activity;

	/**
	 * While false, myOnClickListener ignores every tab tap, so the status filter cannot change.
	 */
	private boolean _canOp = true;

	// 需要判断权限的代码----开始----
	public void setCanOp(boolean canOp){
		this._canOp = canOp;
	}
	// 需要判断权限的代码----结束----

	// 订单列表显示相关的开始
	private LinearLayout nullLinearLayout;// 空内容时的显示
	private XListView listView;// 列表
	/**
	 * Rows gathered across the pages loaded so far. Page 1 replaces the array and later pages
	 * append to it, so the adapter is handed the current reference on each refresh.
	 */
	private JSONArray truckOrders = new JSONArray();
	private OrderTruckFragmentAdapter orderTruckFragmentAdapter;
	/**
	 * Page numbers start at 1; this value is sent as the "page" parameter.
	 */
	private int _page = 1;
	/**
	 * Read from the response's "total". loadMoreData compares the page number against it, so with
	 * total 3 no request goes out past page 3.
	 */
	private int _page_total = 0;// total
	private int _pageSize = 10;// pageSize
	/**
	 * While true, each handled list response also calls activity.refreshOrderNum() to update the
	 * tab counts.
	 */
	private boolean _first = true;
	// 订单列表显示相关的结束

	// 交易状态选择的开始
	private RelativeLayout xiadanRelativeLayout;
	private RelativeLayout querenRelativeLayout;
	private RelativeLayout qianshouRelativeLayout;
	private RelativeLayout wanchengRelativeLayout;
	private RelativeLayout qitaRelativeLayout;
	
	private TextView xiadanTextView;
	private TextView xiadan_num_TextView;
	private View xiadanView;
	private TextView querenTextView;
	private TextView queren_num_TextView;
	private View querenView;
	private TextView qianshouTextView;
	private TextView qianshou_num_TextView;
	private View qianshouView;
	private TextView wanchengTextView;
	private TextView wancheng_num_TextView;
	private View wanchengView;
	private TextView qitaTextView;
	private View qitaView;
	/**
	 * Sent as the "status" parameter. Each tab click compares against it, so it must match the tab
	 * highlighted in the layout at start.
	 */
	private int _status = OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey();
	// 交易状态选择的结束
	
	public int _what = Handler_Message_getTruckOrderList_ok;

	/**
	 * onSuccess passes the raw body to mHandler with the current _what. onFailure shows a toast
	 * and calls onLoad directly, so the spinners stop even though no message is sent.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess----"
					+ "->" + content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure----"
					+ "->" + error.getMessage());
			CommonUtils.showToast(activity, getResources().getString(R.string.connect_failed));
			// Without this the pull-to-refresh or load-more indicator would keep spinning after a
			// failed request.
			onLoad();
		}
	};
	
	/**
	 * Created on the fragment's thread, so JSON parsing and view updates in handleMessage run on
	 * that thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject response;
			switch (msg.what) {
			case Handler_Message_getTruckOrderList_ok:// 获取货单列表成功
				try {
					response = new JSONObject((String) msg.obj);
					// Only status 200 updates the list; any other status is handed whole to
					// CommonUtils.showErr.
					if(response.getInt("status")==200){
						JSONObject data;
						// 没有数据的时候不会返回data，这里做个判断
						if(response.isNull("data")){
							// Builds an empty page (total 0, no rows, pageSize 10) so that
							// flushListShow takes its empty-list branch.
							data = new JSONObject();
							data.put("total", 0);
							data.put("rows", new JSONArray());
							data.put("pageSize",10);
						}else{
							data = response.getJSONObject("data");
						}
						flushListShow(data);
					}else{
						CommonUtils.showErr(activity, response);
					}
				} catch (JSONException e) {
					// On a parse error the list is left unchanged, but onLoad below still runs.
					e.printStackTrace();
				}
				// Runs after success, server error and parse error alike, so the list's indicators
				// always stop.
				onLoad();	
				if (_first) {
					activity.refreshOrderNum();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(_canOp){
				switch (v.getId()) {
				case R.id.order_truck_fragment_tab_xiadan:
					xiadan_click();
					break;
				case R.id.order_truck_fragment_tab_queren:
					queren_click();
					break;
				case R.id.order_truck_fragment_tab_qianshou:
					qianshou_click();
					break;
				case R.id.order_truck_fragment_tab_wancheng:
					wancheng_click();
					break;
				case R.id.order_truck_fragment_tab_qita:
					qita_click();
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host to be MainActivity, whose userInfo, userType and order
		// counters this class reads.
		activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.order_truck_fragment, container,
				false);
		nullLinearLayout = (LinearLayout) view.findViewById(R.id.order_truck_fragment_null);
		
		xiadanTextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_xiadan_txt);
		xiadan_num_TextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_xiadan_dot);
		xiadanView = view.findViewById(R.id.order_truck_fragment_tab_xiadan_bottom);
		
		querenTextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_queren_txt);
		queren_num_TextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_queren_dot);
		querenView = view.findViewById(R.id.order_truck_fragment_tab_queren_bottom);
		
		qianshouTextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_qianshou_txt);
		qianshou_num_TextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_qianshou_dot);
		qianshouView = view.findViewById(R.id.order_truck_fragment_tab_qianshou_bottom);
		
		wanchengTextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_wancheng_txt);
		wancheng_num_TextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_wancheng_dot);
		wanchengView = view.findViewById(R.id.order_truck_fragment_tab_wancheng_bottom);
		
		qitaTextView = (TextView) view.findViewById(R.id.order_truck_fragment_tab_qita_txt);
		qitaView = view.findViewById(R.id.order_truck_fragment_tab_qita_bottom);
		
		xiadanRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_truck_fragment_tab_xiadan);
		xiadanRelativeLayout.setOnClickListener(myOnClickListener);

		querenRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_truck_fragment_tab_queren);
		querenRelativeLayout.setOnClickListener(myOnClickListener);

		qianshouRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_truck_fragment_tab_qianshou);
		qianshouRelativeLayout.setOnClickListener(myOnClickListener);

		wanchengRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_truck_fragment_tab_wancheng);
		wanchengRelativeLayout.setOnClickListener(myOnClickListener);

		qitaRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_truck_fragment_tab_qita);
		qitaRelativeLayout.setOnClickListener(myOnClickListener);

		listView = (XListView) view.findViewById(R.id.order_truck_fragment_list);
		// Load-more stays off until flushListShow sees a full first page.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// One is subtracted from the adapter position to index truckOrders, so position 1
				// opens row 0.
				int pos = position - 1;
				try {
					Intent intent = new Intent(activity,
							OrderShowActivity.class);
					intent.putExtra("info", truckOrders.getJSONObject(pos)
							.toString());
					intent.putExtra("myType", "truck");
					// Started on the activity, so the result with request code 124 goes to
					// MainActivity rather than to this fragment.
					OrderTruck_Fragment.this.activity.startActivityForResult(
							intent, 124);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		
		orderTruckFragmentAdapter = new OrderTruckFragmentAdapter(
				this, truckOrders);
		// For the two admin user types the adapter is put in show-only mode.
		if (activity.userType == ConfigInfo.UserType_company_admin || activity.userType == ConfigInfo.UserType_team_admin) {
			orderTruckFragmentAdapter.setOnlyShowMode(true);
		}
		listView.setAdapter(orderTruckFragmentAdapter);
		
		
		// The empty layout shows until the first response arrives and flushListShow decides what
		// is visible.
		activity.nullMode();
		listView.setVisibility(View.GONE);
		nullLinearLayout.setVisibility(View.VISIBLE);
		
		getTruckOrderList();
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * 获取订单列表
	 */
	private void getTruckOrderList() {
		try {
			RequestParams params = new RequestParams();
			// A missing "userId" throws JSONException, which is caught below, so no request is
			// sent.
			String userId = activity.userInfo.getString("userId");
			params.put("page", "" + _page);
			params.put("status", ""+_status);
			HttpUtil.cancelRequests(activity);
			System.out.println("getTruckOrderList---->"
					+ ConfigInfo.method_getTruckOrderList
					+ userId);
			System.out.println("getTruckOrderList---->" + params.toString());
			// Set on every call because onSuccess reads _what when the response arrives.
			_what = Handler_Message_getTruckOrderList_ok;
			HttpUtil.get(
					ConfigInfo.method_getTruckOrderList
							+ userId, params,
					asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param data
	 * 		可能不包含总列表
	 */
	private void flushListShow(JSONObject data) {
		try {
			// If either key is missing, the JSONException skips everything after it, though
			// _page_total may already have been updated.
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			// A refresh or tab switch sets _page to 1, so the old rows are dropped only once the
			// new first page is in hand.
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				truckOrders = new JSONArray();
			}
			// 有数据的时候进入
			if (_page_total != 0) {
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				JSONArray rows = data.getJSONArray("rows");
				int length = rows.length();
				// Example: on page 1 with total 5, ten rows and pageSize 10, load-more is turned
				// on; later, with _page 5 and total 5, it is turned off.
				if (_page == 1 && _page_total > 1 && length == _pageSize) {
					listView.setPullLoadEnable(true);
				} else if (_page >= _page_total) {
					listView.setPullLoadEnable(false);
				}
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					// Each page is appended to the end. Only page 1 starts a fresh list.
					truckOrders.put(jsonObject);
				}
				orderTruckFragmentAdapter.refreshData(truckOrders);
			} else {// 没有数据的时候进入
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both pull callbacks wait 200 ms through mHandler, so the data work runs on the handler's
	 * thread.
	 */
	@Override
	public void onRefresh() {
		// Do work to refresh the list here.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("onRefresh---->");
				refreshData();
			}
		}, 200);
	}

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
	 * Public so callers outside this class can reload; the tab clicks use it after changing
	 * _status.
	 */
	public void refreshData() {
		_page = 1;
		// The list and item clicks keep the old rows until page 1 arrives; flushListShow then
		// starts a fresh array, so the rows it appends never repeat old ones.
		getTruckOrderList();
	}

	private void loadMoreData() {
		// Example: with _page 2 and _page_total 3, page 3 is requested; at page 3 only the
		// indicators are stopped.
		if (_page < _page_total) {
			_page++;
			getTruckOrderList();
		} else {
			onLoad();
		}
	}

	/**
	 * Every response path ends here: it stops both list indicators and stamps the header with the
	 * current local time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}
	
	/**
	 * 下单
	 */
	private void xiadan_click() {
		// Tapping the tab that is already active does nothing. Switching tabs resets to page 1
		// and fetches the list again.
		if (_status != OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey()) {
			_status = OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey();
			resetTab(xiadanTextView, xiadanView);
			refreshData();
		}
	}

	
	/**
	 * 确认
	 */
	private void queren_click() {
		if (_status != OrderStatusEnum.CONFIRMED_WAIT_SIGN.getKey()) {
			_status = OrderStatusEnum.CONFIRMED_WAIT_SIGN.getKey();
			resetTab(querenTextView, querenView);
			refreshData();
		}
	}

	
	/**
	 * 签收
	 */
	private void qianshou_click() {
		if (_status != OrderStatusEnum.SIGNED_WAIT_PAY.getKey()) {
			_status = OrderStatusEnum.SIGNED_WAIT_PAY.getKey();
			resetTab(qianshouTextView, qianshouView);
			refreshData();
		}
	}

	
	/**
	 * 完成
	 */
	private void wancheng_click() {
		if (_status != OrderStatusEnum.TRADE_SUCCESS.getKey()) {
			_status = OrderStatusEnum.TRADE_SUCCESS.getKey();
			resetTab(wanchengTextView, wanchengView);
			refreshData();
		}
	}

	
	/**
	 * 其他
	 */
	private void qita_click() {
		// The OTHER tab has no count badge, so setOrderNums updates only the other four tabs.
		if (_status != OrderStatusEnum.OTHER.getKey()) {
			_status = OrderStatusEnum.OTHER.getKey();
			resetTab(qitaTextView, qitaView);
			refreshData();
		}
	}

	
	/**
	 * 显示状态提示
	 */
	public void setOrderNums() {
		
		// Each badge is hidden when its MainActivity counter is zero or negative; a count of 3
		// shows "3".
		if (activity.t_orderedWaitConfirm <= 0) {
			xiadan_num_TextView.setVisibility(View.INVISIBLE);
		} else {
			xiadan_num_TextView.setVisibility(View.VISIBLE);
			xiadan_num_TextView.setText(Integer
					.toString(activity.t_orderedWaitConfirm));
		}
		if (activity.t_confirmedWaitSign <= 0) {
			queren_num_TextView.setVisibility(View.INVISIBLE);
		} else {
			queren_num_TextView.setVisibility(View.VISIBLE);
			queren_num_TextView.setText(Integer
					.toString(activity.t_confirmedWaitSign));
		}
		if (activity.t_signedWaitPay <= 0) {
			qianshou_num_TextView.setVisibility(View.INVISIBLE);
		} else {
			qianshou_num_TextView.setVisibility(View.VISIBLE);
			qianshou_num_TextView
					.setText(Integer.toString(activity.t_signedWaitPay));
		}
		if (activity.t_tradeSuccess <= 0) {
			wancheng_num_TextView.setVisibility(View.INVISIBLE);
		} else {
			wancheng_num_TextView.setVisibility(View.VISIBLE);
			wancheng_num_TextView.setText(Integer
					.toString(activity.t_tradeSuccess));
		}
	}

	/**
	 * 选项卡切换的时候重置
	 * 
	 * @param acTextView
	 * @param acView
	 */
	private void resetTab(TextView acTextView, View acView) {
		// All five tabs are set to the normal colour with their underlines hidden first, because
		// the active tab is one of them; then only acTextView turns orange and acView shows.
		Resources resources = getResources();
		int txtcolor_normal = resources.getColor(R.color.txtcolor_normal);
		xiadanTextView.setTextColor(txtcolor_normal);
		xiadanView.setVisibility(View.INVISIBLE);
		querenTextView.setTextColor(txtcolor_normal);
		querenView.setVisibility(View.INVISIBLE);
		qianshouTextView.setTextColor(txtcolor_normal);
		qianshouView.setVisibility(View.INVISIBLE);
		wanchengTextView.setTextColor(txtcolor_normal);
		wanchengView.setVisibility(View.INVISIBLE);
		qitaTextView.setTextColor(txtcolor_normal);
		qitaView.setVisibility(View.INVISIBLE);

		int orange_yhg = resources.getColor(R.color.orange_yhg);
		acTextView.setTextColor(orange_yhg);
		acView.setVisibility(View.VISIBLE);
	}
	
}
