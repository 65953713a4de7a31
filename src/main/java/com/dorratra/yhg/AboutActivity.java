/*
 * Shows the about screen: a title bar whose back button closes it with RESULT_CANCELED, and a text
 * line with the app's version name read through CommonUtils.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.view.TopView;

/**
 * @ClassName: AboutActivity
 * @Description: 关于界面
 */

public class AboutActivity extends Activity {

	private TopView topView;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.about);

		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.about_top);
		topView.setTitle(getResources().getString(R.string.about));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AboutActivity.this.setResult(RESULT_CANCELED);
				AboutActivity.this.finish();
			}
		});

		textView = (TextView) findViewById(R.id.about_version);
		// The version name is read from the application context and shown after the label 版本：, so
		// a version name of 1.2 shows as 版本：1.2.
		String version = CommonUtils.getAppVersionName(this.getApplicationContext());
		textView.setText("版本：" + version);
	}

}
