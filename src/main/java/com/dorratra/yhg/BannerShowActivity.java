/*
 * Shows the web page named by the "url" extra in a WebView, under a top bar titled by the "title"
 * extra or, when that is missing, by the app name. The bar's back button closes the screen, and
 * links clicked in the page load into the same WebView.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorratra.yhg.view.TopView;

public class BannerShowActivity extends Activity {
	private TopView topView;
	private String _title;
	private String _url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.agreement);

		Bundle extras = getIntent().getExtras();
		// containsKey is checked so that a missing title falls back to app_name instead of a null
		// title.
		if (extras.containsKey("title")) {
			_title = extras.getString("title");
		} else {
			_title = getResources().getString(R.string.app_name);
		}
		_url = extras.getString("url");
		
		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.agreement_top);
		topView.setTitle(_title);
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webview = (WebView) findViewById(R.id.agreement_webview);
		
		webview.loadUrl(_url);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}
}
