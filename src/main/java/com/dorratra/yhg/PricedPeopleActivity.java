/*
 * Lists the users who quoted a price on one goods item, loaded page by page from the server into a
 * pull-to-refresh list. onCreate parses the "goodsInfo" extra and works out whether ordering is
 * allowed. It then starts the first page request and calls initView to create the list and
 * PricedPeopleAdapter. A successful response goes from asyncHttpResponseHandler through mHandler
 * to flushListShow, which appends rows to _data and refreshes the adapter. Pull-to-refresh
 * restarts at page 1, and load-more advances while pages remain. When an OrderingActivity started
 * from the adapter returns RESULT_OK, this screen finishes with "toOrder" set to true.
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

public class PricedPeopleActivity extends Activity implements XListView.IXListViewListener {
	
	private TopView topView;
	private LinearLayout nullLinearLayout;
	private XListView listView;
	private PricedPeopleAdapter pricedPeopleAdapter = null;
	/**
	 * Holds every row loaded so far. The adapter shares this array, and refreshData swaps in a new
	 * empty one.
	 */
	private JSONArray _data = new JSONArray();
	/**
	 * Public because PricedPeopleAdapter reads it when starting OrderingActivity.
	 */
	public JSONObject goodsInfo;
	private String id;
	/**
	 * Fixed in onCreate before the adapter is built, which receives this value once.
	 */
	private boolean canOrder = true;
	private int _page = 1;
	/**
	 * Set from the response's "total" and compared against _page, so it is treated as a page
	 * count.
	 */
	private int _page_total = 0;
	private int _pageSize = 10;
	
	/**
	 * Set before each request so the response handler tags its message with the matching case.
	 */
	public int _what = Handler_Message_getPricedPeople_ok;
	private static final int Handler_Message_getPricedPeople_ok = 201;
	
	public static final int RequestCode_to_OrderingActivity = 101;
	public static final int RequestCode_to_IdentityShowActivity = 102;
	public static final int RequestCode_to_PricedPeopleShowActivity = 105;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.priced_people);

		String goodsInfoStr = getIntent().getExtras().getString("goodsInfo");
		try {
			goodsInfo = new JSONObject(goodsInfoStr);
			
			id = goodsInfo.getString("id");
			int isOrdered = goodsInfo.getInt("isOrdered");
			// Any non-zero isOrdered disables ordering, and so does a company-admin or team-admin
			// user read from InfoKeeper's "userInfo".
			if(isOrdered != 0) {
				canOrder = false;
			}
			
			String data = InfoKeeper.getData("userInfo");
			JSONObject jsonObject = new JSONObject(data);
			int userType = jsonObject.getInt("userType");
			if(userType == ConfigInfo.UserType_company_admin || userType == ConfigInfo.UserType_team_admin) {
				canOrder = false;
			}
			
			// This runs before initView. The success path only posts a message to mHandler, which
			// is handled after onCreate returns, when listView exists.
			getPricedPeople();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initView();
	}
	
	private void initView() {
		topView = (TopView)findViewById(R.id.priced_people_top);
		topView.setTitle(getResources().getString(R.string.priced_people));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		nullLinearLayout = (LinearLayout)findViewById(R.id.priced_people_null);
		
		listView = (XListView)findViewById(R.id.priced_people_list);
		// Load-more starts off, and flushListShow turns it on once page 1 shows more pages exist.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		pricedPeopleAdapter = new PricedPeopleAdapter(this, _data, canOrder);
		listView.setAdapter(pricedPeopleAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case RequestCode_to_OrderingActivity:
			// Only a confirmed order closes this screen. Other results leave the list open.
			if(resultCode == RESULT_OK) {
				to_order();
			}
			break;
		default:
			break;
		}
	}
	
	public void to_order() {
		Intent data = new Intent();
		data.putExtra("toOrder", true);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->" + response);
			Message msg = mHandler.obtainMessage();
			msg.what = _what;
			msg.obj = response;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
			// Still calls onLoad, so the pull indicators stop even when the request fails.
			CommonUtils.showToast(PricedPeopleActivity.this, getResources().getString(R.string.connect_failed));
			onLoad();
		}
	};
	
	private void getPricedPeople() {
		RequestParams params = new RequestParams();
		params.put("id", id);
		// The page number is sent as a string, starting from 1.
		params.put("page", "" + _page);
		
		HttpUtil.cancelRequests(this);
		
		String url = ConfigInfo.method_getPricedPeople;
		System.out.println("getPricedPeople---->" + url);
		System.out.println("getPricedPeople---->" + params.toString());
		_what = Handler_Message_getPricedPeople_ok;
		HttpUtil.get(url, params, asyncHttpResponseHandler);
	}
	
	private void flushListShow(JSONObject obj) {
		try {
			// If the server's pageSize differs from the default of 10, it replaces _pageSize and
			// is used in the load-more check.
			_page_total = obj.getInt("total");
			_pageSize = obj.getInt("pageSize");
			
			// Zero means no quotes, so the empty layout replaces the list.
			if(_page_total == 0) {
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
				return;
			}
			nullLinearLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			JSONArray datas = obj.getJSONArray("rows");
			int length = datas.length();
			
			// For example, with total 3, pageSize 10 and 10 rows on page 1, load-more is enabled.
			// On page 3, _page >= _page_total disables it.
			if(_page == 1 && _page_total > 1 && length == _pageSize) {
				listView.setPullLoadEnable(true);
			} else if(_page >= _page_total) {
				listView.setPullLoadEnable(false);
			}
			
			// Rows are appended, so a load-more page adds to earlier pages. After a refresh they
			// fill the new empty array.
			for(int i=0;i<length;i++) {
				JSONObject jsonObject = datas.getJSONObject(i);
				_data.put(jsonObject);
			}
			pricedPeopleAdapter.refreshData(_data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Handler_Message_getPricedPeople_ok:
				try {
					String res = (String)msg.obj;
					JSONObject obj = new JSONObject(res);
					// Only status 200 carries list data. Other statuses are shown through
					// CommonUtils.showErr.
					if(obj.getInt("status") == 200) {
						JSONObject dataObj = obj.getJSONObject("data");
						flushListShow(dataObj);
					} else {
						CommonUtils.showErr(PricedPeopleActivity.this, obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Called for both success and error status, ending the refresh or load-more
				// animation.
				onLoad();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onRefresh() {
		// Both pull callbacks wait 200 ms on mHandler before fetching.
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
	
	private void refreshData() {
		_page = 1;
		// The adapter keeps showing the old rows until the new response calls refreshData with
		// this array.
		_data = new JSONArray();
		getPricedPeople();
	}
	
	private void loadMoreData() {
		if(_page < _page_total) {
			_page++;
			getPricedPeople();
		}else {
			// With no further page, only the loading indicator is stopped.
			onLoad();
		}
	}
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}
}
