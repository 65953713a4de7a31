/*
 * Shows a paged list of goods orders for one status at a time, chosen by five tabs, and opens an
 * order's detail screen when a row is tapped. getGoodsOrderList sends the current page and status
 * to the server. The response handler hands the body to mHandler, which parses it on the main
 * thread and passes the data object to flushListShow. flushListShow appends the rows to
 * goodsOrders and pushes them to the adapter. Switching tabs, pull-to-refresh and load-more all
 * change the shared _page, _status and goodsOrders fields before a new request is sent.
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

public class OrderGoods_Fragment extends Fragment implements XListView.IXListViewListener{
	/**
	 * When false, myOnClickListener ignores every tab tap, so the current status filter cannot
	 * change.
	 */
	private boolean _canOp = true;
	public void setCanOp(boolean canOp){
		_canOp = canOp;
	}
	
	/**
	 * Tags the list response on its way from the HTTP callback to mHandler; _what is set to it
	 * before each request.
	 */
	private static final int Handler_Message_getGoodsOrderList_ok = 201;

	private LinearLayout nullLinearLayout;
	
	private TextView xiadanTextView;
	private TextView querenTextView;
	private TextView qianshouTextView;
	private TextView wanchengTextView;
	private TextView qitaTextView;

	private TextView xiadan_num_TextView;
	private TextView queren_num_TextView;
	private TextView qianshou_num_TextView;
	private TextView wancheng_num_TextView;

	private RelativeLayout xiadanRelativeLayout;
	private RelativeLayout querenRelativeLayout;
	private RelativeLayout qianshouRelativeLayout;
	private RelativeLayout wanchengRelativeLayout;
	private RelativeLayout qitaRelativeLayout;
	
	private View xiadanView;
	private View querenView;
	private View qianshouView;
	private View wanchengView;
	private View qitaView;
	
	private XListView listView;
	private OrderGoodsFragmentAdapter orderGoodsFragmentAdapter;
	/**
	 * Holds every row fetched so far for the current status. refreshData swaps in a fresh array,
	 * and the adapter only sees that new array when flushListShow calls refreshData on it.
	 */
	private JSONArray goodsOrders = new JSONArray();
	
	/**
	 * _page is the page last requested, starting at 1. _page_total is taken from the response's
	 * "total" and compared with _page to decide whether more pages exist.
	 */
	private int _page = 1;
	private int _page_total = 0;
	private int _pageSize = 10;
	/**
	 * Nothing in this class sets it to false, so each successful list response also asks the
	 * activity to refresh its order counts.
	 */
	private boolean _first = true;
	
	/**
	 * The status filter sent with each request; it starts on the waiting-for-confirmation tab.
	 */
	private int _status = OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey();
	
	MainActivity activity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity=(MainActivity) getActivity();

		View view = inflater.inflate(R.layout.order_goods_fragment, container, false);
		
		nullLinearLayout = ((LinearLayout) view.findViewById(R.id.order_goods_fragment_null));
		
		xiadanTextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_xiadan_txt);
		xiadan_num_TextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_xiadan_dot);
		querenTextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_queren_txt);
		queren_num_TextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_queren_dot);
		qianshouTextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_qianshou_txt);
		qianshou_num_TextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_qianshou_dot);
		wanchengTextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_wancheng_txt);
		wancheng_num_TextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_wancheng_dot);
		qitaTextView = (TextView) view.findViewById(R.id.order_goods_fragment_tab_qita_txt);

		xiadanRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_goods_fragment_tab_xiadan);
		xiadanView = (View) view.findViewById(R.id.order_goods_fragment_tab_xiadan_bottom);
		xiadanRelativeLayout.setOnClickListener(myOnClickListener);
		querenRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_goods_fragment_tab_queren);
		querenView = (View) view.findViewById(R.id.order_goods_fragment_tab_queren_bottom);
		querenRelativeLayout.setOnClickListener(myOnClickListener);
		qianshouRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_goods_fragment_tab_qianshou);
		qianshouView = (View) view.findViewById(R.id.order_goods_fragment_tab_qianshou_bottom);
		qianshouRelativeLayout.setOnClickListener(myOnClickListener);
		wanchengRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_goods_fragment_tab_wancheng);
		wanchengView = (View) view.findViewById(R.id.order_goods_fragment_tab_wancheng_bottom);
		wanchengRelativeLayout.setOnClickListener(myOnClickListener);
		qitaRelativeLayout = (RelativeLayout) view.findViewById(R.id.order_goods_fragment_tab_qita);
		qitaView = (View) view.findViewById(R.id.order_goods_fragment_tab_qita_bottom);
		qitaRelativeLayout.setOnClickListener(myOnClickListener);
		
		listView = (XListView) view.findViewById(R.id.order_goods_fragment_list);
        // Load-more stays off until flushListShow sees a full first page with more to come.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				System.out.println("goodsOrders---->setOnItemClickListener");
				// the list has a header row, so positions are shifted by one
				int pos = position-1;
				try {
					Intent intent= new Intent(activity, OrderShowActivity.class);
					// Passes the tapped row as a JSON string together with a type marker. The
					// detail screen reports back to the activity under request code 123.
					intent.putExtra("info", goodsOrders.getJSONObject(pos).toString());
					intent.putExtra("myType", "goods");
					activity.startActivityForResult(intent, 123);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        });
        orderGoodsFragmentAdapter = new OrderGoodsFragmentAdapter(this, goodsOrders);
        // Company and team admins get a read-only list, so the adapter hides its action controls
        // for them.
        if(activity.userType==ConfigInfo.UserType_company_admin||activity.userType==ConfigInfo.UserType_team_admin){
        	orderGoodsFragmentAdapter.setOnlyShowMode(true);
        }
        listView.setAdapter(orderGoodsFragmentAdapter);
		activity.nullMode();
        // Starts with the empty-state layout showing; flushListShow swaps it for the list once a
        // non-zero total arrives.
        listView.setVisibility(View.GONE);
        nullLinearLayout.setVisibility(View.VISIBLE);
        
        getGoodsOrderList();
        
		return view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads the four status counters kept on the activity and shows each as a badge on its tab. A
	 * count of zero or less hides the badge with INVISIBLE rather than GONE, so the tab layout
	 * keeps its size. The "other" tab has no badge.
	 */
	public void setOrderNums(){
		//货物订单：货物跟单
		//待确认
        if(activity.g_orderedWaitConfirm<=0){
    		xiadan_num_TextView.setVisibility(View.INVISIBLE);
        }else{
        	xiadan_num_TextView.setVisibility(View.VISIBLE);
        	xiadan_num_TextView.setText(Integer.toString(activity.g_orderedWaitConfirm));
        }
		
        if(activity.g_confirmedWaitSign<=0){
        	queren_num_TextView.setVisibility(View.INVISIBLE);
        }else{
        	queren_num_TextView.setVisibility(View.VISIBLE);
        	queren_num_TextView.setText(Integer.toString(activity.g_confirmedWaitSign));
        }
		
        if(activity.g_signedWaitPay<=0){
        	qianshou_num_TextView.setVisibility(View.INVISIBLE);
        }else{
        	qianshou_num_TextView.setVisibility(View.VISIBLE);
        	qianshou_num_TextView.setText(Integer.toString(activity.g_signedWaitPay));
        }
		
        if(activity.g_tradeSuccess<=0){
        	wancheng_num_TextView.setVisibility(View.INVISIBLE);
        }else{
        	wancheng_num_TextView.setVisibility(View.VISIBLE);
        	wancheng_num_TextView.setText(Integer.toString(activity.g_tradeSuccess));
        }
	}
	
	
	private void getGoodsOrderList() {
		try {
			RequestParams params = new RequestParams();
			// If userInfo has no "userId", the JSONException is caught and no request is sent.
			String userId = activity.userInfo.getString("userId");
			
			params.put("page", _page+"");
			params.put("status", _status+"");
			
			HttpUtil.cancelRequests(activity);
			System.out.println("getGoodsOrderList---->" + ConfigInfo.method_getGoodsOrderList + userId);
			System.out.println("getGoodsOrderList---->"+params.toString());
			
			_what = Handler_Message_getGoodsOrderList_ok;
			// The user id is appended to the endpoint path, while page and status go as query
			// parameters, both turned into strings.
			HttpUtil.get(ConfigInfo.method_getGoodsOrderList + userId, params, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*   获取后台数据   */
	public int _what = Handler_Message_getGoodsOrderList_ok;
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->"+content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->"+error.getMessage());
			CommonUtils.showToast(activity, getResources().getString(R.string.connect_failed));
			// Stops the refresh and load-more indicators so the list does not stay stuck in its
			// loading state after a network error.
			onLoad();
		}
	};
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_getGoodsOrderList_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					// Only a body status of 200 is parsed as list data; any other status goes to
					// CommonUtils.showErr.
					if (resObj.getInt("status") == 200) {
						JSONObject data = null;
						// A null "data" is replaced by an empty page with total 0, so
						// flushListShow shows the empty-state layout instead of throwing.
						if(resObj.isNull("data")){
							data = new JSONObject();
							data.put("total", 0);
							data.put("rows", new JSONArray());
							data.put("pageSize", 10);
						}else{
							data = resObj.getJSONObject("data");
						}
						flushListShow(data);
					} else {
						CommonUtils.showErr(activity, resObj);
					}


				} catch (JSONException e) {
					e.printStackTrace();
				}
		        // Runs whether or not parsing succeeded, so the pull indicators are always reset
		        // after a response.
		        onLoad();
				
				if(_first){
					activity.refreshOrderNum();
				}
				
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void flushListShow(JSONObject data) {
		try {
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			// A total of 0 hides the list and shows the empty layout without touching goodsOrders
			// or the adapter.
			if(_page_total!=0){
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				JSONArray rows = data.getJSONArray("rows");
				
				int length = rows.length();
				// Load-more is enabled only after a full first page when total exceeds 1. For
				// example, _page 1, total 5, 10 rows and pageSize 10 turns it on. Once _page
				// reaches total, for example _page 2 with total 2, it is turned off; any other
				// case leaves it as it was.
				if(_page==1&&_page_total>1&&length==_pageSize){
					listView.setPullLoadEnable(true);
				}else if(_page>=_page_total){
					listView.setPullLoadEnable(false);
				}
				
				for(int i=0;i<length;i++){
					JSONObject jsonObject = rows.getJSONObject(i);
					// Rows are appended, not replaced, so each later page adds to the earlier ones
					// until refreshData starts a new array.
					goodsOrders.put(jsonObject);
				}
				
				orderGoodsFragmentAdapter.refreshData(goodsOrders);
			}else{
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 上拉 下拉 的时候刷新列表
	 */
	@Override
	public void onRefresh() {
        // Both pull gestures post their work on mHandler with a 200 ms delay, so the fetch starts
        // on the main thread after the gesture's callback has returned.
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
	 * Goes back to page 1 and drops the old rows, so the next response fills an empty list. The
	 * tab handlers call this after changing _status.
	 */
	public void refreshData(){
		_page = 1;
		goodsOrders = new JSONArray();
		getGoodsOrderList();
	}
	
	private void loadMoreData() {
		// With _page 1 and _page_total 3, this requests page 2. Once _page reaches the total, no
		// request is sent and only the indicators are stopped.
		if(_page<_page_total){
			++_page;
			getGoodsOrderList();
		}else{
	        onLoad();
		}
	}
	
	private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // Marks the list with the current local time as its last refresh time.
        listView.setRefreshTime(new Date().toLocaleString());
    }
	
	
	/**
	 * 单击监听
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(_canOp){
				switch (v.getId()) {
				case R.id.order_goods_fragment_tab_xiadan:
					xiadan_click();
					break;
				case R.id.order_goods_fragment_tab_queren:
					queren_click();
					break;
				case R.id.order_goods_fragment_tab_qianshou:
					qianshou_click();
					break;
				case R.id.order_goods_fragment_tab_wancheng:
					wancheng_click();
					break;
				case R.id.order_goods_fragment_tab_qita:
					qita_click();
					break;

				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Each tab handler acts only when its status differs from _status, so tapping the tab that is
	 * already active sends no request. On a change it highlights the tab and reloads from page 1.
	 */
	private void xiadan_click() {
		if(_status!=OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey()){
			_status = OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey();
			resetTab(xiadanTextView, xiadanView);
			refreshData();
		}
	}
	
	private void queren_click() {
		if(_status!=OrderStatusEnum.CONFIRMED_WAIT_SIGN.getKey()){
			_status = OrderStatusEnum.CONFIRMED_WAIT_SIGN.getKey();
			resetTab(querenTextView, querenView);
			refreshData();
		}
	}
	
	private void qianshou_click() {
		if(_status!=OrderStatusEnum.SIGNED_WAIT_PAY.getKey()){
			_status = OrderStatusEnum.SIGNED_WAIT_PAY.getKey();
			resetTab(qianshouTextView, qianshouView);
			refreshData();
		}
	}
	
	private void wancheng_click() {
		if(_status!=OrderStatusEnum.TRADE_SUCCESS.getKey()){
			_status = OrderStatusEnum.TRADE_SUCCESS.getKey();
			resetTab(wanchengTextView, wanchengView);
			refreshData();
		}
	}
	
	private void qita_click() {
		if(_status!=OrderStatusEnum.OTHER.getKey()){
			_status = OrderStatusEnum.OTHER.getKey();
			resetTab(qitaTextView, qitaView);
			refreshData();
		}
	}

	
	/**
	 * Paints every tab in the normal colour and hides all five underlines, then highlights only
	 * the given tab and shows its underline. The order matters, because the selected pair must be
	 * restyled after the reset.
	 */
	private void resetTab(TextView textView, View view){
		Resources res = getResources();
		
		int txtcolor_normal = res.getColor(R.color.txtcolor_normal);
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
		
		int orange_yhg = res.getColor(R.color.orange_yhg);
		textView.setTextColor(orange_yhg);
		view.setVisibility(View.VISIBLE);
	}

}
