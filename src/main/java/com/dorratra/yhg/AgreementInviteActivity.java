/*
 * Works the same way as AgreementActivity but for the invite agreement: it reuses the agreement
 * layout and its view ids, sets its own title and loads ConfigInfo's invite agreement URL. Links
 * followed in the page stay in the WebView, and the back button in the top bar finishes the
 * activity.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorratra.yhg.view.TopView;

public class AgreementInviteActivity extends Activity {
	
	private TopView topView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		setContentView(R.layout.agreement);
		
		this.initView();
		
	}
	
	private void initView(){
		//top
		topView = (TopView) findViewById(R.id.agreement_top);
		topView.setTitle(getResources().getString(R.string.agreement_invite));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The id matches the user agreement screen because both inflate R.layout.agreement.
		WebView webview = (WebView)findViewById(R.id.agreement_webview);
		
		webview.loadUrl(ConfigInfo.web_inviteAgreement_url);
		
		webview.setWebViewClient(new WebViewClient(){  
			@Override  
			public void onPageFinished(WebView view, String url) {  
				super.onPageFinished(view, url);  
			}  
			
			@Override  
			public boolean shouldOverrideUrlLoading(WebView webView,  
					String url) {
				//在当前WebView中打开链接
				webView.loadUrl(url);  
				// Returning true marks the link as handled after it is loaded in place.
				return true;  
			}   
		}); 
		
	}

}
