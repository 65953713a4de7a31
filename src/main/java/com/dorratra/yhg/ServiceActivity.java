/*
 * Service menu screen: the back button cancels and closes, and each public click method opens a
 * target screen for a result. The five roadside categories all open MapActivity under one request
 * code and differ only by the "type" extra taken from ConfigInfo. The two other buttons open their
 * own screens with their own codes.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dorratra.yhg.config.ConfigInfo;
import com.dorratra.yhg.view.TopView;

public class ServiceActivity extends Activity {
	/**
	 * Shared by all five map launches, so the request code alone can't tell which category was
	 * opened; only the "type" extra sent with the intent differs.
	 */
	private static final int RequestCode_to_MapActivity = 102;
	private static final int RequestCode_to_ZhengGuanDianActivity = 101;
	private static final int RequestCode_to_KuaibaoActivity = 103;
	private TopView topView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.service);
		initView();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.service_top);
		topView.setTitle(getResources().getString(R.string.service));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Each click method takes a View so it can act as a view's click handler. None of them reads
	 * the view.
	 */
	public void zgd_click(View view) {
		Intent intent = new Intent(this, ZhengGuanDianActivity.class);
		startActivityForResult(intent, RequestCode_to_ZhengGuanDianActivity);
	}

	public void kuaibao_click(View view) {
		Intent intent = new Intent(this, KuaibaoActivity.class);
		startActivityForResult(intent, RequestCode_to_KuaibaoActivity);
	}

	/**
	 * The five map launches below differ only in which ConfigInfo service type is put under
	 * "type".
	 */
	public void repair_click(View view) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("type", ConfigInfo.Service_type_garage);
		startActivityForResult(intent, RequestCode_to_MapActivity);
	}

	public void hotel_click(View view) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("type", ConfigInfo.Service_type_hotel);
		startActivityForResult(intent, RequestCode_to_MapActivity);
	}

	public void gas_click(View view) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("type", ConfigInfo.Service_type_gasStation);
		startActivityForResult(intent, RequestCode_to_MapActivity);
	}

	public void drugstore_click(View view) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("type", ConfigInfo.Service_type_drugstore);
		startActivityForResult(intent, RequestCode_to_MapActivity);
	}

	public void bank_click(View view) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("type", ConfigInfo.Service_type_bank);
		startActivityForResult(intent, RequestCode_to_MapActivity);
	}
}
