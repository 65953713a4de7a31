/*
 * Shows the signed-in user's trucks in a pull-to-refresh list, filtered by one of three
 * review-status tabs and loaded page by page from the server. Every load goes through getTrucks,
 * which sends userId, checkStatus and page. The response handler posts the body to mHandler, which
 * parses it and appends the rows through flushListShow into _data, the array MyTruckAdapter shows.
 * Tab clicks, pull-to-refresh and a RESULT_OK return from AddTruckActivity all lead to
 * refreshTrucks, which starts again at page 1. onLoad must run after each request, whether it
 * succeeds or fails, to stop the list's refresh and load-more indicators.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class MyTruckActivity extends Activity implements XListView.IXListViewListener {
	private TopView topView;
	private Button addButton;
	private LinearLayout bodyLinearLayout;
	private LinearLayout nullLinearLayout;
	
	private TextView toTextView;
	private View toView;
	private TextView okTextView;
	private View okView;
	private TextView noTextView;
	private View noView;
	
	private XListView listView;
	
	/** 当前选中的审核状态标签，作为checkStatus参数提交 */
	private int currentType = ConfigInfo.Truck_checkStatus_to;
	/**
	 * Request codes let onActivityResult tell an add screen from a detail screen; both refresh the
	 * list only on RESULT_OK.
	 */
	public static final int RequestCode_to_AddTruckActivity = 101;
	public static final int RequestCode_to_ShowTruckActivity = 102;
	
	private MyTruckAdapter myTruckAdapter = null;
	/**
	 * Holds the rows gathered across pages; refreshTrucks replaces it with a new array, so the
	 * adapter sees the new array only once flushListShow passes it through refreshData.
	 */
	private JSONArray _data = new JSONArray();
	private JSONObject userInfo;
	
	/** 当前页 */
	private int _page = 1; 
	/** 总页数 */
	private int _page_total = 0;
	/** 每页大小 */
	private int _pageSize = 10;
	
	// 请求后返回标识
    public int _what = Handler_Message_getTrucks_ok;
    // 车辆列表
    private static final int Handler_Message_getTrucks_ok = 201;
    
	/**
	 * Shared by every getTrucks call; onSuccess touches no views and only forwards the raw body to
	 * mHandler, tagged with _what, so all parsing and UI work stays in handleMessage.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
		// 发送完成消息，将内容返回主线程
    	Message message = mHandler.obtainMessage();
    	message.what = _what;
    	message.obj = content;
    	mHandler.sendMessage(message);
		}
		
		@Override
		public void onFailure(Throwable error) {
			// No message is posted on failure, so the indicators are stopped here directly, and
			// the adapter keeps the rows it already has.
			CommonUtils.showToast(MyTruckActivity.this, getResources().getString(R.string.connect_failed));
			onLoad();
		}
	};
	
	/** 通过Handler对象发送异步消息给主线程 */
    @SuppressLint("HandlerLeak") private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_getTrucks_ok:
				JSONObject resObj = null;
				try {
					resObj = new JSONObject((String)msg.obj);
					// Only status 200 counts as success; any other status hands the whole response
					// object to CommonUtils.showErr.
					if(resObj.getInt("status")==200){
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					}else{
						CommonUtils.showErr(MyTruckActivity.this, resObj);
					}
				} catch (JSONException e) {
					// A malformed body is only logged; onLoad below still runs, so the indicators
					// never stay spinning.
					e.printStackTrace();
				}
				onLoad();
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
		setContentView(R.layout.my_truck);
		initView();
		// The stored user JSON is parsed once here and read later for userId when sending a
		// request and for userType when showing results.
		String data = InfoKeeper.getData("userInfo");
        try {
			userInfo = new JSONObject(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // The first load uses the default tab, the to-review status.
        refreshTrucks();
	}
	
	private void initView() {
		topView = (TopView)findViewById(R.id.my_truck_top);
		addButton = (Button)findViewById(R.id.my_truck_add);
		
		topView.setTitle(getResources().getString(R.string.my_truck));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back button returns RESULT_CANCELED to whichever screen started this one.
				MyTruckActivity.this.setResult(RESULT_CANCELED);
				MyTruckActivity.this.finish();
			}
		});
		
		bodyLinearLayout = (LinearLayout)findViewById(R.id.my_truck_body);
		nullLinearLayout = (LinearLayout)findViewById(R.id.my_truck_null);
		
		toTextView = (TextView)findViewById(R.id.my_truck_tab_to_txt);
		okTextView = (TextView)findViewById(R.id.my_truck_tab_ok_txt);
		noTextView = (TextView)findViewById(R.id.my_truck_tab_no_txt);
		toView = (View)findViewById(R.id.my_truck_tab_to_bottom);
		okView = (View)findViewById(R.id.my_truck_tab_ok_bottom);
		noView = (View)findViewById(R.id.my_truck_tab_no_bottom);
		
		listView = (XListView)findViewById(R.id.my_truck_body_list);
		// Load-more starts disabled; flushListShow turns it on only when the first page is full
		// and more pages exist.
		listView.setPullLoadEnable(false);//上拉加载更多
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(MyTruckActivity.this,AddTruckActivity.class);
					intent.putExtra("opType", "show");
					// 列表首行为下拉刷新头
					JSONObject jsonObject = _data.getJSONObject(position-1);
					String truckId = jsonObject.getString("id");
					intent.putExtra("truckId", truckId);
					// The row's review state goes along with its id, so AddTruckActivity in show
					// mode knows the row's status.
					int state = jsonObject.getInt("checkStatus");
					intent.putExtra("state",state);
					startActivityForResult(intent, RequestCode_to_ShowTruckActivity);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// The adapter gets the current _data array; because refreshTrucks later swaps in a new
		// array, the adapter has to be re-pointed through refreshData.
		myTruckAdapter = new MyTruckAdapter(MyTruckActivity.this, _data);
		listView.setAdapter(myTruckAdapter);
	}
	
	public void add_click(View view){
		Intent intent = new Intent(this,AddTruckActivity.class);
		startActivityForResult(intent, RequestCode_to_AddTruckActivity);
	}
	
	public void no_click(View view){
		// Clicking the tab that is already selected does nothing; otherwise the status changes and
		// flushTop reloads from page 1.
		if(currentType!=ConfigInfo.Truck_checkStatus_no){
			currentType = ConfigInfo.Truck_checkStatus_no;
			flushTop();
		}
	}
	
	public void to_click(View view){
		if(currentType!=ConfigInfo.Truck_checkStatus_to){
			currentType = ConfigInfo.Truck_checkStatus_to;
			flushTop();
		}
	}
	
	public void ok_click(View view){
		if(currentType!=ConfigInfo.Truck_checkStatus_yes){
			currentType = ConfigInfo.Truck_checkStatus_yes;
			flushTop();
		}
	}
	
	/**
	 * Colors the selected tab orange and shows its underline, sets the other two tabs to the
	 * normal color and hides their underlines, then reloads for the new status. If currentType
	 * matches none of the three constants, the tab views stay as they are, but the reload still
	 * happens.
	 */
	private void flushTop(){
		Resources resources = getResources();
		int color_normal = resources.getColor(R.color.txtcolor_normal);
		int color_orange = resources.getColor(R.color.orange_yhg);
		if(currentType==ConfigInfo.Truck_checkStatus_yes){
			toTextView.setTextColor(color_normal);
			noTextView.setTextColor(color_normal);
			okTextView.setTextColor(color_orange);
			
			toView.setVisibility(View.GONE);
			noView.setVisibility(View.GONE);
			okView.setVisibility(View.VISIBLE);
		}else if(currentType==ConfigInfo.Truck_checkStatus_no){
			toTextView.setTextColor(color_normal);
			okTextView.setTextColor(color_normal);
			noTextView.setTextColor(color_orange);
			
			toView.setVisibility(View.GONE);
			okView.setVisibility(View.GONE);
			noView.setVisibility(View.VISIBLE);
		}else if(currentType==ConfigInfo.Truck_checkStatus_to){
			noTextView.setTextColor(color_normal);
			okTextView.setTextColor(color_normal);
			toTextView.setTextColor(color_orange);
			
			noView.setVisibility(View.GONE);
			okView.setVisibility(View.GONE);
			toView.setVisibility(View.VISIBLE);
		}
		refreshTrucks();
	}

	@Override
	public void onRefresh() {
		// Runs the reload after a 200 ms delay, posted through mHandler so it runs on the thread
		// that owns the list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshTrucks();
			}
		}, 200);
	}
	
	

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreTrucks();
			}
		}, 200);
	}
	
	/**
	 * Resets the page and the row array before the request, so the response's rows become the
	 * whole list instead of being added to the end.
	 */
	private void refreshTrucks() {
		_page = 1;
		_data = new JSONArray();
		getTrucks();
	} 
	
	private void loadMoreTrucks() {
		// Moves forward only while pages remain: with _page 2 and _page_total 3 it requests page
		// 3, and at 3 of 3 it only stops the footer indicator.
		if(_page<_page_total){
			_page++;
			getTrucks();
		}else{
			onLoad();
		}
	}
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The list header shows the time of the last finished load, formatted for the default
		// locale.
		listView.setRefreshTime(new Date().toLocaleString());
	}
	
	private void getTrucks() {
		try {
			RequestParams params = new RequestParams();
			String userId = userInfo.getString("userId");
			params.put("userId", userId);
			params.put("checkStatus", currentType+"");//车辆审核状态
			params.put("page", _page+"");
			HttpUtil.cancelRequests(getBaseContext());
			// _what has to be set before sending, because onSuccess tags its message with whatever
			// _what holds when the response arrives.
			_what = Handler_Message_getTrucks_ok;
			HttpUtil.get(ConfigInfo.method_getTrucks, params, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void flushListShow(JSONObject data){
		try {
			// The server's total field is stored as the page count and compared against _page
			// below; pageSize from the server replaces the local default of 10.
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			// A total of zero hides the list body and shows the empty-result layout in its place.
			if(_page_total!=0){
				nullLinearLayout.setVisibility(View.GONE);
				bodyLinearLayout.setVisibility(View.VISIBLE);
				JSONArray rows = data.getJSONArray("rows");
				int length = rows.length();
				// Example: page 1 of 3 holding 10 rows with pageSize 10 turns load-more on; a
				// first page with fewer rows leaves the setting unchanged.
				if(_page==1&&_page_total>1&&length==_pageSize){//第一页且有多页时开启上拉加载
					listView.setPullLoadEnable(true);
				}else if(_page>=_page_total){
					listView.setPullLoadEnable(false);
				}
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					_data.put(jsonObject);
				}
				// Rows are added to _data first and then the adapter is pointed at that array;
				// after a refresh, this call replaces the adapter's old array.
				myTruckAdapter.refreshData(_data);
			}else{
				bodyLinearLayout.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
			}
			// The add button's visibility is checked again after every successful response,
			// including one with no trucks.
			int userType = userInfo.getInt("userType");
			// 用户类型6、7不显示添加按钮
			if(userType==ConfigInfo.UserType_company_admin||userType==ConfigInfo.UserType_team_admin){
				addButton.setVisibility(View.GONE);
			}else{
				addButton.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled return from either screen keeps the current list and page untouched.
		switch (requestCode) {
		case RequestCode_to_AddTruckActivity:
			if(resultCode==RESULT_OK){
				refreshTrucks();
			}
			break;
		case RequestCode_to_ShowTruckActivity:
			if(resultCode==RESULT_OK){
				refreshTrucks();
			}
			break;
		}
	}
}
