/*
 * Static help screen for placing orders: it shows the help_xiadan layout under a TopView whose
 * title comes from string resources and whose back button finishes with RESULT_CANCELED.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.dorratra.yhg.view.TopView;

//下单，使用帮助
public class HelpXiadanActivity extends Activity {
	private TopView topView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window calls must come before setContentView, because requestWindowFeature throws
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 设置透明状态栏
		
		setContentView(R.layout.help_xiadan);
		initView();
	}
	
	//初始化UI
	private void initView() {
		topView = (TopView) this.findViewById(R.id.help_xiadan_top);
		topView.setTitle(this.getResources().getString(R.string.help_xiadan));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
