/*
 * Shows a paged, pull-to-refresh list of truck sources from the server, filtered by departure,
 * destination and truck type, or in "paired" mode by the from and to cities of a record passed in
 * the launch intent. Picker results come back through onActivityResult, which updates fromArr,
 * toArr or carTypeId and calls refreshData; that resets the page to 1 and calls getTruckSource.
 * The shared asyncHttpResponseHandler forwards each response body to mHandler, where it is parsed
 * and handed to flushListShow, which rebuilds or extends _data and the adapter; onLoad then stops
 * the list's indicators. Tapping a row opens a detail screen chosen by the stored user type, and
 * that screen's result can close this activity with a toIdentification or toOrder flag for the
 * caller.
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
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.dorratra.yhg.view.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The XListView calls onRefresh and onLoadMore on this activity when the user pulls the list.
 */
public class TruckSourceHallActivity extends Activity implements XListView.IXListViewListener{
	/**
	 * Message codes for mHandler's switch: 201 carries a list page response and 202 carries a
	 * call-record response.
	 */
	private static final int Handler_Message_getTruckSource_ok = 201;
	private static final int Handler_Message_truckSourceCalled_ok = 202;
	/**
	 * Request codes given to startActivityForResult, so onActivityResult can tell which screen
	 * returned.
	 */
	public static final int RequestCode_to_AddressChooseActivity_from = 103;
	public static final int RequestCode_to_AddressChooseActivity_to = 104;
	public static final int RequestCode_to_TruckSourceDescActivity = 101;
	public static final int RequestCode_to_TruckSourceShowGoodsActivity = 106;
	public static final int RequestCode_to_TruckSourceShowTruckActivity = 105;
	public static final int RequestCode_to_TruckTypeChooseActivity = 102;

	private TopView topView;
	private TextView trucktypeTextView;
	private TextView fromTextView;
	private TextView toTextView;
	private LinearLayout opLinearLayout;
	private LinearLayout nullLinearLayout;
	private XListView listView;

	/**
	 * Province, city and district at indexes 0, 1 and 2. An empty string or 不限 at a level means no
	 * filter at that level.
	 */
	private String [] fromArr  = new String[]{"","",""};
	private String [] toArr  = new String[]{"","",""};
	/**
	 * Empty means no truck type filter, so getTruckSource leaves carTypeId out of the request.
	 */
	private String carTypeId = "";

	/**
	 * 1-based page number; _page_total holds the server's "total", which loadMoreData and
	 * flushListShow compare with _page as a page count.
	 */
	private int _page = 1;
	private int _page_total = 0;
	/**
	 * Replaced by the server's pageSize on each response and used only to check whether the first
	 * page came back full.
	 */
	private int _pageSize = 10;
	/**
	 * Stays -1 if the stored user info cannot be read, in which case a row tap shows the
	 * unknown-user-type toast.
	 */
	private int userType = -1;
	private String _opType = "";
	/**
	 * Parsed from the "info" extra in paired mode and forwarded to the goods detail screen.
	 */
	private JSONObject _autoInfo;
	
	private TruckSourceAdapter truckSourceAdapter = null;
	/**
	 * Holds the rows of every page loaded so far. A new array replaces it when page 1 arrives, and
	 * it reaches the adapter through refreshData.
	 */
	private JSONArray _data = new JSONArray();
	
