/*
 * Shows the current user's published goods sources as a paged pull-to-refresh list, with a
 * multi-select delete mode, a single-entry repeal, and a publish button that opens
 * PublishGoodsActivity. Every request (list page, delete, repeal) first cancels the activity's
 * pending requests and sets _what to its message code; the one shared asyncHttpResponseHandler
 * forwards the response body to mHandler tagged with that code. mHandler parses the JSON status:
 * list responses feed flushListShow, and delete or repeal successes reload from page 1. Paging
 * state lives in _page and _page_total, which also decide whether load-more is enabled.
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
import com.dorratra.yhg.PublishGoodsActivity;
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

public class PublishGoods_Fragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Message codes for mHandler; the code of the request most recently sent is kept in _what so
     * its response is routed to the matching case.
     */
    private static final int Handler_Message_getMyGoodsSourceList_ok = 201;
    private static final int Handler_Message_delGoodsSource_ok = 202;
    private static final int Handler_Message_repealGoodsSource_ok = 203;

    MainActivity activity;
    /**
     * Gates only the publish button; when false its clicks are ignored.
     */
    private boolean _canOp = true;
    private boolean _deleteMode = false;
    /**
     * One flag per row of goodsSource, indexed like goodsSource; rebuilt all false by initSelected
     * each time delete mode is toggled.
     */
    private boolean[] _selected;
    private XListView listView;
    private LinearLayout nullLinearLayout;
    private PublishGoodsFragmentAdapter goodsFragmentAdapter;
    Button publish_Button;
    /**
     * Accumulates the rows of every page loaded so far; a new array replaces it when a page 1
     * response arrives.
     */
    private JSONArray goodsSource = new JSONArray();
    /**
     * The 1-based page last requested; compared against _page_total, the server's "total", to
     * decide whether more pages remain.
     */
    private int _page = 1;
    private int _page_total = 0;
    private int _pageSize = 10;
    /**
     * True until the first list response is handled, so activity.refreshOrderNum runs only once.
     */
    private boolean _first = true;
    /**
     * Stays -1 unless userInfo holds checkStatus; the publish button needs it to equal
     * User_checkStatus_yes.
     */
    private int checkStatus = -1;
    /**
     * Comma-separated ids built by doDelete and appended to the delete URL by delGoodsSource.
     */
    private String _ids = "";

    public void setCanOp(boolean canOp){
        _canOp = canOp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.publish_goods_fragment, container, false);
        nullLinearLayout = (LinearLayout) view.findViewById(R.id.publish_goods_fragment_null);

        publish_Button = (Button) view.findViewById(R.id.publish_goods_fragment_ok);
        publish_Button.setOnClickListener(myOnClickListener);

        listView = (XListView) view.findViewById(R.id.publish_goods_fragment_list);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions sit one row ahead of the data, so position 1 maps to goodsSource
                // index 0; rows past the data fail the bound check and do nothing.
                int pos = position - 1;
                if (pos < goodsSource.length()) {
                    if (_deleteMode) {
                        // In delete mode a tap toggles the row's flag and hands the whole array to
                        // the adapter to redraw the selection.
                        _selected[pos] = !_selected[pos];
                        goodsFragmentAdapter.setSelected(_selected);
                    }else{
                        try {
                            Intent intent = new Intent(activity, PublishGoodsActivity.class);
                            intent.putExtra("opType","show");
                            intent.putExtra("goods", goodsSource.getJSONObject(pos).toString());
                            // Opens the row read-only ("show"); 116 is the same request code used
                            // for copy and for new publishing.
                            activity.startActivityForResult(intent, 116);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Read once per view creation, so a later change in the user's check status is not seen
        // until the view is rebuilt.
        try {
            checkStatus = activity.userInfo.getInt("checkStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        goodsFragmentAdapter = new PublishGoodsFragmentAdapter(this, goodsSource);
        // Company and team admins get a display-only adapter.
        if(activity.userType == ConfigInfo.UserType_company_admin || activity.userType ==ConfigInfo.UserType_team_admin){
            goodsFragmentAdapter.setOnlyShowMode(true);
        }
        listView.setAdapter(goodsFragmentAdapter);

        // Starts in the empty state; flushListShow switches to the list once a response with a
        // nonzero total arrives.
        activity.nullMode();

        listView.setVisibility(View.GONE);
        nullLinearLayout.setVisibility(View.VISIBLE);
        // Admins and truck users never see the publish button.
        if (activity.userType == ConfigInfo.UserType_company_admin || activity.userType ==ConfigInfo.UserType_team_admin || activity.userType ==ConfigInfo.UserType_truck) {
            publish_Button.setVisibility(View.GONE);
        }

        getMyGoodsSourceList();
        return view;
    }

    /**
     * Sizes the selection to the rows loaded right now, so rows appended by later pages have no
     * flag until the next toggle.
     */
    private void initSelected(){
        _selected = new boolean[goodsSource.length()];
        for (int i = 0; i < _selected.length; i++) {
            _selected[i] = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Opens the row at position in "copy" mode, prefilled from its JSON.
     */
    public void publishGoods_edit(int position){
        try {
            Intent intent = new Intent(activity, PublishGoodsActivity.class);
            intent.putExtra("opType","copy");
            intent.putExtra("goods", goodsSource.getJSONObject(position).toString());
            activity.startActivityForResult(intent, 116);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeals one entry by its "id"; on success mHandler reloads from page 1.
     */
    public void publishGoods_remove(int position){
        try {
            String ids = goodsSource.getJSONObject(position).getString("id");
            repealGoodsSource(ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulling is disabled while selecting so the rows cannot change under the selection; leaving
     * re-enables load-more only if pages remain, e.g. _page 2 of _page_total 3 enables it, 3 of 3
     * does not. The publish button is made visible on exit regardless of user type.
     */
    public void setDeleteMode(boolean deleteMode) {
        _deleteMode = deleteMode;
        if(_deleteMode){
            listView.setPullRefreshEnable(false);
            listView.setPullLoadEnable(false);
            publish_Button.setVisibility(View.GONE);
        }else{
            listView.setPullRefreshEnable(true);
            if(_page < _page_total){
                listView.setPullLoadEnable(true);
            }else{
                listView.setPullLoadEnable(false);
            }
            publish_Button.setVisibility(View.VISIBLE);
        }
        initSelected();
        goodsFragmentAdapter.setDeleteMode(deleteMode);
    }

    /**
     * Returns the live array, so callers see and alter the fragment's own flags.
     */
    public boolean[] getSelected() {
        return _selected;
    }

    /**
     * Builds ids such as "12,15," from the selected rows and trims the trailing comma to "12,15";
     * with nothing selected _ids stays empty, length 0 trips the check and a toast is shown
     * instead.
     */
    public void doDelete(){
        try {
            JSONObject jsonObject;
            _ids = "";
            for (int i = 0; i < goodsSource.length(); i++) {
                if(_selected[i]){
                    jsonObject = goodsSource.getJSONObject(i);
                    _ids += jsonObject.getString("id") + ",";
                }
            }
            int length = _ids.length();
            if(length <= 1){
                CommonUtils.showToast(activity,"您尚未选中任何已发布货源！");
                return;
            }
            _ids = _ids.substring(0,length-1);
            String show = "您确定要删除选中的货源信息？";
            // Deletion is sent only after the user confirms; cancel leaves _ids unused until the
            // next doDelete rebuilds it.
            AlertDialog dialogIn = new AlertDialog.Builder(activity)
                    .setTitle("删除提醒")
                    .setMessage(show)
                    .setPositiveButton("确定",  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            delGoodsSource();
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton("取消",  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialogIn.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests page _page for the user's id; a JSONException reading userId aborts before any
     * request is sent.
     */
    private void getMyGoodsSourceList() {
        try {
            RequestParams params = new RequestParams();
            String userId = activity.userInfo.getString("userId");
            params.put("userId", userId);
            params.put("page", "" + _page);

            // Cancels any request still running, then sets _what before sending, so the shared
            // handler tags this response as a list page.
            HttpUtil.cancelRequests(activity);
            System.out.println("getMyGoodsSourceList---->" + ConfigInfo.method_getMyGoodsSourceList);
            System.out.println("getMyGoodsSourceList---->" + params.toString());
            _what = Handler_Message_getMyGoodsSourceList_ok;
            HttpUtil.get(ConfigInfo.method_getMyGoodsSourceList, params, asyncHttpResponseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the comma-separated _ids appended directly to the delete URL.
     */
    private void delGoodsSource() {
        HttpUtil.cancelRequests(activity);
        System.out.println("delGoodsSource---->" + ConfigInfo.method_goodsSourceDel + _ids );
        _what = Handler_Message_delGoodsSource_ok;
        HttpUtil.get(ConfigInfo.method_goodsSourceDel + _ids, asyncHttpResponseHandler);
    }

    private void repealGoodsSource(String ids) {
        HttpUtil.cancelRequests(activity);
        System.out.println("repealGoodsSource---->" + ConfigInfo.method_goodsSourceRepeal + ids );
        _what = Handler_Message_repealGoodsSource_ok;
        HttpUtil.get(ConfigInfo.method_goodsSourceRepeal + ids, asyncHttpResponseHandler);
    }

    /**
     * Shared by all three requests; onSuccess only forwards the raw body with the current _what so
     * parsing and view updates run in mHandler.
     */
    private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            System.out.println("货源---->asyncHttpResponseHandler---->onSuccess---->" + content);
            Message message = mHandler.obtainMessage();
            message.what = _what;
            message.obj = content;
            mHandler.sendMessage(message);
        }

        @Override
        public void onFailure(Throwable error) {
            System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
            CommonUtils.showToast(activity, getResources().getString(R.string.connect_failed));
            // A failed load-more rolls _page back, e.g. a load-more that raised _page to 3 returns
            // it to 2 so the next pull asks for page 3 again; delete and repeal failures only show
            // the toast.
            if (_what == Handler_Message_getMyGoodsSourceList_ok && _page > 1) {// 下次再取这一页
                _page--;
            }
            // Ends any running refresh or load-more animation so the list does not stay stuck in
            // its loading state.
            onLoad();
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject resObj;
            int status;
            switch (msg.what) {
                case Handler_Message_getMyGoodsSourceList_ok:
                    try {
                        resObj = new JSONObject((String) msg.obj);
                        status = resObj.getInt("status");
                        if (status == ConfigInfo.webStatus_ok) {
                            JSONObject data = resObj.getJSONObject("data");
                            flushListShow(data);
                        }else{
                            CommonUtils.showErr(activity, resObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Called for every list response, including error statuses and unparsable
                    // bodies, to stop the pull indicators.
                    onLoad();
                    if(_first){
                        activity.refreshOrderNum();
                        _first = false;
                    }
                    break;
                case Handler_Message_delGoodsSource_ok:
                    try {
                        resObj = new JSONObject((String) msg.obj);
                        status = resObj.getInt("status");
                        if (status == ConfigInfo.webStatus_ok) {
                            // A successful delete reloads from page 1, which also rebuilds
                            // goodsSource from scratch.
                            refreshGoods();
                        }else{
                            CommonUtils.showErr(activity, resObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case Handler_Message_repealGoodsSource_ok:
                    try {
                        resObj = new JSONObject((String) msg.obj);
                        status = resObj.getInt("status");
                        if (status == ConfigInfo.webStatus_ok) {
                            refreshGoods();
                        }else{
                            CommonUtils.showErr(activity, resObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Page 1 replaces the list and later pages append to it. Load-more is turned on from page 1
     * only when total exceeds 1 and the page came back full, e.g. total 3, pageSize 10, 10 rows;
     * it is turned off once _page reaches total. A total of 0 shows the empty view.
     */
    private void flushListShow(JSONObject data) {
        try {
            _page_total = data.getInt("total");
            _pageSize = data.getInt("pageSize");
            if (_page == 1) {// 刷新的第一页到了才换掉旧的列表
                goodsSource = new JSONArray();
            }

            if (_page_total != 0) {
                nullLinearLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                JSONArray rows = data.getJSONArray("rows");
                int length = rows.length();
                if (_page == 1 && _page_total > 1 && length == _pageSize) {
                    listView.setPullLoadEnable(true);
                } else if (_page >= _page_total) {
                    listView.setPullLoadEnable(false);
                }
                JSONObject jsonObject;
                for (int i = 0; i < length; i++) {
                    jsonObject = rows.getJSONObject(i);
                    goodsSource.put(jsonObject);
                }

                goodsFragmentAdapter.refreshData(goodsSource);
                // Asks the activity to leave delete mode whenever new rows are shown.
                activity.closeDeleteMode();
            } else {
                listView.setVisibility(View.GONE);
                nullLinearLayout.setVisibility(View.VISIBLE);
                activity.nullMode();
            }
            // Re-applied after every load so admins keep the null mode and a hidden publish
            // button.
            if (activity.userType == ConfigInfo.UserType_company_admin || activity.userType ==ConfigInfo.UserType_team_admin) {
                activity.nullMode();
                publish_Button.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Message code of the request most recently sent; set by each request method just before
     * HttpUtil.get.
     */
    public int _what = Handler_Message_getMyGoodsSourceList_ok;

    @Override
    public void onRefresh() {
        // The 200 ms delayed post lets the pull gesture finish before page 1 is requested.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("onRefresh---->");
                refreshGoods();
            }
        }, 200);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("onLoadMore---->");
                loadMoreGoods();
            }
        }, 200);
    }

    private void refreshGoods() {
        _page = 1;
        getMyGoodsSourceList();
    }

    /**
     * When no pages remain it sends nothing and only stops the loading indicator.
     */
    private void loadMoreGoods() {
        if (_page < _page_total) {
            _page++;
            getMyGoodsSourceList();
        } else {
            onLoad();
        }
    }

    /**
     * Stops both indicators and stamps the header with the current time in the locale's format.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(new Date().toLocaleString());
    }

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!_canOp) {
                return;
            }

            switch (v.getId()) {
                case R.id.publish_goods_fragment_ok:
                    // Unverified users get the identification prompt instead of the publish
                    // screen.
                    if (checkStatus == ConfigInfo.User_checkStatus_yes) {
                        Intent intent = new Intent(activity, PublishGoodsActivity.class);
                        activity.startActivityForResult(intent, 116);
                    } else {
                        to_identification();
                    }
                    break;
            }
        }
    };

    /**
     * Public entry point that reloads from page 1.
     */
    public void refreshData(){
        refreshGoods();
    }

    /**
     * Confirmation dialog; "去认证" dismisses it and hands off to the activity's identification flow,
     * the other button only dismisses.
     */
    private void to_identification() {
        final MainActivity activity = (MainActivity) getActivity();
        String show = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("认证提醒").setMessage(show)
                .setPositiveButton("去认证", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.to_identification();
                    }
                }).setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }
}
