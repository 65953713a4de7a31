/*
 * Collects a price quote from an EditText and returns it to the caller as a double extra named
 * "price" with RESULT_OK, or returns RESULT_CANCELED when cancel is tapped. ok_click checks the
 * format first, then the range, before it finishes.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorratra.yhg.common.CommonUtils;

public class PriceActivity extends Activity {

	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置为无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.price);
		initView();
	}

	private void initView() {
		editText = (EditText) findViewById(R.id.price_price);
	}

	public void ok_click(final View view) {
		String priceStr = editText.getText().toString().trim();
		// The format is checked before parseDouble, so empty or non-numeric text is turned away
		// with a toast instead of throwing NumberFormatException.
		if (!CommonUtils.checkNumberDecimal(priceStr)) {
			CommonUtils.showToast(PriceActivity.this, "请输入您的报价!");
			return;
		}
		double price = Double.parseDouble(priceStr);
		// Accepted quotes satisfy 0 < price <= 10000: "0" is rejected here, "10000" passes, and
		// "10000.5" is rejected by the next check.
		if (price <= 0) {
			CommonUtils.showToast(PriceActivity.this, "您的报价必须大于零!");
			return;
		}
		if (price > 10000) {
			CommonUtils.showToast(PriceActivity.this, "您的报价不能超过一万元/吨!");
			return;
		}

		Intent intent = new Intent();
		// Stored as a double, so the caller must read it back with getDoubleExtra("price", ...).
		intent.putExtra("price", price);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancel_click(final View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
