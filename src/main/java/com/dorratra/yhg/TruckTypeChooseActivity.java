/*
 * Lets the user pick a truck type from the list cached in InfoKeeper under "TruckTypeInfo". When
 * the canNull extra is true, a "不限" entry with an empty id is appended. A "carTypeId" extra
 * preselects the row with that id. The activity owns _selected and hands it to the adapter after
 * each change. ok_click returns the chosen object under "info" with RESULT_OK.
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

import com.dorratra.yhg.common.InfoKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**车辆类型选择界面*/
public class TruckTypeChooseActivity extends Activity {
	private ListView listView;
	private TruckTypeAdapter truckTypeAdapter;
	/**
	 * When false, taps keep a single choice and ok_click returns one object instead of an array.
	 */
	private boolean _multiSelect=false;//多选
	private JSONArray _data;//全部车辆类型
	private boolean[] _selected;//选中的车辆类型
	private boolean canNull=false;//能否不限

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
		setContentView(R.layout.truck_type_choose);
		initView();
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey("canNull")){
				canNull=bundle.getBoolean("canNull");
			}
		}
		try {
			String infoString=InfoKeeper.getData("TruckTypeInfo");
			// A missing cache yields an empty list, or just the "不限" row when canNull is set.
			_data=new JSONArray(infoString==null?"[]":infoString);//车型尚未取到时列表为空
			if(canNull){
				JSONObject obj=new JSONObject();
				//id为空
				obj.put("id", "");
				obj.put("name", "不限");
				// Appended last, so "不限" is always the final row.
				_data.put(obj);
			}
			initSelected();
			truckTypeAdapter=new TruckTypeAdapter(this, _data);
			listView.setAdapter(truckTypeAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(bundle!=null){
			if(bundle.containsKey("carTypeId")){
				String carTypeId=bundle.getString("carTypeId");
				// A null or empty id preselects nothing, so the "不限" row is never preselected this
				// way.
				if(carTypeId==null||"".equals(carTypeId))return;
				for (int i = 0; i < _data.length(); i++) {
					try {
						String default_id=_data.getJSONObject(i).getString("id");
						if(default_id.equals(carTypeId)){
							_selected[i]=true;
							truckTypeAdapter.setSelected(_selected);
							// Stops at the first matching id, so duplicate ids select only the
							// earliest row.
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void initSelected() {
		_selected=new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i]=false;
		}
	}
	
	private void initView(){
		listView=(ListView)findViewById(R.id.truck_type_choose_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In single-select mode, a fresh array clears the old choice first. Tapping the
				// already chosen row therefore keeps it chosen.
				if(!_multiSelect){
					initSelected();
				}
				// In multi-select mode the tap toggles the row; single-select behaviour is covered
				// above.
				_selected[position]=!_selected[position];
				truckTypeAdapter.setSelected(_selected);
			}
		});
	}
	
	/**确定*/
	public void ok_click(View v){
		Intent intent=new Intent();
		JSONArray jsonArray=new JSONArray();
		try {
			for (int i = 0; i < _data.length(); i++) {
				if(_selected[i]){
					JSONObject jsonObject=_data.getJSONObject(i);
					jsonArray.put(jsonObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With nothing selected the screen stays open and returns no result.
		if(jsonArray.length()<1)return;
		
		if(_multiSelect){
			intent.putExtra("info", jsonArray.toString());
		}else{
			try {
				// Single mode returns only the first selected object, e.g. choosing 不限 returns
				// {"id":"","name":"不限"}.
				intent.putExtra("info", jsonArray.getJSONObject(0).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	/**取消*/
	public void cancel_click(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
}
