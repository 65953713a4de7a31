/*
 * Picks one address level. With province and city extras it lists that city's districts, with
 * province alone that province's cities, and otherwise all provinces. The tapped name is kept in
 * result and highlighted through AddressSingleAdapter, and a selected extra preselects a matching
 * entry. ok_click returns result under the info key; it stays 不限 when nothing is tapped.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressSingleChooseActivity extends Activity {

	private TextView title_TextView;
	private ListView listView;
	private AddressSingleAdapter addressAdapter;
	
	private String province = "";
	private String city = "";
	/**
	 * This is the value returned when nothing is tapped or when the selected extra is empty.
	 */
	private String result = "不限";
	
	private List<String> list = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		setContentView(R.layout.address_single_choose);
		
		// initView must run before the extras are read, because the branches below set text on the
		// title view it finds.
		this.initView();
		
		//获取传递过来的数据
		Bundle bundle = this.getIntent().getExtras();
		// A city extra without a province falls through to the province list.
		if(bundle != null && bundle.containsKey("province")){
			this.province = bundle.getString("province");
			if(bundle.containsKey("city")){
				this.city = bundle.getString("city");
				
				title_TextView.setText("请选择区");
				list = AddressUtils.getDistrictList(this.province,this.city);
				
			}else {
				title_TextView.setText("请选择城市");
				list = AddressUtils.getCityList(this.province);
			}
		}else {
			title_TextView.setText("请选择省份");
			list = AddressUtils.getProvinceList();
		}
		
		addressAdapter = new AddressSingleAdapter(this,list);
		listView.setAdapter(addressAdapter);
		
		if(bundle != null){
			if(bundle.containsKey("selected")){
				this.result = bundle.getString("selected");
				// A null, empty or literal "null" selection becomes 不限; a name not in the list is
				// kept as result but leaves the highlight at its default row.
				if(result == null || "".equals(result) || "null".equals(result)){
					this.result = "不限";
				}else{
					for (int i = 0; i < list.size(); i++) {
						if(this.result.equals(list.get(i))){
							addressAdapter.refreshData(null, i);
							break;
						}
					}
				}
			}
		}
		
	}
	
	private void initView(){
		title_TextView = (TextView) findViewById(R.id.address_single_choose_title);
		listView = (ListView) findViewById(R.id.address_single_choose_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// list is the same list handed to the adapter, so the position indexes it
				// directly.
				result = list.get(position);
				addressAdapter.refreshData(null, position);
			}
		});
		
	}
	
	//ok
	public void ok_click(View v){
		// Only an empty string is rejected; the default 不限 passes.
		if("".equals(result)){
			CommonUtils.showToast(this, "您需要先选择一个目标!");
			return;
		}
		//传递返回数据
		Intent data = new Intent();
		data.putExtra("info", result);
		setResult(RESULT_OK, data);
		finish();
	}
	//cancel
	public void cancel_click(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
}
