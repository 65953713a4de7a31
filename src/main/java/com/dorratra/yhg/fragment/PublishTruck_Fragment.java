/*
 * Shows the current user's published truck sources in a paged pull-to-refresh list, where the user
 * can open one, copy one as a template, revoke one, or select several and delete them. Every
 * network call goes through getMyCarSourceList, delCarSource or repealCarSource. Each of these
 * cancels the activity's pending requests, records the request kind in _what and hands the call to
 * one shared response handler. That handler passes the body to mHandler, which uses _what to parse
 * it on the main thread. List responses feed flushListShow, and successful delete or revoke
 * responses reload from page 1, while _page and _page_total decide whether load-more is offered.
 */
package com.dorratra.yhg.fragment;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorratra.yhg.MainActivity;
import com.dorratra.yhg.PublishTruckActivity;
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
 * 已发布车源
 */
public class PublishTruck_Fragment extends Fragment implements XListView.IXListViewListener{

	/**
	 * 是否可操作	
	 */
	private boolean _canOp = true;

	/**
	 * 设置是否可操作
	 * @param canOp 是否可操作
	 */
	public void setCanOp(boolean canOp){
		_canOp = canOp;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast ties this fragment to MainActivity, whose userInfo, userType and helper methods
		// are used throughout.
		activity = (MainActivity) getActivity();
		
		View view = inflater.inflate(R.layout.publish_truck_fragment, container, false);
		
		nullLinearLayout = (LinearLayout) view.findViewById(R.id.publish_truck_fragment_null);
		publish_Button = (Button) view.findViewById(R.id.publish_truck_fragment_ok);
		publish_Button.setOnClickListener(myOnClickListener);
				
		listView = (XListView) view.findViewById(R.id.publish_truck_fragment_list);
        listView.setPullLoadEnable(false);
		
		listView.setXListViewListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions run one ahead of truckSource indices, so position 0 gives -1 and
				// is ignored, as is any position past the loaded rows.
				int pos = position - 1;
				if(pos >= 0 && pos < truckSource.length()){
					if(_deleteMode){
						// In delete mode a tap flips the row's flag, and _selected must already
						// exist, which setDeleteMode ensures through initSelected.
						_selected[pos] = !_selected[pos];
						truckFragmentAdapter.setSelected(_selected);
					}else{
						try {

							Intent intent = new Intent(activity, PublishTruckActivity.class);
							intent.putExtra("opType", "show");
							intent.putExtra("truck", truckSource.getJSONObject(pos).toString());
							// It is launched through the activity, so the result with request code
							// 105 arrives in MainActivity's onActivityResult, not in this
							// fragment.
							activity.startActivityForResult(intent, 105);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
            }
		});
		
		try {
			// If the key is missing the exception is only printed and checkStatus keeps its
			// initial -1.
			checkStatus = activity.userInfo.getInt("checkStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		truckFragmentAdapter = new PublishTruckFragmentAdapter(this, truckSource);
		// Admin user types get an adapter in view-only mode.
		if(activity.userType == ConfigInfo.UserType_company_admin || activity.userType == ConfigInfo.UserType_team_admin){
			truckFragmentAdapter.setOnlyShowMode(true);
		}
		listView.setAdapter(truckFragmentAdapter);
		
		// The fragment starts in the empty state, and flushListShow swaps in the list once a page
		// reports a non-zero total.
		activity.nullMode();
		
		listView.setVisibility(View.GONE);
		nullLinearLayout.setVisibility(View.VISIBLE);
		
		// Admin and goods user types get no publish button at creation.
		if(activity.userType == ConfigInfo.UserType_company_admin || activity.userType == ConfigInfo.UserType_team_admin || activity.userType == ConfigInfo.UserType_goods){
			publish_Button.setVisibility(View.GONE);
		}
		
		//获取第一页车源
		getMyCarSourceList();
		
		return view;
	}

	/**
	 * 初始化选中
	 */
	private void initSelected(){
		// The array is sized to the rows loaded right now, so toggling and doDelete index it in
		// step with truckSource.
		_selected = new boolean[truckSource.length()];
		for(int i = 0;i < _selected.length;i++){
			_selected[i] = false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 以选中车源为模板跳转到发布页面
	 * @param position 车源的位置
	 */
	public void publishTruck_edit(int position){
		try {
            Intent intent = new Intent(activity, PublishTruckActivity.class);
			intent.putExtra("opType", "copy");
			intent.putExtra("truck", truckSource.getJSONObject(position).toString());
			activity.startActivityForResult(intent, 105);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 撤销车源
	 * @param position 车源的位置
	 */
	public void publishTruck_remove(int position){
		try {
			// Revoking sends the single row id, appended to the endpoint the same way delCarSource
			// appends its list.
			String ids = truckSource.getJSONObject(position).getString("id");
			repealCarSource(ids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除模式
	 */
	private boolean _deleteMode = false;
	
	/**
	 * 设置删除模式
	 * @param deleteMode
	 */
	public void setDeleteMode(boolean deleteMode){
		_deleteMode = deleteMode;
		if(_deleteMode){
			// While rows are being selected, pull refresh and load-more are off, so no gesture
			// reloads truckSource under the flags.
			listView.setPullRefreshEnable(false);
			listView.setPullLoadEnable(false);
			publish_Button.setVisibility(View.GONE);

		}else{
			listView.setPullRefreshEnable(true);
			
			// On leaving delete mode, load-more comes back only if pages remain: _page 2 of
			// _page_total 3 enables it, but 3 of 3 does not.
			if(_page < _page_total){
				listView.setPullLoadEnable(true);
			}else{
				listView.setPullLoadEnable(false);
			}
			
			publish_Button.setVisibility(View.VISIBLE);
		}
		
		// Every mode change clears all selections.
		initSelected();
		
		truckFragmentAdapter.setDeleteMode(deleteMode);
	}
	
	/**
	 * 获取选中状态
	 * @return 选中状态
	 */
	public boolean[] getSelected(){
		return _selected;
	}
	
	/**
	 * 执行删除操作
	 */
	public void doDelete(){
		try {
			_ids = "";
			// Collects the ids of flagged rows as a comma list: rows with ids 7 and 9 give "7,9,",
			// and the trailing comma is cut below to "7,9".
			for(int i = 0;i < truckSource.length(); i++){
				if(_selected[i]){
					JSONObject jsonObject = truckSource.getJSONObject(i);
					_ids += jsonObject.getString("id") + ",";
				}
			}
			
			int length = _ids.length();
			
			// An empty string means nothing was flagged, so a toast is shown instead of the
			// confirmation.
			if(length > 1){
				_ids = _ids.substring(0, length-1);
				String show = "您确定要删除选中的车源信息？";
				AlertDialog dialogIn = new AlertDialog.Builder(activity)
				.setTitle("删除提醒")
				.setMessage(show)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
	                	//确定
						delCarSource();
						dialog.dismiss();
					}
	            })
	            .setNeutralButton("取消", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int which){
	                	//取消
	                	dialog.dismiss();
	                }
	            })
	            .create();
				dialogIn.show();
			}else{
				CommonUtils.showToast(activity, "您尚未选中任何已发布车源！");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 每页数量
	 */
	private int _pageSize = 10;
	
	/**
	 * 查询当前用户所发布的车源信息
	 */
	private void getMyCarSourceList(){
		try {
			// Only userId and page are sent, and _pageSize is not a request parameter but is
			// overwritten from each response.
			RequestParams params = new RequestParams();

			String userId = activity.userInfo.getString("userId");
			
			params.put("userId" , userId);
			params.put("page", _page + "");
			// _what is set after cancelling and before sending, because the shared handler reads
			// it when the response arrives to choose how to parse it.
			HttpUtil.cancelRequests(activity);
			
			System.out.println("getMyCarSourceList---->" + ConfigInfo.method_getMyCarSourceList);
			System.out.println("getMyCarSourceList---->" + params.toString());
			
			_what = Handler_Message_getMyCarSourceList_ok;
			HttpUtil.get(ConfigInfo.method_getMyCarSourceList, params, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除车源信息
	 */
	private void delCarSource(){
		HttpUtil.cancelRequests(activity);
		System.out.println("delCarSource---->" + ConfigInfo.method_carsourceDel + _ids);
		
		_what = Handler_Message_delCarSource_ok;
		// The id list is concatenated onto the endpoint string rather than passed as
		// RequestParams.
		HttpUtil.get(ConfigInfo.method_carsourceDel + _ids, asyncHttpResponseHandler);
	}
	
	/**
	 * 撤销车源
	 */
	private void repealCarSource(String ids){
		HttpUtil.cancelRequests(activity);
		System.out.println("repealCarSource---->" + ConfigInfo.method_carsourceRepeal + ids);
		
		_what = Handler_Message_repealCarSource_ok;
		HttpUtil.get(ConfigInfo.method_carsourceRepeal + ids, asyncHttpResponseHandler);
	}
	
	/**
	 * 刷新列表显示
	 * @param data 数据
	 */
	private void flushListShow(JSONObject data){
		try {
			// The value is compared against _page elsewhere, so it serves as the page count.
			_page_total = data.getInt("total");
			_pageSize = data.getInt("pageSize");
			// Page 1 replaces the rows and later pages append to them.
			if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
				truckSource = new JSONArray();
			}
			if(_page_total != 0){
				nullLinearLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				JSONArray rows = data.getJSONArray("rows");
				int length = rows.length();
				
				//1.第一次刷新,2.当前页面小于总页数,3.当前行数已经达到页大小
				if(_page == 1 && _page_total > 1 && length == _pageSize){
					listView.setPullLoadEnable(true);
				}else if(_page >= _page_total){
					listView.setPullLoadEnable(false);
				}
				
				for(int i = 0;i < length;i++){
					JSONObject jsonObject = rows.getJSONObject(i);
					truckSource.put(jsonObject);
                }
				
				// The adapter is given the whole merged array on each load.
				truckFragmentAdapter.refreshData(truckSource);
				activity.closeDeleteMode();
			}else{
				listView.setVisibility(View.GONE);
				nullLinearLayout.setVisibility(View.VISIBLE);
				activity.nullMode();
			}
			
			// Admin user types get nullMode and a hidden button after every load, whatever the
			// result.
			if(activity.userType == ConfigInfo.UserType_company_admin || activity.userType == ConfigInfo.UserType_team_admin){
				activity.nullMode();
				publish_Button.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 下拉刷新监听
	 */
	@Override
	public void onRefresh() {
		// Both gestures delay their work 200 ms through mHandler, so the request starts on the
		// main thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("onRefresh---->");
				refreshTrucks();
			}
		}, 200);
	}

	/**
	 * 上拉加载更多监听
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("onLoadMore---->");
				loadMoreTrucks();
            }
        },200);
	}
	
	/**
	 * 刷新已发布车源
	 */
	private void refreshTrucks(){
		
		_page = 1;

		getMyCarSourceList();
		
	}
	
	/**
	 * 加载更多已发布车源
	 */
	private void loadMoreTrucks(){
		// Past the last page nothing is requested and only the loading indicators are stopped.
		if(_page < _page_total){
			_page += 1;
			getMyCarSourceList();
		}else{
			onLoad();
		}
	}
	
	/**
	 * 结束刷新和加载，更新刷新时间
	 */
	private void onLoad(){
		// Both indicators are stopped, so one call ends either gesture.
		listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(new Date().toLocaleString());
	}
	
	/**
	 * 获取更新数据
	 */
	public void refreshData(){
		// This public entry point always restarts from page 1.
		refreshTrucks();
	}
	
	private LinearLayout nullLinearLayout;
	Button publish_Button;
	
	private JSONArray truckSource = new JSONArray();
	
	/**
	 * 当前页码
	 */
	private int _page = 1;
	
	/**
	 * 总页数
	 */
	private int _page_total = 0;
	
	/**
	 * 消息类型
	 */
	private static final int Handler_Message_getMyCarSourceList_ok = 201;
	private static final int Handler_Message_delCarSource_ok = 202;
	private static final int Handler_Message_repealCarSource_ok = 203;
	
	private boolean _first = true;
	private PublishTruckFragmentAdapter truckFragmentAdapter;
	private XListView listView;

	private boolean[] _selected;
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// While setCanOp(false) is in effect, the publish button ignores clicks.
        	if(_canOp){
	            switch (v.getId()) {
	                case R.id.publish_truck_fragment_ok:
	                	// Users whose check status does not match get the identification prompt
	                	// instead of the publish screen.
	                	if(checkStatus == ConfigInfo.User_checkStatus_yes){
		                	Intent intent = new Intent(activity, PublishTruckActivity.class);
			    			activity.startActivityForResult(intent, 105);
	                	}else{
	                		to_identification();
	                	}
	                    break;
	                default:
	                    break;
	            }
	            
        	}
        }
	};
	
	/**
	 * Tells the shared response handler which request is outstanding.
	 */
	public int _what = Handler_Message_getMyCarSourceList_ok;
	private String _ids = "";

	MainActivity activity;
	
	/**
	 * http监听
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(String content) {
			System.out.println("PublishTruck_Fragment---->asyncHttpResponseHandler---->onSuccess---->" + content);
			
			Message message = mHandler.obtainMessage();
			// The message carries the raw body, tagged with the _what that is current when the
			// response arrives.
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}
		
		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
			
			CommonUtils.showToast(activity, getResources().getString(R.string.connect_failed));
			// A failed list load rolls _page back, so a failed fetch of page 3 leaves _page at 2
			// and the next load-more asks for page 3 again.
			if (_what == Handler_Message_getMyCarSourceList_ok && _page > 1) {// 下次再取这一页
				_page--;
			}
			// Indicators are stopped for every failed request, including delete and revoke.
			onLoad();
        }
	};
	
	/**
	 * http响应处理
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			JSONObject resObj;
			switch(msg.what){
			case Handler_Message_getMyCarSourceList_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					// Any other status is shown through showErr and leaves the list unchanged.
					if(status == ConfigInfo.webStatus_ok){
						JSONObject data = resObj.getJSONObject("data");
						flushListShow(data);
					}else{
						CommonUtils.showErr(activity, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Indicators stop whether or not the body parsed.
				onLoad();
				
				// Only the first list response triggers refreshOrderNum.
				if(_first){
					activity.refreshOrderNum();
					_first = false;
				}
				break;
			case Handler_Message_delCarSource_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if(status == ConfigInfo.webStatus_ok){
						// A successful delete reloads from page 1, which replaces the rows.
						refreshTrucks();
					}else{
						CommonUtils.showErr(activity, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Handler_Message_repealCarSource_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if(status == ConfigInfo.webStatus_ok){
						refreshTrucks();
					}else{
						CommonUtils.showErr(activity, resObj);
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
	
	private int checkStatus = -1;
	
	private void to_identification(){
		// This local activity shadows the field, and the positive button calls its
		// to_identification.
		MainActivity activity = (MainActivity) getActivity();
		String show = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle("认证提醒")
		.setMessage(show)
		.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
            	//去认证
            	dialog.dismiss();
            	activity.to_identification();
            }
        })
        .setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){
            	//暂不认证
            	dialog.dismiss();
            }
        })
        .create();
		dialog.show();
	}
}
