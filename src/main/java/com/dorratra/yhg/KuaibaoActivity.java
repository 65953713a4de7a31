/*
 * Static content screen: it inflates the kuaibao layout, sets its title from resources and gives
 * the header a back button that closes it with RESULT_CANCELED.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorratra.yhg.view.TopView;

public class KuaibaoActivity extends Activity {
	private TopView topView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.kuaibao);
		initView();
	}
	private void initView(){
		topView = (TopView)findViewById(R.id.kuaibao_top);
		topView.setTitle(getResources().getString(R.string.kuaibao));
		topView.setLeftShow(R.drawable.back_button);
		// The back button is the only handler set here, and it always reports a cancel to the
		// caller.
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
