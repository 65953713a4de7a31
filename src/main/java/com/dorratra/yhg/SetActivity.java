/*
 * Settings screen that shows the installed version with a badge when a newer build exists, and
 * offers a support call, password change, feedback, about, update and logout. The badge is first
 * set from a cached version in the InfoKeeper flags. versionLatest then sends a GET whose reply
 * passes from asyncHttpResponseHandler to mHandler, which replaces version_last and stores the
 * download URL in _url. update_click depends on that URL and calls downloadApp, whose completion
 * callback runs installApk. installApk launches the package installer only after
 * isSignedLikeThisApp has matched the archive's package name and signatures against the installed
 * app.
 */
package com.dorratra.yhg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.IDownloadUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends Activity {
	private TopView topView;
	private TextView versionTextView;
	private ImageView newImageView;
	private LinearLayout pwdLinearLayout;
	
	
	/**
	 * Filled from the server reply; _url stays empty until a reply succeeds, and update_click does
	 * nothing until then.
	 */
	private String versionName_last="";
	private int version_last;
	/**
	 * Version code of the installed app; every badge and update decision compares version_last
	 * against it.
	 */
	private int appVersion;
	private String versionName;
	private String _url="";
	private JSONObject versionInfo=null;
	/**
	 * Stays -1 when the stored userInfo cannot be parsed.
	 */
	private int userType=-1;
	
	
	private final static int RequestCode_to_FeedbackActivity=101;
	private final static int RequestCode_to_ModifyPwdActivity=102;
	private final static int RequestCode_to_AboutActivity=102;
	private final static int Handler_Message_versionLatest_ok=201;
	
	
	/**
	 * Message code stamped on each reply; versionLatest sets it before sending so the handler's
	 * switch routes the body to the version case.
	 */
	public int _what=Handler_Message_versionLatest_ok;
	/**
	 * onSuccess forwards the raw body string to mHandler for parsing; onFailure only shows a toast
	 * and leaves the version fields unchanged.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler=new AsyncHttpResponseHandler(){
	    @Override
	    public void onSuccess(String s) {
	    	System.out.println("asyncHttpResponseHandler---->onSuccess---->"+s);
	    	Message message=mHandler.obtainMessage();
	    	message.what=_what;
	    	message.obj=s;
			mHandler.sendMessage(message);
	    }
	    
	    @Override
	    public void onFailure(Throwable throwable) {
	    	System.out.println("asyncHttpResponseHandler---->onFailure---->"+throwable.getMessage());
	    	CommonUtils.showToast(SetActivity.this, getResources().getString(R.string.connect_failed));
	    }
	};
	/**
	 * On the OK status, version_last is overwritten with the server's innerVersion and the badge
	 * shows only when it is higher, e.g. innerVersion 6 against appVersion 5 shows it, 5 against 5
	 * hides it. A JSONException is only printed, and any fields assigned before the failing key
	 * keep their new values.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Handler_Message_versionLatest_ok:
					try {
						JSONObject resObj=new JSONObject((String)msg.obj);
			            int status=resObj.getInt("status");
			            
			            if(status==ConfigInfo.webStatus_ok){
			            	versionInfo=resObj.getJSONObject("data");
			            	versionName_last=versionInfo.getString("version");
			            	version_last=versionInfo.getInt("innerVersion");
			            	_url=versionInfo.getString("updateUrl");
			            	if(version_last>appVersion){
			            		newImageView.setVisibility(View.VISIBLE);
			            	}else{
			            		newImageView.setVisibility(View.INVISIBLE);
			            	}
			            }else{
			            	// Any other status is passed to showErr with the whole reply, and the
			            	// badge keeps the state set in onCreate.
			            	CommonUtils.showErr(SetActivity.this, resObj);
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
	
	/**
	 * userType must be read before initView runs, because initView uses it to decide whether the
	 * password row is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.set);
		
		try {
			// If userInfo is not valid JSON or lacks userType, the exception is only printed and
			// userType stays -1.
			String infoStr=InfoKeeper.getData("userInfo");
			JSONObject infoObj=new JSONObject(infoStr);
			userType=infoObj.getInt("userType");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		initView();
		
		// Index 4 of the stored flags is used as the latest known version code, so the badge can
		// be set before the network reply arrives.
		int[] flags=InfoKeeper.getFlagsInfo();
		version_last=flags[4];
		
        appVersion=CommonUtils.getAppVersion(this);
        versionName=CommonUtils.getAppVersionName(this);
        // Both branches set the same label text; only the badge visibility depends on the
        // comparison.
        if(version_last>appVersion){
        	versionTextView.setText("版本更新 ("+versionName+")");
        	newImageView.setVisibility(View.VISIBLE);
        }else{
        	versionTextView.setText("版本更新 ("+versionName+")");
        	newImageView.setVisibility(View.INVISIBLE);
        }
        // Called last so that newImageView and appVersion are ready when the reply is handled.
        versionLatest();
	}
	private void initView(){
		topView=(TopView)findViewById(R.id.set_top);
		topView.setTitle(getResources().getString(R.string.set));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetActivity.this.setResult(RESULT_CANCELED);
				SetActivity.this.finish();
			}
		});
		
		versionTextView=(TextView)findViewById(R.id.set_body_update_txt);
		newImageView=(ImageView)findViewById(R.id.set_body_update_new);
		pwdLinearLayout=(LinearLayout)findViewById(R.id.set_body_pwdLayout);
		// The password row is made visible only for the two admin user types; otherwise it keeps
		// the visibility set in the layout.
		if(userType==ConfigInfo.UserType_company_admin||userType==ConfigInfo.UserType_team_admin){
			pwdLinearLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void service_click(View view){
		String show="您确定要拨打客服电话 0123-45678900 ？";
        // Span indices 11 to 24 cover the 13 characters that follow the ten leading characters and
        // the space, so only the number is coloured.
        SpannableStringBuilder style=new SpannableStringBuilder(show);
        // highlight the phone number
        style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)),11,24,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        AlertDialog dialogIn=new AlertDialog.Builder(SetActivity.this)
        .setTitle("拨打电话提醒")
        .setMessage(style)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// ACTION_CALL places the call directly instead of opening the dialer, and it needs
            	// the CALL_PHONE permission.
            	Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+"012345678900"));
            	startActivity(intent);
            	dialog.dismiss();
            }
        })
        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create();
		dialogIn.show();
	}
	/**
	 * This handler and the two after it each open their screen for a result with a request code
	 * constant.
	 */
	public void pwd_click(View view){
		Intent intent = new Intent(SetActivity.this,ModifyPwdActivity.class);  
		startActivityForResult(intent, RequestCode_to_ModifyPwdActivity);
	}
	public void feedback_click(View view){
		Intent intent = new Intent(SetActivity.this,FeedbackActivity.class);  
		startActivityForResult(intent, RequestCode_to_FeedbackActivity);
	}
	public void about_click(View view){
		Intent intent = new Intent(SetActivity.this,AboutActivity.class);  
		startActivityForResult(intent, RequestCode_to_AboutActivity);
	}
	public void update_click(View view){
		// Returns silently until a successful version reply has set _url.
		if(_url==null||"".equals(_url))return;
		// By this point version_last holds the server's innerVersion, because _url is only set in
		// the same block that assigns it.
		if(version_last>appVersion){
			String show="有新版本"+versionName_last+"，您是否需要更新？";
	        AlertDialog dialogIn=new AlertDialog.Builder(SetActivity.this)
	        .setTitle("更新提醒")
	        .setMessage(show)
	        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	            	downloadApp();
	            	dialog.dismiss();
	            }
	        })
	        .setNeutralButton("狠心拒绝", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        })
	        .create();
			dialogIn.show();
		}else{
			CommonUtils.showToast(SetActivity.this, "当前已是最新版本。");
		}
	}
	public void quit_click(View view){
		String show="您确定要退出账号？";
        AlertDialog dialogIn=new AlertDialog.Builder(SetActivity.this)
        .setTitle("退出提醒")
        .setMessage(show)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// Clears the four stored login fields, then returns RESULT_OK with a quit flag;
            	// the back button returns RESULT_CANCELED with no extras.
            	dialog.dismiss();
            	InfoKeeper.setLoginInfo("", "", "", "");
            	Intent intent = new Intent();
            	intent.putExtra("quit",true);
        		setResult(RESULT_OK, intent);
        		SetActivity.this.finish();
            }
        })
        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create();
		dialogIn.show();
	}

	
	
	/**
	 * Cancels pending requests through HttpUtil, then sets _what before the GET so the reply is
	 * routed to the version case.
	 */
	private void versionLatest(){
		String url=ConfigInfo.method_versionLatest;
		System.out.println("queryUserIdenti---->"+url);
	    
        HttpUtil.cancelRequests(this.getBaseContext());
        _what=Handler_Message_versionLatest_ok;
        HttpUtil.get(url, asyncHttpResponseHandler);
	}
	
	private void downloadApp(){
		System.out.println("downloadApp---->"+_url);
		// Also rejects the literal string "null", which update_click lets through.
		if(_url==null||"".equals(_url)||"null".equals(_url))return;
		try {
			JSONArray jsonArray=new JSONArray();
			JSONObject jsonObject=new JSONObject();
			// This name must match the file that installApk looks for under ConfigInfo.sd_path;
			// installation is started only from onDownloadDone.
			jsonObject.put("name", "update.apk");
			jsonObject.put("path", _url);
			jsonArray.put(jsonObject);
			
			IDownloadUtil downloadUtil=new IDownloadUtil() {
				@Override
				public void onDownloadDone() {
					CommonUtils.showToast(SetActivity.this, "下载完毕!");
					installApk();
				}
			};
			downloadUtil.downloadToSdcard(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * There are three outcomes: a toast when the file is missing, a toast when the signature check
	 * fails, or an ACTION_VIEW intent with the APK MIME type that hands the file to the system
	 * installer.
	 */
	private void installApk(){
		File file=new File(ConfigInfo.sd_path+"update.apk");
		if(!file.exists()){
			CommonUtils.showToast(this, "安装包不经存在！");
		}else if(!isSignedLikeThisApp(file)){
			CommonUtils.showToast(this, "安装包签名校验失败！");
		}else{
			Intent intent=new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	/**
	 * Reads the archive's signatures without installing it. It rejects an unparsable archive, one
	 * with no signatures, or one whose package name differs from this app. Arrays.equals then
	 * requires the same signatures, in the same order and count, as the installed package; for
	 * example, a one-signature archive checked against a two-signature install fails.
	 */
	private boolean isSignedLikeThisApp(File file){
		PackageManager pm=getPackageManager();
		PackageInfo archive=pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if(archive==null||archive.signatures==null||archive.signatures.length==0||!getPackageName().equals(archive.packageName)){
			return false;
		}
		try {
			PackageInfo installed=pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures!=null&&Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
