/*
 * Static help screen for upgrading to a company account. It shows a layout under a titled TopView
 * whose back button closes the screen with RESULT_CANCELED.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorratra.yhg.view.TopView;

/**升级为企业的帮助界面*/
public class UpdateToCompanyHelpActivity extends Activity{

	private TopView topView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.update_to_company_help);
        initView();
	}

	/**
	 * The back button is the only handler set here; it reports RESULT_CANCELED whenever this
	 * screen is left that way.
	 */
	private void initView(){
		topView=(TopView)findViewById(R.id.update_to_company_help_top);
		topView.setTitle(this.getResources().getString(R.string.update_to_company_help));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
