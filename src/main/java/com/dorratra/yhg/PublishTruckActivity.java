/*
 * Runs the form for publishing a truck source: a start address, up to five destinations, truck or
 * truck type, cargo types, loading date, optional price and car count. Each picker is a separate
 * activity started for a result, and onActivityResult stores the choice, sets that item's state
 * flag and calls checkState to recolour the confirm button. In copy mode a passed truck JSON
 * pre-fills the form; in show mode the same data is shown read-only with a share button. ok_click
 * calls carsourceSave, which posts JSON through HttpUtil; the reply reaches mHandler, which
 * finishes with RESULT_OK on success.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.common.TimeActivity;
import com.dorratra.yhg.fragment.Address_Fragment;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishTruckActivity extends Activity {
	
	
	private TopView 		topView;//头布局
	private Button 			okButton;//确定按钮
	private TextView 		originTextView;//起点文字
	private ImageView		addImageView;//目的地添加按钮
	/**
	 * The destination rows, the dividers between them and their texts share one index, slot i
	 * matching destinations[i].
	 */
	private LinearLayout[]	destinationLinearLayout = new LinearLayout[5];
	private View[]			destinationIntervalView = new View[5];
	private TextView[]		destinationTextView = new TextView[5];
	private TextView		timeTextView;//时间文字
	private TextView		typeTextView;//货物类型文字
	private TextView		truckTypeTextView;//车辆类型文字
	private EditText		priceEditText;//运价输入框
	private EditText		carNumEditText;//车数输入框
	private ImageView		originCanOpImageView;//起点选择箭头
	private ImageView		truckCanOpImageView;//车辆选择箭头
	private ImageView		typeCanOpImageView;//货物类型选择箭头
	private ImageView		timeCanOpImageView;//时间选择箭头
	
	/**
	 * Request codes passed to startActivityForResult, which onActivityResult uses to tell the
	 * pickers' results apart.
	 */
	private static final int RequestCode_to_origin = 101;
	private static final int RequestCode_to_destination = 102;
	private static final int RequestCode_to_time = 103;
	private static final int RequestCode_to_goodsType = 104;
	private static final int RequestCode_to_truck = 105;
	private static final int RequestCode_to_truckType = 106;

	/**
	 * One flag per form item; the five selection flags are set only by a picker result or by copy
	 * mode, and priceState and carNumState are recomputed by checkState.
	 */
	private boolean originState = false;
	private boolean destinationState = false;
	private boolean typeState = false;
	private boolean timeState = false;
	private boolean truckTypeState = false;
	private boolean priceState = false;
	private boolean carNumState = false;

	private static final int DestinationNum = 5;
	/**
	 * Slot that the pending destination result will fill, from 0 to DestinationNum-1.
	 */
	private int destinationIndex = 0;// 记录当前已经编辑过的目的地序号
	/**
	 * Highest filled destination slot, -1 when there are none; slots 0..lastIndex stay contiguous
	 * because delete shifts later slots down.
	 */
	private int lastIndex =-1;
	/**
	 * Each row holds province, city and district; an empty province marks an unused slot.
	 */
	private String[][] destinations = {{"","",""},{"","",""},{"","",""},{"","",""},{"","",""}};// 目的地地址列表
	private String[] origins = {"","",""};// 起点地址列表
	private Address_Fragment address_Fragment = null;
	private JSONArray types;// 货物类型列表
	private JSONObject truck;// 车辆
	private JSONObject _truckSource;//分享时用到
	/**
	 * Any value other than copy or show leaves the form in its add layout, so modify gets no
	 * separate handling here.
	 */
	private String opType = opType_add;//操作类型  
	/**
	 * Every click handler checks this first; show mode clears it for good, and time_click clears
	 * it until its result returns.
	 */
	private boolean _canOp = true;//控制是否可操作
	/**
	 * Holds the ids as a comma-wrapped list, such as ",3,7,", when built from the goods-type
	 * picker.
	 */
	private String _cargoTypeIds = "";
	private String _carTypeId = "";
	
	public static final String opType_add = "add";
	public static final String opType_modify = "modify";
	public static final String opType_show = "show";
	public static final String opType_copy = "copy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.publish_truck);
		initView();
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null&&bundle.containsKey("opType")){
			opType = bundle.getString("opType");
			// Copy pre-fills every selection and marks the five picker items done, so only price
			// and count are left to check.
			if(opType_copy.equals(opType)){
				String truckStr = bundle.getString("truck");
				JSONObject truck;
				try {
					truck = new JSONObject(truckStr);
					flushData(truck);
					truckTypeState = true;
					timeState = true;
					
					typeState = true;
					destinationState = true;
					originState = true;
					
					// The flags are set after flushData, so this call, rather than the text
					// watcher fired by setText, is what can turn the button orange.
					checkState();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(opType_show.equals(opType)){
				// Show mode disables every handler through _canOp and also hides the confirm, add
				// and arrow controls so nothing looks editable.
				_canOp = false;
				topView.setTitle(getResources().getString(R.string.truck_source_desc));
				okButton.setVisibility(View.GONE);
				addImageView.setVisibility(View.GONE);
				
				priceEditText.setEnabled(false);
				carNumEditText.setEnabled(false);
				
				originCanOpImageView.setVisibility(View.GONE);
				truckCanOpImageView.setVisibility(View.GONE);
				typeCanOpImageView.setVisibility(View.GONE);
				timeCanOpImageView.setVisibility(View.GONE);
				
				topView.setRightShow(R.drawable.share);
				topView.setRightOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						share();
					}
				});
				
				String truckStr = bundle.getString("truck");
				try {
					_truckSource = new JSONObject(truckStr);
					flushData(_truckSource);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	private void initView() {
		topView = (TopView) this.findViewById(R.id.publish_truck_top);
		topView.setTitle(getResources().getString(R.string.publish_truck_source));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When an address fragment is open, back closes only the fragment; otherwise the
				// activity ends with RESULT_CANCELED.
				if(address_Fragment==null){
					setResult(RESULT_CANCELED);
					finish();
				}else{
					FragmentManager fm = getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.remove(address_Fragment);
					transaction.commit();
					address_Fragment = null;
				}
			}
		});
		
		okButton = (Button) this.findViewById(R.id.publish_truck_ok);
		addImageView = (ImageView)this.findViewById(R.id.publish_truck_body_destination_add);
		
		destinationLinearLayout[0] = (LinearLayout) this.findViewById(R.id.publish_truck_body_destination);
		destinationLinearLayout[1] = (LinearLayout) this.findViewById(R.id.publish_truck_body_destination_2);
		destinationLinearLayout[2] = (LinearLayout) this.findViewById(R.id.publish_truck_body_destination_3);
		destinationLinearLayout[3] = (LinearLayout) this.findViewById(R.id.publish_truck_body_destination_4);
		destinationLinearLayout[4] = (LinearLayout) this.findViewById(R.id.publish_truck_body_destination_5);
		
		destinationIntervalView[0] = (View) this.findViewById(R.id.publish_truck_body_destination_v1);
		destinationIntervalView[1] = (View) this.findViewById(R.id.publish_truck_body_destination_v2);
		destinationIntervalView[2] = (View) this.findViewById(R.id.publish_truck_body_destination_v3);
		destinationIntervalView[3] = (View) this.findViewById(R.id.publish_truck_body_destination_v4);
		destinationIntervalView[4] = (View) this.findViewById(R.id.publish_truck_body_destination_v5);
		
		destinationTextView[0] = (TextView) this.findViewById(R.id.publish_truck_body_destination_txt);
		destinationTextView[1] = (TextView) this.findViewById(R.id.publish_truck_body_destination_2_txt);
		destinationTextView[2] = (TextView) this.findViewById(R.id.publish_truck_body_destination_3_txt);
		destinationTextView[3] = (TextView) this.findViewById(R.id.publish_truck_body_destination_4_txt);
		destinationTextView[4] = (TextView) this.findViewById(R.id.publish_truck_body_destination_5_txt);
		
		originTextView = (TextView) this.findViewById(R.id.publish_truck_body_origin_txt);
		
		timeTextView = 	(TextView) this.findViewById(R.id.publish_truck_body_truckInfo_time_txt);
		typeTextView = (TextView) this.findViewById(R.id.publish_truck_body_truckInfo_type_txt);
		truckTypeTextView = (TextView) this.findViewById(R.id.publish_truck_body_truckInfo_truck_txt);
		
		priceEditText = (EditText) this.findViewById(R.id.publish_truck_body_truckInfo_price_txt);
		// Both inputs share one watcher, so each keystroke re-runs the full checkState.
		priceEditText.addTextChangedListener(textWatcher);
		carNumEditText = (EditText) this.findViewById(R.id.publish_truck_body_truckInfo_num_txt);
		carNumEditText.addTextChangedListener(textWatcher);
		
		originCanOpImageView = (ImageView) this.findViewById(R.id.publish_truck_body_origin_canop);
		truckCanOpImageView = (ImageView) this.findViewById(R.id.publish_truck_body_truckInfo_truck_canop);
		typeCanOpImageView = (ImageView) this.findViewById(R.id.publish_truck_body_truckInfo_type_canop);
		timeCanOpImageView = (ImageView) this.findViewById(R.id.publish_truck_body_truckInfo_time_canop);
	}
	
	
	/**
	 * getString and getLong throw when a key is missing, which stops the fill before any view
	 * changes, though _carTypeId may already be replaced if cargoTypeIds or a later key is absent;
	 * carNum and freight go through CommonUtils.getString because they are optional.
	 */
	private void flushData(JSONObject truckSource){
		try {
			String provinceFrom = truckSource.getString("provinceFrom");//出发城市
			String cityFrom = truckSource.getString("cityFrom");//出发城市
			String districtFrom = truckSource.getString("districtFrom");//出发城市
			String from = AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			
			String provinceTo = truckSource.getString("provinceTo");//目的城市
			String cityTo = truckSource.getString("cityTo");//目的城市
			String districtTo = truckSource.getString("districtTo");//目的城市
			String to = AddressUtils.addressShow_pcd(provinceTo, cityTo, districtTo);
			
			_carTypeId = truckSource.getString("carTypeId");
			String carTypeName = InfoKeeper.getTruckTypeNameById(_carTypeId);
			String carNum = CommonUtils.getString(truckSource,"carNum");//车数  不是必须的
			_cargoTypeIds = truckSource.getString("cargoTypeIds");
			String cargoType = InfoKeeper.getGoodsTypeShowByIds(_cargoTypeIds);
			long beloadedCargoAbleTime = truckSource.getLong("beloadedCargoAbleTime");//可装货时间
			String freight = CommonUtils.getString(truckSource, "freight");//运价/元   不是必须的
			
			origins[0] = provinceFrom;
			origins[1] = cityFrom;
			origins[2] = districtFrom;
			
			destinations[0][0] = provinceTo;
			destinations[0][1] = cityTo;
			destinations[0][2] = districtTo;
			// Only the first destination is restored, so lastIndex 0 makes the next add open slot
			// 1.
			lastIndex = 0;
			
			originTextView.setText(from);
			destinationTextView[0].setText(to);
			truckTypeTextView.setText(carTypeName);
			typeTextView.setText(cargoType);
			timeTextView.setText(CommonUtils.getTimeShow_ymd(beloadedCargoAbleTime));
			
			priceEditText.setText(freight);
			carNumEditText.setText(carNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 确定按钮触发事件
	 */
	public void ok_click(View view) {
		if(_canOp == true){
			// The toasts report the first missing item in this order. A save goes ahead once the
			// five selections are made and the price is valid, whatever the count flag says.
			if (originState&&destinationState&&typeState&&timeState&&truckTypeState&&priceState) {
				carsourceSave();
			}else if(!originState){
				CommonUtils.showToast(this, "请选择出发地址！");
			}else if(!destinationState){
				CommonUtils.showToast(this, "请选择到达地址！");
			}else if(!truckTypeState){
				CommonUtils.showToast(this, "请选择车辆类型！");
			}else if(!typeState){
				CommonUtils.showToast(this, "请选择货物类别！");
			}else if(!timeState){
				CommonUtils.showToast(this, "请选择可装货日期！");
			}else if(!priceState){
				CommonUtils.showToast(this, "请正确输入意向运价！");
			}else{
				CommonUtils.showToast(this, "您的车源信息填写不全或者有误，请检查并重新输入！");
			}
		}
	}

	/**
	 * 起点触发事件
	 */
	public void origin_click(View view){
		// hasAll false is passed only for the start address, the destination picker gets no such
		// extra; the current start is sent so the picker can open on it.
		if(_canOp == true){
			Intent intent = new Intent(this, AddressChooseActivity.class);
			intent.putExtra("hasAll", false);
			intent.putExtra("province", origins[0]);
			intent.putExtra("city", origins[1]);
			intent.putExtra("district", origins[2]);
			startActivityForResult(intent, RequestCode_to_origin);
		}
	}

	/**
	 * 目的地触发事件
	 */
	public void destination_click(View view){
		if(_canOp == true){
			// Each destination row carries its slot number as a view tag, such as "2" for the
			// third row.
			String indexStr = view.getTag().toString().trim();
			destinationIndex = Integer.parseInt(indexStr);
			if(!"".equals(destinations[0][0])){
				CommonUtils.showToast(this, "修改第 "+(destinationIndex+1)+" 目的地");
			}
			to_destination();
		}
	}
	/**
	 * 修改/添加目的地地址
	 */
    private void to_destination(){
		// Sends the slot's current address, all empty strings for a new slot, so the picker can
		// open on it.
		Intent intent = new Intent(this, AddressChooseActivity.class);
		intent.putExtra("province", destinations[destinationIndex][0]);
		intent.putExtra("city", destinations[destinationIndex][1]);
		intent.putExtra("district", destinations[destinationIndex][2]);
		startActivityForResult(intent, RequestCode_to_destination);
    }
	/**
	 * 目的地添加
	 */
	public void destination_add_click(View view){
		if(_canOp == true){
			// lastIndex -1 opens slot 0; with two destinations (lastIndex 1) slot 2 opens; at
			// lastIndex 4 all five are used and only a toast is shown.
			if(lastIndex <0){//第一个
				destinationIndex = 0;
				to_destination();
			}else if(lastIndex>=(DestinationNum-1)){
				CommonUtils.showToast(this, "您添加的目的地个数已经达到上限！！！");
			}else{
				destinationIndex = lastIndex+1;
				to_destination();
			}
		}
	}
	/**
	 * 目的地删除
	 */
	public void destination_delete_click(View view){
		if(_canOp == true){
			String indexStr = view.getTag().toString().trim();
			destinationIndex = Integer.parseInt(indexStr);
			// Shifts later slots down over the removed one; deleting slot 1 when lastIndex is 2
			// moves slot 2 into 1 and the blank slot 3 into 2, then lastIndex becomes 1.
			for(int i=destinationIndex;i<DestinationNum-1;i++){
				destinations[i][0] = destinations[i+1][0];
				destinations[i][1] = destinations[i+1][1];
				destinations[i][2] = destinations[i+1][2];
			}
			destinations[DestinationNum-1][0] = "";
			destinations[DestinationNum-1][1] = "";
			destinations[DestinationNum-1][2] = "";
			lastIndex --;
			destinationState = lastIndex >= 0;//删完了就没有目的地
			flushDestinationShow();
			checkState();
		}
	}
	/**
	 * Rebuilds all five rows from destinations, hiding rows whose province is empty and showing
	 * the formatted address in the rest.
	 */
	private void flushDestinationShow() {
		for(int i=0;i<DestinationNum;i++){
			if(destinations[i][0]==""){
				destinationLinearLayout[i].setVisibility(View.GONE);
				destinationIntervalView[i].setVisibility(View.GONE);
			}else{
				destinationLinearLayout[i].setVisibility(View.VISIBLE);
				destinationIntervalView[i].setVisibility(View.VISIBLE);
				destinationTextView[i].setText(CommonUtils.addressShow(destinations[i][0], destinations[i][1], destinations[i][2]));
			}
		}
	}
	/** 
	 * 车辆触发事件
	 */
	public void truck_click(View view){
		if(_canOp == true){
			Intent intent = new Intent(this,TruckChooseActivity.class);
			// Passes the id of the truck chosen before, or an empty string when none is set.
			intent.putExtra("carId", truck == null ? "" : truck.optString("id"));
			startActivityForResult(intent, RequestCode_to_truck);
		}
	}

	/**
	 * 选择车型触发事件
	 */
	public void truck_type_click(View view){
		if(_canOp == true){
			Intent intent = new Intent(this,TruckTypeChooseActivity.class);
			intent.putExtra("carTypeId", _carTypeId);
			startActivityForResult(intent, RequestCode_to_truckType);
		}
	}
	
	/**
	 * 货物类型触发事件
	 */
	public void type_click(View view){
		if(_canOp == true){
			Intent intent = new Intent(this, GoodsTypeChooseActivity.class);
			intent.putExtra("cargoTypeIds", _cargoTypeIds);
			startActivityForResult(intent, RequestCode_to_goodsType);
		}
	}

	/**
	 * 时间触发事件
	 */
	public void time_click(View view){
		if(_canOp == true){
			// Blocks further taps, including a second date picker, until onActivityResult restores
			// the flag for any result code.
			_canOp = false;
			Intent intent = new Intent(this,TimeActivity.class);
			// The picker gets the currently shown date text, empty when none was chosen.
			String beloadedCargoAbleTime = timeTextView.getText().toString().trim();
			intent.putExtra("time", beloadedCargoAbleTime);
			startActivityForResult(intent, RequestCode_to_time);
		}
	}
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			checkState();
		}
	};
	/**
	 * An empty price counts as valid because the price is optional; a value accepted by
	 * checkNumberDecimalPlus passes up to 10000.0, so 10000 is valid and 10000.5 is not. The car
	 * count must be present and at most 1000.
	 */
	private void checkState(){
		String price = priceEditText.getText().toString();
		if("".equals(price)){
			priceState = true;
		}else{
			boolean checkPrice = CommonUtils.checkNumberDecimalPlus(price);
			if(checkPrice == true){
				if(Double.parseDouble(price)<=10000.0){
					priceState = true;
				}else{
					priceState = false;
				}
			}else{
				priceState = false;
			}
		}
		
		String carNum = carNumEditText.getText().toString();
		if("".equals(carNum)){
			carNumState = false;
		}else{
			boolean checkCarNum = CommonUtils.checkNumberDecimalPlus(carNum);
			if(checkCarNum == true){
				if(Double.parseDouble(carNum)<=1000.0){
					carNumState = true;
				}else{
					carNumState = false;
				}
			}else{
				carNumState = false;
			}
		}
		
		
		// Mirrors the condition in ok_click, so an orange button means a tap will save.
		if(originState&&destinationState&&typeState&&timeState&&truckTypeState&&priceState){
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		}else{
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_origin:
			if(resultCode==RESULT_OK){
				String province = data.getStringExtra("province");
				String city = data.getStringExtra("city");
				String district = data.getStringExtra("district");
				origins[0] = province;
				origins[1] = city;
				origins[2] = district;
				originState = true;
				originTextView.setText(CommonUtils.addressShow(province, city, district));
				checkState();
			}
			break;
		case RequestCode_to_destination:
			if(resultCode==RESULT_OK){
				String province = data.getStringExtra("province");
				String city = data.getStringExtra("city");
				String district = data.getStringExtra("district");
				// Only a slot that already exists or the next free one is accepted; with lastIndex
				// 1 a result for slot 3 is dropped, though checkState still runs.
				if(destinationIndex<0||destinationIndex>(DestinationNum-1)||destinationIndex>lastIndex+1){//顺序必须
				}else{
					destinationState = true;
					destinations[destinationIndex][0] = province;
					destinations[destinationIndex][1] = city;
					destinations[destinationIndex][2] = district;
					// Filling the next free slot grows the list; editing an existing slot leaves
					// lastIndex unchanged.
					if(destinationIndex == lastIndex+1){//加一
						lastIndex ++;
					}
					flushDestinationShow();
				}
				checkState();
			}
			break;
		case RequestCode_to_time:
			if(resultCode==RESULT_OK){
				int year = data.getIntExtra("year", -1);
				int month = data.getIntExtra("month", -1);
				int day = data.getIntExtra("day", -1);
				timeTextView.setText(CommonUtils.timeShow(year, month, day));
				timeState = true;
				checkState();
			}
			// Set outside the result check so that cancelling the date picker also unlocks the
			// form.
			_canOp =true;
			break;
		case RequestCode_to_goodsType:
			if(resultCode==RESULT_OK){
				String typesStr = data.getStringExtra("types");
				String show = "";
				// Each id is appended with a trailing comma after a leading one; ids 3 and 7 named
				// A and B give ",3,7," and the text "A，B" once the last full-width comma is cut.
				_cargoTypeIds = ",";
				try {
					types = new JSONArray(typesStr);
					for(int i=0;i<types.length();i++){
						JSONObject jsonObject = types.getJSONObject(i);
						String name = jsonObject.getString("name");
						show = show + name + "，";
						String id = jsonObject.getString("id");
						_cargoTypeIds = _cargoTypeIds+id+",";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int length = show.length();
				// An empty selection leaves typeState unchanged and shows empty text, while
				// _cargoTypeIds is already reset to ",".
				if(length>0){
					show = show.substring(0, length-1);
					typeState = true;
				}
				typeTextView.setText(show);
				checkState();
			}
			break;
		case RequestCode_to_truck:
			if(resultCode==RESULT_OK){
				try {
					String truckStr = data.getStringExtra("truck");
					truck = new JSONObject(truckStr);
					// A chosen truck is shown by its licensePlateHead value and its id is later
					// sent as carId.
					String title = truck.getString("licensePlateHead");
					truckTypeTextView.setText(title);
					// Requests 105 and 106 both write _carTypeId (a truck type id, as the readers
					// take carTypeId) and the same text view, so the later result wins.
					_carTypeId = truck.getString("carTypeId");
					truckTypeState = true;
					checkState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestCode_to_truckType:
			if(resultCode==RESULT_OK){
				String info = data.getStringExtra("info");
				try {
					JSONObject truckType = new JSONObject(info);
					String name = truckType.getString("name");
					_carTypeId = InfoKeeper.getTruckTypeIdByName(name);
					// Picking a bare type drops any chosen truck, so the save sends carTypeId
					// without carId.
					truck = null;
					truckTypeTextView.setText(name);
					truckTypeState = true;
					checkState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}
	
	private void carsourceSave() {
		try {
			JSONObject jsonObject = new JSONObject();
			// Reads the logged-in user's id from stored user info; a missing or malformed entry
			// throws JSONException and nothing is posted.
			String data = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(data);
			String userId = userInfo.getString("userId");
			jsonObject.put("belongUserId", userId);
			
			jsonObject.put("provinceFrom", origins[0]);
			jsonObject.put("cityFrom", origins[1]);
			jsonObject.put("districtFrom", origins[2]);
			
			JSONArray provinceTo = new JSONArray();
			JSONArray cityTo = new JSONArray();
			JSONArray districtTo = new JSONArray();
			// Destinations go out as three parallel arrays, index i of each forming one address;
			// empty slots are skipped.
			for(int i=0;i<=lastIndex;i++){
				if(!"".equals(destinations[i][0])){
					provinceTo.put(destinations[i][0]);
					cityTo.put(destinations[i][1]);
					districtTo.put(destinations[i][2]);
				}
			}
			jsonObject.put("provinceTo", provinceTo);
			jsonObject.put("cityTo", cityTo);
			jsonObject.put("districtTo", districtTo);
			jsonObject.put("cargoTypeIds", _cargoTypeIds);
			jsonObject.put("carTypeId", _carTypeId);
			if (truck != null) {
				jsonObject.put("carId", truck.getString("id"));
			}
			// The date is sent as the text shown in timeTextView, not as a timestamp.
			String beloadedCargoAbleTime = timeTextView.getText().toString().trim();
			jsonObject.put("beloadedCargoAbleTime", beloadedCargoAbleTime);
			
			String freight = priceEditText.getText().toString().trim();
			// The freight key is sent only when the text passes checkNumberDecimalPlus, while
			// carNum is always sent, even empty.
			boolean checkPriceState = CommonUtils.checkNumberDecimalPlus(freight);
			if(checkPriceState==true){
				jsonObject.put("freight", freight);
			}
			String carNum = carNumEditText.getText().toString().trim();
			jsonObject.put("carNum", carNum);
			
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			
			// Cancels requests still pending for this context before a new post, so only the
			// latest save's reply is handled.
			HttpUtil.cancelRequests(this.getBaseContext());
			// onSuccess tags its message with _what, which tells handleMessage how to treat the
			// reply.
			_what = Handler_Message_carsourceSave_ok;
			HttpUtil.post(this.getBaseContext(), ConfigInfo.method_carsourceSave, entity, asyncHttpResponseHandler);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private static final int Handler_Message_flushAddress = 201;
	private static final int Handler_Message_carsourceSave_ok = 202;
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_carsourceSave_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					// Only a status equal to ConfigInfo.webStatus_ok publishes and closes; any
					// other status keeps the form open with the server's error shown.
					if(status==ConfigInfo.webStatus_ok){
						CommonUtils.showToast(PublishTruckActivity.this, "车源信息发布成功！");
						setResult(RESULT_OK);
						finish();
					}else{
						CommonUtils.showErr(PublishTruckActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public int _what = Handler_Message_carsourceSave_ok;
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			// Hands the raw reply text to mHandler rather than parsing it here.
			System.out.println("asyncHttpResponseHandler---->onSuccess---->" + content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
			// On failure the form stays open with a connection-error toast, so the user can tap
			// confirm again.
			CommonUtils.showToast(PublishTruckActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	
	/**
	 * Reads _truckSource, which only show mode sets, and only show mode adds the share button that
	 * calls this method.
	 */
	private void share() {
		try {
			String truckPlace = _truckSource.getString("cityFrom");
			String carTypeId  = _truckSource.getString("carTypeId");
			String truckType = InfoKeeper.getTruckTypeNameById(carTypeId);
			String truckWeight = CommonUtils.getString(_truckSource, "weightTon");
			UMImage image = new UMImage(this, BitmapFactory.decodeResource(getResources(), R.drawable.yhg_100));
			// Only the two WeChat targets are offered; the text names the truck type, load weight
			// and start city.
			SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE};
			new ShareAction(this).setDisplayList(displaylist)
					.withTitle("中国最大危化品物流电商平台—化运宝")
					.withText("有车，"+truckType+"，载重"+truckWeight+"吨，车子从"+truckPlace+"出发。需要该车源的赶快点击下载“化运宝”APP查看。")
					.withMedia(image)
					.withTargetUrl(ConfigInfo.web_appShare_url)
					.setListenerList(new UMShareListener() {
						@Override
						public void onResult(SHARE_MEDIA platform) {
							System.out.println(platform + " 分享成功啦");
						}
						@Override
						public void onError(SHARE_MEDIA platform, Throwable t) {
							System.out.println(platform + " 分享失败啦");
						}
						@Override
						public void onCancel(SHARE_MEDIA platform) {
							System.out.println(platform + " 分享取消了");
						}
					}
					).open();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
 
}
