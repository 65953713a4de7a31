/*
 * Runs a linked three-level picker of province, city and district lists and returns the chosen
 * names to the caller. onCreate reads the starting names and the noDistrict and hasAll flags from
 * the intent extras, then wires the list views. flushAddress then rebuilds every list and replays
 * clicks to restore the starting names. Each selection rebuilds only the levels below it, resets
 * them to 不限, and then rewrites the address line. The three name fields, lists and adapters are
 * shared state that these methods keep in step, and ok_click validates the names and sends them
 * back.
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
import com.dorratra.yhg.fragment.AddressAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddressChooseActivity extends Activity {
	
	private ListView listView_province;
	private ListView listView_city;
	private ListView listView_district;
	
	private TextView addr_TextView;
	private TextView tab_district_TextView;
	
	private AddressAdapter addressAdapter_province;
	private AddressAdapter addressAdapter_city;
	private AddressAdapter addressAdapter_district;
	
	//默认所有都为不限
	private String province = "不限";
	private String city = "不限";
	private String district = "不限";
	
	//默认有区县
	private boolean noDistrict = false;
	//默认有不限
	private boolean hasAll = true;
	//省、市、区县
	private List<String> provinceList = new ArrayList<String>();
	/**
	 * Each list is replaced, not changed in place, when its level is refreshed, and it is the same
	 * list given to that level's adapter, so click positions index straight into it.
	 */
	private List<String> cityList = new ArrayList<String>();
	private List<String> districtList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which is why
		// this line comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		setContentView(R.layout.address_choose);
		
		//获取传递过来的数据
		Bundle bundle = this.getIntent().getExtras();
		// The names are read nested: city is read only when province is present, and district only
		// when city is too, so a city extra on its own is ignored.
		if(bundle != null){
			if(bundle.containsKey("province")){
				this.province = bundle.getString("province");
				if(bundle.containsKey("city")){
					this.city = bundle.getString("city");
					if(bundle.containsKey("district")){
						this.district = bundle.getString("district");
					}
				}		
			}
		}
		
		if(bundle != null){
			//只有省级或者没有区县级
			if(bundle.containsKey("noDistrict")){
				// When true, initView hides the district list and its tab, and the refreshes and
				// ok_click skip the district level.
				this.noDistrict = bundle.getBoolean("noDistrict");
			}
		}
		
		if(bundle != null){
			if(bundle.containsKey("hasAll")){
				// hasAll is passed to every AddressUtils list call and every adapter; when it is
				// false, ok_click rejects 不限 or an empty name at each shown level.
				this.hasAll = bundle.getBoolean("hasAll");
			}
		}
		
		//init view
		this.initView();
		//刷新省市区联动列表和展示地址
		flushAddress(province,city,district);
		
	}
	
	private void initView(){
		//地址
		addr_TextView = (TextView) findViewById(R.id.address_choose_show);
		//区县标
		tab_district_TextView = (TextView) findViewById(R.id.address_choose_tab_district);
		//省级列表
		listView_province = (ListView) findViewById(R.id.address_choose_list_province);
		listView_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				//处理选择省级操作
				province_Selected(position);
			}
		});
		//城市列表
		listView_city = (ListView) findViewById(R.id.address_choose_list_city);
		listView_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				//处理选择市级操作
				city_Selected(position);
			}
		});
		
		//区县列表
		listView_district = (ListView) findViewById(R.id.address_choose_list_district);
		// With noDistrict no listener is attached and the refreshes never build
		// addressAdapter_district, so district_Selected cannot run and district keeps its initial
		// or passed-in value.
		if(noDistrict){
			listView_district.setVisibility(View.GONE);
			tab_district_TextView.setVisibility(View.GONE);
		}else {
			listView_district.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					//处理选择区县级操作
					district_Selected(position);
				}
			});
		}
		
	}
	

	public void ok_click(View v){
		//是否可以全为不限
		if(!hasAll){
			// These checks run only when hasAll is false; otherwise any mix of names is returned,
			// including all 不限.
			if("".equals(province) || "不限".equals(province)){
	    		CommonUtils.showToast(this, "请选择“所属省”！");
	    		return;
			}

			if("".equals(city) || "不限".equals(city)){
				CommonUtils.showToast(this, "请选择“所属市”！");
				return;
			}		

			if(!noDistrict){
				if("".equals(district) || "不限".equals(district)){
					CommonUtils.showToast(this, "请选择“所属区”！");
					return;
				}
			}			
		}

		
		//传递返回数据
		Intent data = new Intent();
		// Results go back under the same three keys that onCreate reads, so a caller can pass them
		// in again to reopen the picker at the same place.
		data.putExtra("province", province);
		data.putExtra("city", city);
		data.putExtra("district", district);
		setResult(RESULT_OK, data);
		finish();
	}
	
	public void cancel_click(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	//处理选择省级操作
	private void province_Selected(int position){
		//获取选择值
		province = provinceList.get(position);
		//刷新省级列表
		addressAdapter_province.refreshData(null, position);
		//刷新城市列表
		refresh_city();
		//刷新地址展示
		refresh_show();
	}
	
	//处理选择市级操作
	private void city_Selected(int position){
		//获取选择值
		city = cityList.get(position);
		//刷新市级列表
		addressAdapter_city.refreshData(null, position);
		// Like province_Selected, this rebuilds the lower level before refresh_show, so the text
		// never shows a district left over from the previous city.
		if(!noDistrict){
			//刷新区县列表
			refresh_district();
		}
		//刷新地址展示
		refresh_show();
	}
	
	//处理选择区县级操作
	private void district_Selected(int position){
		//获取选择值
		district = districtList.get(position);
		//刷新区县列表
		addressAdapter_district.refreshData(null, position);
		//刷新地址展示
		refresh_show();
	}
	
	//刷新省级列表
	private void refresh_province(){
		
		//全部初始化为不限
		province = "不限";
		// province has just been reset to 不限, so the city and district queries below also use 不限
		// as their parent.
		provinceList = AddressUtils.getProvinceList(hasAll);
		addressAdapter_province = new AddressAdapter(this,provinceList,hasAll);
		listView_province.setAdapter(addressAdapter_province);		
		
		//刷新城市列表
		city = "不限";
		cityList = AddressUtils.getCityList(province,hasAll);
		addressAdapter_city = new AddressAdapter(this,cityList,hasAll);
		listView_city.setAdapter(addressAdapter_city);
		
		//刷新区县列表
		if(!noDistrict){
			// The district is reset only when the district level is in use.
			district = "不限";
			districtList = AddressUtils.getDistrictList(province,city,hasAll);
			addressAdapter_district = new AddressAdapter(this,districtList,hasAll);
			listView_district.setAdapter(addressAdapter_district);
		}
		
	}
	
	//刷新城市列表
	private void refresh_city(){

		// Called after a province change: city and, when shown, district go back to 不限 and their
		// lists are fetched again for the new province, so a city chosen under the old province
		// cannot survive.
		city = "不限";
		cityList = AddressUtils.getCityList(province,hasAll);
		addressAdapter_city = new AddressAdapter(this,cityList,hasAll);
		listView_city.setAdapter(addressAdapter_city);
		if(!noDistrict){
			//刷新区县列表
			district = "不限";
			districtList = AddressUtils.getDistrictList(province,city,hasAll);
			addressAdapter_district = new AddressAdapter(this,districtList,hasAll);
			listView_district.setAdapter(addressAdapter_district);
		}
		
	}
	
	//刷新区县列表
	private void refresh_district(){
		
		// Called after a city change, this rebuilds the district list for the current province and
		// city.
		district = "不限";
		districtList = AddressUtils.getDistrictList(province,city,hasAll);
		addressAdapter_district = new AddressAdapter(this,districtList,hasAll);
		listView_district.setAdapter(addressAdapter_district);
		
	}
	
	//刷新地址展示
	private void refresh_show(){
		// A level is appended only when every level above it is chosen. For example, P, 不限, D
		// shows "P"; P, C, D shows "P C D"; a province of 不限 shows just "不限".
		String show = province;
		
		if("不限".equals(province)){
			show = "不限";
		}else{
			if(!"不限".equals(city)){
				show += ((" ")+ city);
				if(!"不限".equals(district)){
					show += ((" ")+ district);
				}
			}
		}
		
		addr_TextView.setText(show);
	}
	
	
	//根据值定位
	private void flushAddress(String province,String city,String district){
		// The parameters hold the requested names, while refresh_province has just reset the
		// same-named fields to 不限; only the *_Selected calls below set those fields again.
		refresh_province();
		if(province == null || "".equals(province) || "不限".equals(province)){
			return;
		}
		
		//处理选择省级操作
		for (int i = 0; i < provinceList.size(); i++) {
			String s = provinceList.get(i);
			if(s.equals(province)){
				province_Selected(i);
				if(city == null || "".equals(city) || "不限".equals(city)){
					return;
				}
				//处理选择市级操作
				for (int j = 0; j < cityList.size(); j++) {
					String c = cityList.get(j);
					if(c.equals(city)){
						city_Selected(j);
						if(district == null || "".equals(district) || "不限".equals(district)){
							return;
						}
						//处理选择区县级操作
						for (int k = 0; k < districtList.size(); k++) {
							String d = districtList.get(k);
							if(d.equals(district)){
								district_Selected(k);
								return;
							}
						}
						// The search stops after the first match at each level, even when the
						// deeper name was missing.
						return;
					}
				}
				return;
			}
		}
		
	}

}
