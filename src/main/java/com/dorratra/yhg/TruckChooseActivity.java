/*
 * Lets the user pick one truck from a server list and returns it to the caller. onCreate reads an
 * optional preselected carId. carsListForPublish then sends a GET whose reply reaches mHandler
 * through asyncHttpResponseHandler, and flushShow either shows an empty view or builds the adapter
 * with the matching row marked. indexSelect is shared with the adapter: item_click updates both.
 * ok_click returns the chosen object as a JSON string under "truck" with RESULT_OK.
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
import android.widget.ListView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TruckChooseActivity extends Activity {
	private TopView topView;
	private LinearLayout nullLinearLayout;
	private ListView listView;
	
	private TruckChooseAdapter truckAdapter;
	
	/**
	 * Stays empty until the reply's data array replaces it.
	 */
	private JSONArray trucks=new JSONArray();
	
	/**
	 * -1 means nothing is chosen; ok_click refuses to finish while the value is negative.
	 */
	private int indexSelect=-1;
	/**
	 * Empty means no preselection, and flushShow skips the id search in that case.
	 */
	private String carId="";
	
	private final static int Handler_Message_carsListForPublish_ok=201;
	
	
	/**
	 * Set in carsListForPublish before the request so the handler routes the body to the list
	 * case.
	 */
	public int _what=Handler_Message_carsListForPublish_ok;
	private AsyncHttpResponseHandler asyncHttpResponseHandler=new AsyncHttpResponseHandler(){
	    @Override
	    public void onSuccess(String s) {
	    	Message message=mHandler.obtainMessage();
	    	message.what=_what;
	    	message.obj=s;
			mHandler.sendMessage(message);
	    }
	    
	    @Override
	    public void onFailure(Throwable throwable) {
	    	CommonUtils.showToast(TruckChooseActivity.this, getResources().getString(R.string.connect_failed));
	    }
	};
	@SuppressLint("HandlerLeak")
	private final Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Handler_Message_carsListForPublish_ok:
					try {
						JSONObject resObj=new JSONObject((String)msg.obj);
			            int status=resObj.getInt("status");
			            
			            // On the OK status the data array replaces trucks and flushShow redraws;
			            // any other status goes to showErr and the list stays as it was.
			            if(status==ConfigInfo.webStatus_ok){
			            	trucks=resObj.getJSONArray("data");
			            	flushShow();
			            }else{
			            	CommonUtils.showErr(TruckChooseActivity.this, resObj);
			            }
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.truck_choose);
		
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null&&bundle.containsKey("carId")){
		    carId=bundle.getString("carId");
		}
		
		initView();
		
		carsListForPublish();
	}
	/**
	 * An empty array shows the empty view instead of the list. Otherwise carId is compared with
	 * each truck's id string and the search stops at the first match, e.g. carId "7" with ids
	 * "3","7" gives indexSelect 1. With no match, indexSelect keeps its value, and a row whose id
	 * cannot be read is skipped after its exception is printed.
	 */
	private void flushShow(){
		int length=trucks.length();
		if(length==0){
			listView.setVisibility(View.GONE);
			nullLinearLayout.setVisibility(View.VISIBLE);
		}else{
			if(!"".equals(carId)){
    			for(int i=0;i<trucks.length();i++){
    			    try {
						String id=trucks.getJSONObject(i).getString("id");
						if(carId.equals(id)){
						    indexSelect=i;
						    break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
    		}
			// A new adapter is built on each call and is given indexSelect, so the preselected row
			// shows the chosen icon.
			truckAdapter=new TruckChooseAdapter(TruckChooseActivity.this, trucks, indexSelect);
			listView.setAdapter(truckAdapter);
		}
	}
    private void initView(){
    	topView=(TopView)findViewById(R.id.truck_choose_top);
		topView.setTitle(getResources().getString(R.string.truck_choose));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TruckChooseActivity.this.setResult(RESULT_CANCELED);
				TruckChooseActivity.this.finish();
			}
		});
		topView.setRightShow("确定");
		topView.setRightOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ok_click();
			}
		});
		nullLinearLayout=(LinearLayout)findViewById(R.id.truck_choose_null);
		listView=(ListView)findViewById(R.id.truck_choose_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				item_click(position);
			}
		});
    }
    private void ok_click(){
    	if(indexSelect<0){
			CommonUtils.showToast(this, "您还没有选择车辆！");
		}else{
			Intent data=new Intent();
			try {
				// If the object cannot be read, the exception is only printed and RESULT_OK is
				// still returned, without the truck extra.
				data.putExtra("truck", trucks.getJSONObject(indexSelect).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.setResult(RESULT_OK, data);
    		this.finish();
		}
    }
    private void item_click(int position){
    	indexSelect=position;
		// Passing null keeps the adapter's data and only moves the highlighted row, which
		// notifyDataSetChanged redraws.
		truckAdapter.refreshData(null, position);
    }
    private void carsListForPublish(){
    	String[] loginInfo=InfoKeeper.getLoginInfo();
    	// The third stored login field is appended directly to the list URL.
    	String url=ConfigInfo.method_carsListForPublish+loginInfo[2];
        HttpUtil.cancelRequests(this.getBaseContext());
        _what=Handler_Message_carsListForPublish_ok;
        HttpUtil.get(url, asyncHttpResponseHandler);
    }
}
