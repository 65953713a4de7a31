/*
 * Shows the goods-type list stored in InfoKeeper under "GoodsTypeInfo" and returns the chosen
 * types to the caller. The intent extras multiSelect, canNull and cargoTypeIds set the selection
 * mode, whether an empty choice may be returned, and the ids that GoodsTypeAdapter preselects. Row
 * taps go through item_click to one of three adapter selection methods. The confirm button runs
 * ok_click, which reads the adapter's selection and finishes with RESULT_OK, while the back button
 * finishes with RESULT_CANCELED.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;

import org.json.JSONArray;
import org.json.JSONException;

//选择货运类别，可单选或多选。
public class GoodsTypeChooseActivity extends Activity {
	private TopView topView;
	private ListView listView;

	/**
	 * Starts as an empty array, so if the stored JSON fails to parse, the adapter still gets a
	 * list, just with no rows.
	 */
	private JSONArray types = new JSONArray();	
	private GoodsTypeAdapter goodsTypeAdapter;

	/**
	 * Defaults are multiple selection on and an empty result refused; onCreate overrides each one
	 * only when the matching extra is present.
	 */
	private boolean multi_select = true;
	private boolean canNull = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 设置透明状态栏
		
		setContentView(R.layout.goods_type_choose);
		initView();
		// Stays empty when no cargoTypeIds extra is passed, so no row is preselected.
		String choosed = "";
		//货运类别数据从InfoKeeper中读取
		try {
			String goodsTypeInfo = InfoKeeper.getData("GoodsTypeInfo");
			types = new JSONArray(goodsTypeInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null && bundle.containsKey("multiSelect")) {
			this.multi_select = bundle.getBoolean("multiSelect");
		}
		if(bundle != null && bundle.containsKey("canNull")) {
			this.canNull = bundle.getBoolean("canNull");
		}
		if(bundle != null && bundle.containsKey("cargoTypeIds")) {
			choosed = bundle.getString("cargoTypeIds");
		}
		
		goodsTypeAdapter = new GoodsTypeAdapter(this, types, choosed);
		listView.setAdapter(goodsTypeAdapter);
	}
	
	//初始化UI
	private void initView() {
		topView = (TopView) this.findViewById(R.id.goods_type_choose_top);
		topView.setTitle(this.getResources().getString(R.string.goods_type_choose));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		topView.setRightShow("确定");
		topView.setRightOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ok_click();
			}
		});

		listView = (ListView) this.findViewById(R.id.goods_type_choose_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				item_click(position);
			}
		});
	}
	
	//确定
	private void ok_click() {
		//如果当前未选择，可空时返回空值，否则提示选择。
		JSONArray select = goodsTypeAdapter.getSelectInfo();
		// With nothing selected and canNull set, the caller still gets RESULT_OK with an empty
		// string, under "types" in multi mode or "type" in single mode; otherwise a toast asks for
		// a choice and the screen stays open.
		if(select.length() == 0) {
			if(canNull) {	//这种情况下可空
				Intent data = new Intent();
				if(multi_select) {
					data.putExtra("types", "");
				}else {
					data.putExtra("type", "");
				}
				setResult(RESULT_OK, data);
				finish();
			}else {	//否则提示选择
				CommonUtils.showToast(this, "您还没有选择任何货物类别！");				
			}
		}else {
			//进行返回。
			try {
				// Multi mode returns the whole selection as a JSON array string, and single mode
				// returns only the first selected object as a JSON object string; if that read
				// fails, the exception is printed and the screen stays open.
				Intent data = new Intent();
				if(multi_select) {
					data.putExtra("types", select.toString());
				}else {
					data.putExtra("type", select.getJSONObject(0).toString());
				}					
				setResult(RESULT_OK, data);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}	
	}
	
	//货运类别被点击，数据处理
	private void item_click(int position) {
		// In single mode, canNull chooses refreshOnlySelect over onlySelect; multi mode ignores
		// canNull here.
		if(multi_select == true) {
			goodsTypeAdapter.refreshSelect(position);
		}else if(canNull) {
			goodsTypeAdapter.refreshOnlySelect(position);
		}else {
			goodsTypeAdapter.onlySelect(position);
		}
	}	
}