	/**
	 * onSuccess tags the message with the current _what and posts the raw body to mHandler.
	 * onFailure shows a toast and stops the list indicators.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(String content) {
			System.out.println("getTruckSource---->asyncHttpResponseHandler---->onSuccess---->" + content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
        }
        @Override
        public void onFailure(Throwable error) {
            System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
            CommonUtils.showToast(TruckSourceHallActivity.this, getResources().getString(R.string.connect_failed));
            onLoad();
        }
    };
    
	/**
	 * getTruckSource sets this before each list request, so onSuccess reports the response under
	 * code 201.
	 */
	public int _what = Handler_Message_getTruckSource_ok;
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case Handler_Message_getTruckSource_ok:
	        	try {
					// On an ok status the "data" object goes to flushListShow; otherwise the
					// server error is shown. onLoad follows even after a parse failure, so the
					// indicators always stop.
					final JSONObject resObj = new JSONObject((String)msg.obj);
            		int status = resObj.getInt("status");
            		if (status == ConfigInfo.webStatus_ok) {
                		JSONObject data = resObj.getJSONObject("data");
                		flushListShow(data);	
            		}else{
            			CommonUtils.showErr(TruckSourceHallActivity.this, resObj);
            		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	onLoad();
	            break;
	        // A successful call record changes nothing on screen; only a non-ok status is
	        // reported.
	        case Handler_Message_truckSourceCalled_ok:
	        	try {
					final JSONObject resObj = new JSONObject((String)msg.obj);
            		int status = resObj.getInt("status");
            		if (status != ConfigInfo.webStatus_ok) {
            			CommonUtils.showErr(TruckSourceHallActivity.this, resObj);
            		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            break;
	        default:
	            break;
	        }
	        super.handleMessage(msg);
	    }
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.truck_source);
        
        // The views must exist before the paired-mode branch below sets the title and hides the
        // filter bar.
        initView();

		Bundle extras =  getIntent().getExtras();
		if(extras!=null){
	        if (extras.containsKey("opType")){
	        	String opType = extras.getString("opType");
	        	if("paired".equals(opType)){
	        		_opType = "paired";
	        		topView.setTitle("自动配车信息");
	        		opLinearLayout.setVisibility(View.GONE);
	        		String info = extras.getString("info");
	        		// Fields are copied in order, so a missing key raises JSONException and leaves
	        		// the remaining entries as empty strings.
	        		try {
						_autoInfo = new JSONObject(info);
						fromArr[0] = _autoInfo.getString("provinceFrom");
						fromArr[1] = _autoInfo.getString("cityFrom");
						fromArr[2] = _autoInfo.getString("districtFrom");
						toArr[0] = _autoInfo.getString("provinceTo");
						toArr[1] = _autoInfo.getString("cityTo");
						toArr[2] = _autoInfo.getString("districtTo");						
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
	        }
		}     

        try {
			// userType decides which detail screen a tapped row opens.
			String data = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(data);
			userType = userInfo.getInt("userType");
		} catch (JSONException e) {
			e.printStackTrace();
		}	        
		
        refreshData();
    }
    
	private void initView(){
		topView = (TopView) findViewById(R.id.truck_source_top);
		topView.setTitle(getResources().getString(R.string.truck_source));
		
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		trucktypeTextView = (TextView) this.findViewById(R.id.truck_source_top_trucktype_txt);
		fromTextView = (TextView) this.findViewById(R.id.truck_source_top_from_txt);
		toTextView = (TextView) this.findViewById(R.id.truck_source_top_to_txt);
		opLinearLayout = (LinearLayout) findViewById(R.id.truck_source_top2);
		nullLinearLayout = (LinearLayout) findViewById(R.id.truck_source_null);
		listView = (XListView)findViewById(R.id.truck_source_list);
		// Load-more stays off until flushListShow sees a full first page with more pages to come.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list has a header row, so item positions start at 1
				int pos = position - 1;
				try {
					// Truck users get the truck view of the row. Goods, company and team users,
					// admins included, get the goods view, and any other type gets a toast.
					if(userType == ConfigInfo.UserType_truck){
						Intent intent = new Intent(TruckSourceHallActivity.this, TruckSourceShowTruckActivity.class);
						intent.putExtra("info", _data.getJSONObject(pos).toString());
						startActivityForResult(intent, RequestCode_to_TruckSourceShowTruckActivity);
						return;
					}
					if(userType == ConfigInfo.UserType_goods || userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_company_admin || userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_team_admin){
						Intent intent = new Intent(TruckSourceHallActivity.this, TruckSourceShowGoodsActivity.class);
						intent.putExtra("info", _data.getJSONObject(pos).toString());
						// The matching record goes along only in paired mode, the only mode that
						// sets _autoInfo.
						if("paired".equals(_opType)){
							intent.putExtra("autoInfo", _autoInfo.toString());
						}
						startActivityForResult(intent, RequestCode_to_TruckSourceShowGoodsActivity);						
					}else{
						CommonUtils.showToast(TruckSourceHallActivity.this, "未知的用户类型！");
						return;						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// The adapter starts with the initial empty _data array.
		truckSourceAdapter = new TruckSourceAdapter(TruckSourceHallActivity.this, _data);
		listView.setAdapter(truckSourceAdapter);
	}
	
	/**
	 * Opens the address picker preset with the current departure; the choice returns under the
	 * _from request code.
	 */
	public void from_click(View view){ 
		Intent intent = new Intent(this, AddressChooseActivity.class);	
		intent.putExtra("province", fromArr[0]);
		intent.putExtra("city", fromArr[1]);
		intent.putExtra("district", fromArr[2]);
		startActivityForResult(intent, RequestCode_to_AddressChooseActivity_from);
	}
	
	public void to_click(View view){
		Intent intent = new Intent(this, AddressChooseActivity.class);	
		intent.putExtra("province", toArr[0]);
		intent.putExtra("city", toArr[1]);
		intent.putExtra("district", toArr[2]);
		startActivityForResult(intent, RequestCode_to_AddressChooseActivity_to);
	}

	public void trucktype_click(View view){
		Intent intent = new Intent(this, TruckTypeChooseActivity.class);	
		intent.putExtra("carTypeId", carTypeId);
		intent.putExtra("canNull", true);
		startActivityForResult(intent, RequestCode_to_TruckTypeChooseActivity);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_TruckTypeChooseActivity:
			if(resultCode == RESULT_OK){
				// The id is stored as given, so an empty id clears the filter. An empty or 不限 name
				// turns the label back to its placeholder.
				String info = data.getStringExtra("info");
				try {
				JSONObject truckType = new JSONObject(info);
				String name = truckType.getString("name");
				carTypeId = truckType.getString("id");
				if("".equals(name) || "不限".equals(name)){
					name = "车型";
					trucktypeTextView.setText(name);
				}else{
					trucktypeTextView.setText(name);							
				}

				refreshData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestCode_to_AddressChooseActivity_from:
			if(resultCode == RESULT_OK){
				fromArr[0] = data.getStringExtra("province");
				fromArr[1] = data.getStringExtra("city");
				fromArr[2] = data.getStringExtra("district");
				
				// The label comes from AddressUtils.addressShow_last; an empty or 不限 result shows
				// the 出发地 placeholder instead.
				String addressShow_last = AddressUtils.addressShow_last(fromArr[0], fromArr[1], fromArr[2]);
				if("".equals(addressShow_last) || "不限".equals(addressShow_last)){
					addressShow_last = "出发地";
					fromTextView.setText(addressShow_last);
				}else{
					fromTextView.setText(addressShow_last);					
				}
				
				refreshData();
			}
			break;
		case RequestCode_to_AddressChooseActivity_to:
			if(resultCode == RESULT_OK){
				toArr[0] = data.getStringExtra("province");
				toArr[1] = data.getStringExtra("city");
				toArr[2] = data.getStringExtra("district");

				// The same label rule as for the departure, with the 目的地 placeholder.
				String addressShow_last = AddressUtils.addressShow_last(toArr[0], toArr[1], toArr[2]);
				if("".equals(addressShow_last) || "不限".equals(addressShow_last)){
					addressShow_last = "目的地";
					toTextView.setText(addressShow_last);
				}else{
					toTextView.setText(addressShow_last);					
				}

				refreshData();
			}
			break;			
		case RequestCode_to_TruckSourceShowTruckActivity:
			if(resultCode == RESULT_OK){
				// A detail screen that asks for identification or an order makes this activity
				// finish and pass the matching flag on to its caller.
				if(data.hasExtra("toIdentification")){
					to_identification();
				}
			}
			break;
		case RequestCode_to_TruckSourceShowGoodsActivity:
			if(resultCode == RESULT_OK){
				if(data.hasExtra("toIdentification")){
					to_identification();
				}
				if(data.hasExtra("toOrder")){
					to_order();
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 刷新数据
	 */
	private void refreshData(){
		// Going back to page 1 makes flushListShow replace _data rather than append to it.
		_page = 1;
		getTruckSource();		
	}
	
	/**
	 * 加载数据
	 */
	private void loadMoreData(){
		// Advances only while pages remain. For example, with a total of 3 on page 3 it only stops
		// the indicator.
		if(_page<_page_total){
			++_page;
			getTruckSource();
		}else{
			onLoad();
		}
	}
	
	private void getTruckSource(){
		// Paired mode sends just the page and the from and to cities to the auto-matching
		// endpoint.
		if("paired".equals(_opType)){
			RequestParams params = new RequestParams();
			params.put("page", ""+_page);
			params.put("cityFrom", fromArr[1]);
			params.put("cityTo", toArr[1]);

			HttpUtil.cancelRequests(getBaseContext());
			System.out.println("method_getAutoGoodsSourceListdesc---->" + ConfigInfo.method_getAutoGoodsSourceListdesc);
			System.out.println("getTruckSource---->" + params.toString());
			
			_what = Handler_Message_getTruckSource_ok;
			HttpUtil.get(ConfigInfo.method_getAutoGoodsSourceListdesc, params, asyncHttpResponseHandler);
		}else{
			RequestParams params = new RequestParams();
			params.put("page", ""+_page);
			// Each level is sent only when the level above it is set. For example, {"A","不限","B"}
			// sends only provinceFrom, and district B is dropped.
			if(!"".equals(fromArr[0]) && !"不限".equals(fromArr[0])){
				params.put("provinceFrom", fromArr[0]);
				if(!"".equals(fromArr[1]) && !"不限".equals(fromArr[1])){
					params.put("cityFrom", fromArr[1]);
					if(!"".equals(fromArr[2]) && !"不限".equals(fromArr[2])){
						params.put("districtFrom", fromArr[2]);
					}
				}
			}
			if(!"".equals(toArr[0]) && !"不限".equals(toArr[0])){
				params.put("provinceTo", toArr[0]);
				if(!"".equals(toArr[1]) && !"不限".equals(toArr[1])){
					params.put("cityTo", toArr[1]);
					if(!"".equals(toArr[2]) && !"不限".equals(toArr[2])){
						params.put("districtTo", toArr[2]);
					}
				}
			}
			if(!"".equals(carTypeId)){
				params.put("carTypeId", carTypeId);
			}

			HttpUtil.cancelRequests(getBaseContext());
			System.out.println("getTruckSource---->" + ConfigInfo.method_getTruckSource);
			System.out.println("getTruckSource---->" + params.toString());
			
			_what = Handler_Message_getTruckSource_ok;
			HttpUtil.get(ConfigInfo.method_getTruckSource, params, asyncHttpResponseHandler);
		}
	}
	
	@Override
	public void onRefresh() {
		// The refresh runs 200 ms later on the main thread through mHandler.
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
	 * Ends both the refresh and load-more indicators and stamps the list with the current local
	 * time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(new Date().toLocaleString());
	}
	
	private void flushListShow(JSONObject data){
		try {
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				_data = new JSONArray();
			}
			// A total of 0 swaps the list for the empty view and returns before "rows" is read.
			if(_page_total != 0){
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}else{
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
				return;
			}

			JSONArray rows = data.getJSONArray("rows");
			int length = rows.length();
			// For example, a total of 3 and 10 of 10 rows on page 1 turns load-more on, and
			// reaching page 3 turns it off. A short first page leaves it as it was.
			if(_page == 1 && _page_total>1 && length==_pageSize){
				listView.setPullLoadEnable(true);
			}else if(_page >= _page_total){
				listView.setPullLoadEnable(false);
			}
			// New rows are appended in server order after the rows already loaded.
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = rows.getJSONObject(i);
				_data.put(jsonObject);
			}

			truckSourceAdapter.refreshData(_data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns RESULT_OK with the boolean toIdentification set and closes the hall.
	 */
	public void to_identification(){
		Bundle extras_to = new Bundle();
		extras_to.putBoolean("toIdentification", true);
		Intent data = new Intent();
		data.putExtras(extras_to);
		setResult(RESULT_OK,data);
		finish();	
	}
	public void to_order(){
		Bundle extras_to = new Bundle();
		extras_to.putBoolean("toOrder", true);
		Intent data = new Intent();
		data.putExtras(extras_to);
		setResult(RESULT_OK,data);
		finish();
	}

	/**
	 * Builds a JSON body from the stored userId plus the id and contactMobile of the row at
	 * position. Here position is a 0-based index into _data, with no header offset.
	 */
	public void truckSourceCalled(int position) {
		try {
			JSONObject jsonObject = new JSONObject();
			
			//获取主叫用户id
			String data = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(data);
			String callUserId = userInfo.getString("userId");
			jsonObject.put("callUserId", callUserId);
			
			//获取车源id
			JSONObject truckSource = _data.getJSONObject(position);
			String carSourceId = truckSource.getString("id");
			jsonObject.put("carSourceId", carSourceId);
			
			//获取车源联系电话
			String callMobile = truckSource.getString("contactMobile");
			jsonObject.put("callMobile", callMobile);
			
			
			// The charset-taking StringEntity constructor declares UnsupportedEncodingException,
			// which is why the second catch exists.
			HttpEntity entity = new StringEntity(jsonObject.toString(),"UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			//通话记录的结果单独交回，不占用列表请求的_what
			HttpUtil.post(getBaseContext(), ConfigInfo.method_truckSourceCalled, entity, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					mHandler.sendMessage(mHandler.obtainMessage(Handler_Message_truckSourceCalled_ok, content));
				}
				@Override
				public void onFailure(Throwable error) {
					CommonUtils.showToast(TruckSourceHallActivity.this, getResources().getString(R.string.connect_failed));
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
