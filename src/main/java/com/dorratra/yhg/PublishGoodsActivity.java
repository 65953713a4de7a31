/*
 * Runs the form for publishing a goods source: one origin, up to five destinations, cargo name,
 * type, weight and proportion, load and arrival dates, truck type, pay type and freight. Each
 * picker is opened with startActivityForResult, and onActivityResult copies the choice into fields
 * and sets a per-field boolean flag. checkState re-validates the three text inputs and colours the
 * OK button. ok_click needs all eight flags before goodsSourceSave posts the JSON, and the async
 * response is passed to mHandler, which finishes the activity on status 200. The "opType" extra
 * selects the mode: "copy" prefills an editable form from a goods record, while "show" makes it
 * read-only and adds a share button.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishGoodsActivity extends Activity {

	/**
	 * onCreate acts only on the copy and show values; any other value, or no extras at all, leaves
	 * the default add form.
	 */
	public static final String opType_add = "add";
	public static final String opType_show = "show";
	public static final String opType_copy = "copy";
	public static final String opType_modify = "modify";

	/**
	 * Request codes that let onActivityResult tell which picker is returning a result.
	 */
	private static final int RequestCode_to_origin = 101;
	private static final int RequestCode_to_destination = 102;
	private static final int RequestCode_to_time = 103;
	private static final int RequestCode_to_goodsType = 104;
	private static final int RequestCode_to_time_arrive = 106;

	private static final int RequestCode_to_truckType = 107;
	private static final int RequestCode_to_scale = 108;

	private static final int DestinationNum = 5;
	private static final int Handler_Message_flushAddress = 201;
	/**
	 * Used as message.what for the save response, which is the only case that mHandler handles.
	 */
	private static final int Handler_Message_goodsSourceSave_ok = 202;

	/**
	 * Each flag is true once its field holds an acceptable value; only pickers and the copy path
	 * set the first five, and checkState sets nothing but the last three.
	 */
	private boolean originState = false;
	private boolean destinationState = false;
	private boolean truckTypeState = false;
	private boolean timeState = false;
	private boolean arriveTimeState = false;

	private boolean nameState = false;
	private boolean priceState = false;
	private boolean weightState = false;

	private Button okButton;
	private ImageView addImageView;
	private TopView topView;

	private ImageView originCanOpImageView;
	private ImageView typeCanOpImageView;
	private ImageView timeCanOpImageView;
	private ImageView arriveTimeCanOpImageView;
	private ImageView scaleCanOpImageView;
	private ImageView truckCanOpImageView;

	private LinearLayout[] destinationLinearLayout;
	private View[] destinationIntervalView;
	private TextView[] destinationTextView;
	private TextView originTextView;
	private TextView timeTextView;
	private TextView arriveTimeTextView;
	private TextView goodsTypeTextView;
	private TextView truckTypeTextView;
	private TextView moneyWeekTextView;
	private TextView moneyMonthTextView;
	private TextView moneyUnloadTextView;
	private TextView moneyOtherTextView;

	private TextView scaleTextView;

	private EditText nameEditText;
	private EditText priceEditText;
	private EditText weightEditText;

	/**
	 * destinationIndex is the slot the destination picker is editing; it is set before the picker
	 * opens and read back in onActivityResult.
	 */
	private int destinationIndex = 0;
	/**
	 * Index of the last filled destination slot, with -1 meaning none; deletes shift later slots
	 * left, so slots 0..lastIndex stay contiguous.
	 */
	private int lastIndex = -1;
	/**
	 * Five destination slots, each holding province, city and district; an empty province marks an
	 * unused slot when the request is built.
	 */
	private String[][] destinations = { { "", "", "" }, { "", "", "" }, { "", "", "" }, { "", "", "" }, { "", "", "" } };
	private String[] origins = { "", "", "" };
	/**
	 * While this is non-null, the back button removes the fragment instead of closing the
	 * activity.
	 */
	private Address_Fragment address_Fragment = null;
	private String opType = opType_add;
	private JSONObject _goodsSource;
	/**
	 * False in show mode, which turns every click handler into a no-op; the date handlers also
	 * clear it while their picker is open, and onActivityResult restores it.
	 */
	private boolean _canOp = true;
	/**
	 * Sent as "proportion"; it is replaced by the scale picker or by the copied record.
	 */
	private String _scale = "1:1";
	/**
	 * Pay type from 1 to 4; it selects which of the four money labels flushMoneyShow highlights,
	 * and 3 (unload) is the default.
	 */
	private int _payType = 3;
	/**
	 * An empty string means no cargo type, and goodsSourceSave then leaves cargoTypeId out of the
	 * request.
	 */
	private String _cargoTypeId = "";
	private String _carTypeId = "";

	/**
	 * Attached to the name, price and weight inputs so the button colour follows every edit;
	 * setText calls in flushData trigger it as well.
	 */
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
	 * Created on the main thread during activity construction, so handleMessage runs there and can
	 * touch views. On a response, status 200 shows a success toast, returns RESULT_OK and
	 * finishes; any other status goes to showErr, and a body that is not valid JSON is only
	 * printed.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_goodsSourceSave_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == HttpStatus.SC_OK) {
						CommonUtils.showToast(PublishGoodsActivity.this, "货源信息发布成功！");
						setResult(RESULT_OK);
						finish();
					} else {
						CommonUtils.showErr(PublishGoodsActivity.this, resObj);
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

	/**
	 * initView must run before any flushData call because flushData writes into the views. In copy
	 * mode the six picker-backed flags (and nameState) are forced true after prefilling, and
	 * checkState then recomputes the name, price and weight flags from the text flushData filled
	 * in.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.publish_goods);
		initView();
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}
		if (extras.containsKey("opType")) {
			opType = extras.getString("opType");
			if (opType_copy.equals(opType)) {
				String goodsStr = extras.getString("goods");
				try {
					JSONObject goods = new JSONObject(goodsStr);
					flushData(goods);
					// 全部字段符合规则
					arriveTimeState = true;
					timeState = true;
					truckTypeState = true;
					nameState = true;
					destinationState = true;
					originState = true;
					checkState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (opType_show.equals(opType)) {
				// Read-only mode: click handlers return early, the OK button and add icon are
				// hidden, the inputs are disabled and the arrow icons are removed.
				_canOp = false;
				topView.setTitle(getResources().getString(R.string.goods_source_desc));
				okButton.setVisibility(View.GONE);
				addImageView.setVisibility(View.GONE);
				nameEditText.setEnabled(false);
				priceEditText.setEnabled(false);
				weightEditText.setEnabled(false);
				originCanOpImageView.setVisibility(View.GONE);
				typeCanOpImageView.setVisibility(View.GONE);
				timeCanOpImageView.setVisibility(View.GONE);
				arriveTimeCanOpImageView.setVisibility(View.GONE);
				scaleCanOpImageView.setVisibility(View.GONE);
				truckCanOpImageView.setVisibility(View.GONE);

				// The share button exists only in show mode, which is also the only path that sets
				// _goodsSource, the object share() reads.
				topView.setRightShow(R.drawable.share);
				topView.setRightOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share();
					}
				});

				// The parsed record is kept in _goodsSource so that share() can reuse it.
				String goodsStr = extras.getString("goods");
				try {
					_goodsSource = new JSONObject(goodsStr);
					flushData(_goodsSource);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 初始化视图
	private void initView() {
		topView = (TopView) findViewById(R.id.publish_goods_top);
		topView.setTitle(getResources().getString(R.string.publish_goods));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If an address fragment is on screen, back closes only that fragment; otherwise
				// the activity finishes with RESULT_CANCELED.
				if (address_Fragment == null) {
					setResult(RESULT_CANCELED);
					PublishGoodsActivity.this.finish();
				} else {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.remove(address_Fragment);
					transaction.commit();
					address_Fragment = null;
				}
			}
		});

		okButton = (Button) findViewById(R.id.publish_goods_ok);
		addImageView = (ImageView) findViewById(R.id.publish_goods_body_destination_add);

		// These three arrays are indexed in parallel with the destinations slots, from 0 to 4.
		destinationLinearLayout = new LinearLayout[5];
		destinationLinearLayout[0] = (LinearLayout) findViewById(R.id.publish_goods_body_destination);
		destinationLinearLayout[1] = (LinearLayout) findViewById(R.id.publish_goods_body_destination_2);
		destinationLinearLayout[2] = (LinearLayout) findViewById(R.id.publish_goods_body_destination_3);
		destinationLinearLayout[3] = (LinearLayout) findViewById(R.id.publish_goods_body_destination_4);
		destinationLinearLayout[4] = (LinearLayout) findViewById(R.id.publish_goods_body_destination_5);

		destinationIntervalView = new View[5];
		destinationIntervalView[0] = findViewById(R.id.publish_goods_body_destination_v1);
		destinationIntervalView[1] = findViewById(R.id.publish_goods_body_destination_v2);
		destinationIntervalView[2] = findViewById(R.id.publish_goods_body_destination_v3);
		destinationIntervalView[3] = findViewById(R.id.publish_goods_body_destination_v4);
		destinationIntervalView[4] = findViewById(R.id.publish_goods_body_destination_v5);

		destinationTextView = new TextView[5];
		destinationTextView[0] = (TextView) findViewById(R.id.publish_goods_body_destination_txt);
		destinationTextView[1] = (TextView) findViewById(R.id.publish_goods_body_destination_2_txt);
		destinationTextView[2] = (TextView) findViewById(R.id.publish_goods_body_destination_3_txt);
		destinationTextView[3] = (TextView) findViewById(R.id.publish_goods_body_destination_4_txt);
		destinationTextView[4] = (TextView) findViewById(R.id.publish_goods_body_destination_5_txt);

		originTextView = (TextView) findViewById(R.id.publish_goods_body_origin_txt);

		timeTextView = (TextView) findViewById(R.id.publish_goods_body_goodsInfo_time_txt);
		arriveTimeTextView = (TextView) findViewById(R.id.publish_goods_body_goodsInfo_time_arrive_txt);
		goodsTypeTextView = (TextView) findViewById(R.id.publish_goods_body_goodsInfo_type_txt);
		truckTypeTextView = (TextView) findViewById(R.id.publish_goods_body_truckInfo_type_txt);

		moneyWeekTextView = (TextView) findViewById(R.id.publish_goods_body_other_money_week);
		moneyMonthTextView = (TextView) findViewById(R.id.publish_goods_body_other_money_month);
		moneyUnloadTextView = (TextView) findViewById(R.id.publish_goods_body_other_money_unload);
		moneyOtherTextView = (TextView) findViewById(R.id.publish_goods_body_other_money_other);

		priceEditText = (EditText) findViewById(R.id.publish_goods_body_goodsInfo_price_txt);
		priceEditText.addTextChangedListener(textWatcher);
		nameEditText = (EditText) findViewById(R.id.publish_goods_body_goodsInfo_name_txt);
		nameEditText.addTextChangedListener(textWatcher);
		weightEditText = (EditText) findViewById(R.id.publish_goods_body_goodsInfo_weight_txt);
		weightEditText.addTextChangedListener(textWatcher);

		 scaleTextView = (TextView)
		 findViewById(R.id.publish_goods_body_goodsInfo_scale_txt);
		originCanOpImageView = (ImageView) findViewById(R.id.publish_goods_body_origin_canop);
		typeCanOpImageView = (ImageView) findViewById(R.id.publish_goods_body_goodsInfo_type_canop);
		timeCanOpImageView = (ImageView) findViewById(R.id.publish_goods_body_goodsInfo_time_canop);
		arriveTimeCanOpImageView = (ImageView) findViewById(R.id.publish_goods_body_goodsInfo_time_arrive_canop);
		scaleCanOpImageView = (ImageView) findViewById(R.id.publish_goods_body_goodsInfo_scale_canop);
		truckCanOpImageView = (ImageView) findViewById(R.id.publish_goods_body_truckInfo_type_canop);
	}

	// 为不同的opType填充数据
	private void flushData(JSONObject goods) {
		try {

			// 位置信息
			String provinceFrom = goods.getString("provinceFrom");
			String cityFrom = goods.getString("cityFrom");
			String districtFrom = goods.getString("districtFrom");
			String from = AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			String provinceTo = goods.getString("provinceTo");
			String cityTo = goods.getString("cityTo");
			String districtTo = goods.getString("districtTo");
			String to = AddressUtils.addressShow_pcd(provinceTo, cityTo, districtTo);

			// 货物信息
			String cargoName = goods.getString("cargoName");
			 _cargoTypeId = CommonUtils.getString(goods,
			 "cargoTypeId");
			// An id that is not known returns null and is shown as an empty label.
			String goodsTypeShow = InfoKeeper.getGoodsTypeShowByIds(_cargoTypeId);
			 if (goodsTypeShow == null) {
			 goodsTypeShow = "";
			 }

			String weightTon = CommonUtils.getString(goods, "weightTon");
			_scale = goods.getString("proportion");

			// - 装车时间信息
			long loadCargoAbleTime = goods.getLong("loadCargoAbleTime");
			long arriveTime = goods.getLong("arriveTime");

			// 运费
			String freight = CommonUtils.getString(goods, "freight");

			// 车型信息
			_carTypeId = CommonUtils.getString(goods, "carTypeId");
			String truckTypeNameById = InfoKeeper.getTruckTypeNameById(_carTypeId);

			// 结款
			_payType = goods.getInt("payType");

			// The record carries a single destination, so only slot 0 is filled and lastIndex
			// becomes 0, which lets the add button continue from slot 1.
			origins[0] = provinceFrom;
			origins[1] = cityFrom;
			origins[2] = districtFrom;
			destinations[0][0] = provinceTo;
			destinations[0][1] = cityTo;
			destinations[0][2] = districtTo;
			lastIndex = 0;

			originTextView.setText(from);
			destinationTextView[0].setText(to);
			nameEditText.setText(cargoName);
			goodsTypeTextView.setText(goodsTypeShow);
			weightEditText.setText(weightTon);
			scaleTextView.setText(_scale);
			timeTextView.setText(CommonUtils.getTimeShow_ymd(loadCargoAbleTime));
			arriveTimeTextView.setText(CommonUtils.getTimeShow_ymd(arriveTime));
			priceEditText.setText(freight);
			truckTypeTextView.setText(truckTypeNameById);
			flushMoneyShow();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 发布
	public void ok_click(View view) {
		if (_canOp) {
			if (originState && destinationState && timeState && nameState && arriveTimeState && truckTypeState && priceState
					&& weightState) {
				goodsSourceSave();
			} else {
				if (!originState) {
					CommonUtils.showToast(this, "请选择出发地址！");
				} else if (!destinationState) {
					CommonUtils.showToast(this, "请选择到达地址！");
				} else if (!nameState) {
					CommonUtils.showToast(this, "请输入货物名称！");
				} else if (!weightState) {
					CommonUtils.showToast(this, "请正确输入货物重量！");
				} else if (!timeState) {
					CommonUtils.showToast(this, "请选择装货日期！");
				} else if (!arriveTimeState) {
					CommonUtils.showToast(this, "请选择到达日期！");
				} else if (!priceState) {
					CommonUtils.showToast(this, "请正确输入意向运价！");
				} else if (!truckTypeState) {
					CommonUtils.showToast(this, "请选择所需车型！");
				} else {
					CommonUtils.showToast(this, "您的车源信息填写不全或者有误，请检查并重新输入！");
				}
			}
		}
	}

	/***************************************** 添加源 **************************************/

	public void origin_click(View view) {
		if (_canOp) {
			Intent intent = new Intent(this, AddressChooseActivity.class);
			intent.putExtra("hasAll", false);
			intent.putExtra("province", origins[0]);
			intent.putExtra("city", origins[1]);
			intent.putExtra("district", origins[2]);
			startActivityForResult(intent, RequestCode_to_origin);
		}
	}

	// 选择比例
	public void scale_click(View view) {
		if (_canOp) {
			Intent intent = new Intent(this, ScaleChooseActivity.class);
			intent.putExtra("scale", _scale);
			startActivityForResult(intent, RequestCode_to_scale);
		}
	}

	/**
	 * The tapped row's tag holds its slot index as a string, and the toast shows it 1-based: tag
	 * "2" gives "修改第 3 目的地".
	 */
	public void destination_click(View view) {
		if (_canOp) {
			String indexStr = view.getTag().toString().trim();
			destinationIndex = Integer.parseInt(indexStr);
			if (!"".equals(destinations[0][0])) {
				CommonUtils.showToast(this, "修改第 " + (destinationIndex + 1) + " 目的地");
			}
			to_destination();
		}
	}

	// 添加到达地址
	public void destination_add_click(View view) {
		if (_canOp) {
			if (lastIndex < 0) {
				destinationIndex = 0;
				to_destination();
			} else if (lastIndex >= 4) {
				CommonUtils.showToast(this, "您添加的目的地个数已经达到上限！！！");
			} else {
				destinationIndex = lastIndex + 1;
				to_destination();
			}
		}
	}

	// 打开地址选择，编辑当前目的地
	private void to_destination() {
		Intent intent = new Intent(this, AddressChooseActivity.class);
		intent.putExtra("hasAll", false);
		intent.putExtra("province", destinations[destinationIndex][0]);
		intent.putExtra("city", destinations[destinationIndex][1]);
		intent.putExtra("district", destinations[destinationIndex][2]);
		startActivityForResult(intent, RequestCode_to_destination);
	}

	// 删除地址
	public void destination_delete_click(View view) {
		if (_canOp) {
			String indexStr = view.getTag().toString().trim();
			destinationIndex = Integer.parseInt(indexStr);
			for (int i = destinationIndex; i < 4; i++) {
				destinations[i][0] = destinations[i + 1][0];
				destinations[i][1] = destinations[i + 1][1];
				destinations[i][2] = destinations[i + 1][2];
			}
			destinations[4][0] = "";
			destinations[4][1] = "";
			destinations[4][2] = "";
			lastIndex -= 1;
			destinationState = lastIndex >= 0;// 删完了就没有到达地址
			flushDestinationShow();
			checkState();
		}
	}

	/**
	 * Redraws all five destination rows after an add or delete, hiding each row and its divider or
	 * showing it with the formatted address.
	 */
	private void flushDestinationShow() {
		for (int i = 0; i < 5; i++) {
			if (destinations[i][0] == "") {
				destinationLinearLayout[i].setVisibility(View.GONE);
				destinationIntervalView[i].setVisibility(View.GONE);
			} else {
				destinationLinearLayout[i].setVisibility(View.VISIBLE);
				destinationIntervalView[i].setVisibility(View.VISIBLE);
				destinationTextView[i].setText(CommonUtils.addressShow(destinations[i][0], destinations[i][1], destinations[i][2]));
			}
		}
	}

	/***************************************** 广义货物信息 **************************************/

	// 货物类型
	public void type_click(View view) {
		if (_canOp) {
			Intent intent = new Intent(this, GoodsTypeChooseActivity.class);
			intent.putExtra("cargoTypeIds", _cargoTypeId);
			intent.putExtra("canNull", true);
			intent.putExtra("multiSelect", false);
			startActivityForResult(intent, RequestCode_to_goodsType);
		}
	}

	// 车型
	public void truck_type_click(View view) {
		if (_canOp) {
			Intent intent = new Intent(this, TruckTypeChooseActivity.class);
			intent.putExtra("carTypeId", _carTypeId);
			startActivityForResult(intent, RequestCode_to_truckType);
		}
	}

	// 装货日期
	public void time_click(View view) {
		if (_canOp) {
			_canOp = false;
			Intent intent = new Intent(this, TimeActivity.class);
			String time = timeTextView.getText().toString().trim();
			intent.putExtra("time", time);
			startActivityForResult(intent, RequestCode_to_time);
		}
	}

	// 到达日期
	public void time_arrive_click(View view) {
		if (_canOp) {
			_canOp = false;
			Intent intent = new Intent(this, TimeActivity.class);
			String time = arriveTimeTextView.getText().toString().trim();
			intent.putExtra("time", time);
			startActivityForResult(intent, RequestCode_to_time_arrive);

		}
	}

	/***************************************** 其他信息 **************************************/

	// 结款方式
	public void money_click(View view) {
		if (_canOp) {
			String str = view.getTag().toString().trim();
			_payType = Integer.parseInt(str);
			flushMoneyShow();
		}
	}

	/**
	 * Highlights exactly one of the four labels in orange and draws the rest in blue; for example,
	 * _payType 2 highlights the month label. A value outside 1 to 4 leaves the styles unchanged.
	 */
	private void flushMoneyShow() {
		Resources resources = getResources();
		int orange_yhg = resources.getColor(R.color.orange_yhg);
		int blue_yhg = resources.getColor(R.color.blue_yhg);
		if (_payType == 1) {
			moneyWeekTextView.setBackgroundResource(R.drawable.bg_round_orange_hollow);
			moneyWeekTextView.setTextColor(orange_yhg);
			moneyMonthTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyMonthTextView.setTextColor(blue_yhg);
			moneyUnloadTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyUnloadTextView.setTextColor(blue_yhg);
			moneyOtherTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyOtherTextView.setTextColor(blue_yhg);
		} else if (_payType == 2) {
			moneyWeekTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyWeekTextView.setTextColor(blue_yhg);
			moneyMonthTextView.setBackgroundResource(R.drawable.bg_round_orange_hollow);
			moneyMonthTextView.setTextColor(orange_yhg);
			moneyUnloadTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyUnloadTextView.setTextColor(blue_yhg);
			moneyOtherTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyOtherTextView.setTextColor(blue_yhg);
		} else if (_payType == 3) {
			moneyWeekTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyWeekTextView.setTextColor(blue_yhg);
			moneyMonthTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyMonthTextView.setTextColor(blue_yhg);
			moneyUnloadTextView.setBackgroundResource(R.drawable.bg_round_orange_hollow);
			moneyUnloadTextView.setTextColor(orange_yhg);
			moneyOtherTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyOtherTextView.setTextColor(blue_yhg);
		} else if (_payType == 4) {
			moneyWeekTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyWeekTextView.setTextColor(blue_yhg);
			moneyMonthTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyMonthTextView.setTextColor(blue_yhg);
			moneyUnloadTextView.setBackgroundResource(R.drawable.bg_round_blue_hollow);
			moneyUnloadTextView.setTextColor(blue_yhg);
			moneyOtherTextView.setBackgroundResource(R.drawable.bg_round_orange_hollow);
			moneyOtherTextView.setTextColor(orange_yhg);
		}
	}

	/**
	 * The name must be 1 to 10 characters long. Weight and price may be empty; otherwise they must
	 * pass checkNumberDecimalPlus and stay within 99999.99 and 10000.0. For example, a weight of
	 * "120000" fails, while "3.5" passes. The button turns orange only when all eight flags are
	 * true.
	 */
	private void checkState() {
		// 货物名称
		String name = nameEditText.getText().toString();
		int length = name.length();
		if (length > 0 && length <= 10) {
			nameState = true;
		} else {
			nameState = false;
		}
		// 货物重量
		String weight = weightEditText.getText().toString();
		if ("".equals(weight)) {
			weightState = true;
		} else {
			boolean checkWeight = CommonUtils.checkNumberDecimalPlus(weight);
			if (checkWeight) {
				if (Double.parseDouble(weight) <= 99999.99) {
					weightState = true;
				} else {
					weightState = false;
				}
			} else {
				weightState = false;
			}
		}
		// 货物价格
		String price = priceEditText.getText().toString();
		if ("".equals(price)) {
			priceState = true;
		} else {
			boolean checkPrice = CommonUtils.checkNumberDecimalPlus(price);
			if (checkPrice) {
				if (Double.parseDouble(price) <= 10000.0) {
					priceState = true;
				} else {
					priceState = false;
				}
			} else {
				priceState = false;
			}
		}
		if (originState && destinationState && timeState && nameState && arriveTimeState && truckTypeState && priceState && weightState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	/**
	 * Each case reads data only on RESULT_OK, so a cancelled picker leaves the fields unchanged,
	 * apart from the _canOp reset in the two date cases.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 出发地址
		case RequestCode_to_origin:
			if (resultCode == RESULT_OK) {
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
		// 添加目的地
		case RequestCode_to_destination:
			if (resultCode == RESULT_OK) {
				String province = data.getStringExtra("province");
				String city = data.getStringExtra("city");
				String district = data.getStringExtra("district");
				// Results are dropped for an index outside 0..4 or beyond the next free slot.
				// lastIndex grows only when the next free slot is written: with lastIndex 1,
				// writing slot 2 makes it 2, while rewriting slot 0 keeps it at 1.
				if (destinationIndex < 0 || destinationIndex > 4 || destinationIndex > lastIndex + 1) {

				} else {
					destinationState = true;
					destinations[destinationIndex][0] = province;
					destinations[destinationIndex][1] = city;
					destinations[destinationIndex][2] = district;
					if (destinationIndex == lastIndex + 1) {
						lastIndex += 1;
					}
					flushDestinationShow();
				}
				checkState();
			}
			break;
		// 装货日期
		case RequestCode_to_time:
			if (resultCode == RESULT_OK) {
				int year = data.getIntExtra("year", -1);
				int month = data.getIntExtra("month", -1);
				int day = data.getIntExtra("day", -1);
				timeTextView.setText(CommonUtils.timeShow(year, month, day));
				timeState = true;
				checkState();
			}
			// Undoes the lock set in time_click even when the picker was cancelled; otherwise the
			// whole form would stay disabled.
			_canOp = true;
			break;
		// 货物类型
		case RequestCode_to_goodsType:
			if (resultCode == RESULT_OK) {
				try {
					String show;
					String typeStr = data.getStringExtra("type");
					// An empty type string comes from the canNull option and clears both the label
					// and the id.
					if ("".equals(typeStr)) {
						show = "";
						_cargoTypeId = "";
					} else {
						JSONObject type = new JSONObject(typeStr);
						show = type.getString("name");
						_cargoTypeId = type.getString("id");
					}
					goodsTypeTextView.setText(show);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// 到达日期
		case RequestCode_to_time_arrive:
			if (resultCode == RESULT_OK) {
				int year = data.getIntExtra("year", -1);
				int month = data.getIntExtra("month", -1);
				int day = data.getIntExtra("day", -1);
				arriveTimeTextView.setText(CommonUtils.timeShow(year, month, day));
				arriveTimeState = true;
				checkState();
			}
			_canOp = true;
			break;
		// 车型
		case RequestCode_to_truckType:
			// The truck picker returns a JSON string with name and id; a malformed string is only
			// printed and leaves truckTypeState unchanged.
			if (resultCode == RESULT_OK) {
				try {
					String info = data.getStringExtra("info");
					JSONObject jsonObject = new JSONObject(info);
					String name = jsonObject.getString("name");
					truckTypeTextView.setText(name);
					_carTypeId = jsonObject.getString("id");
					truckTypeState = true;
					checkState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

		// 比例
		case RequestCode_to_scale:
			// Only the scale name is kept; it becomes both the label and the proportion value that
			// is sent.
			if (resultCode == RESULT_OK) {
				try {
					String info = data.getStringExtra("info");
					JSONObject jsonObject = new JSONObject(info);
					_scale = jsonObject.getString("name");
					scaleTextView.setText(_scale);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/***************************************** 网络请求 **************************************/

	public int _what = Handler_Message_goodsSourceSave_ok;
	/**
	 * onSuccess hands the raw response body to mHandler; onFailure shows the connect_failed string
	 * as a toast.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->" + content);
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		};

		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
			CommonUtils.showToast(PublishGoodsActivity.this, getResources().getString(R.string.connect_failed));
		};
	};

	// 点击发布按钮发起网络请求
	private void goodsSourceSave() {
		try {
			JSONObject jsonObject = new JSONObject();

			// 获取当前用户信息
			String data = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(data);
			String userId = userInfo.getString("userId");
			jsonObject.put("belongUserId", userId);

			// 出发地址
			jsonObject.put("provinceFrom", origins[0]);
			jsonObject.put("cityFrom", origins[1]);
			jsonObject.put("districtFrom", origins[2]);

			// 目的地址
			JSONArray provinceTo = new JSONArray();
			JSONArray cityTo = new JSONArray();
			JSONArray districtTo = new JSONArray();
			for (int i = 0; i <= lastIndex; i++) {
				if (!"".equals(destinations[i][0])) {
					provinceTo.put(destinations[i][0]);
					cityTo.put(destinations[i][1]);
					districtTo.put(destinations[i][2]);
				}
			}
			jsonObject.put("provinceTo", provinceTo);
			jsonObject.put("cityTo", cityTo);
			jsonObject.put("districtTo", districtTo);

			// 货物信息
			if (!"".equals(_cargoTypeId)) {
				jsonObject.put("cargoTypeId", _cargoTypeId);
			}
			jsonObject.put("carTypeId", _carTypeId);
			String name = nameEditText.getText().toString();
			jsonObject.put("cargoName", name);
			jsonObject.put("proportion", _scale);

			String weight = weightEditText.getText().toString();
			if (CommonUtils.checkNumberDecimalPlus(weight)) {
				jsonObject.put("weightTon", weight);
			} else {
				weightEditText.setText("");
			}

			// 装车时间
			String loadCargoAbleTime = timeTextView.getText().toString().trim();
			jsonObject.put("loadCargoAbleTime", loadCargoAbleTime);
			// 到达时间
			String arriveTime = arriveTimeTextView.getText().toString().trim();
			jsonObject.put("arriveTime", arriveTime);

			// 运费结款
			jsonObject.put("payType", _payType);
			String freight = priceEditText.getText().toString().trim();
			if (CommonUtils.checkNumberDecimalPlus(freight)) {
				jsonObject.put("freight", freight);
			} else {
				priceEditText.setText("");
			}

			// StringEntity with an explicit charset declares UnsupportedEncodingException, which
			// is caught below along with JSON errors.
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			String url = ConfigInfo.method_goodsSourceSave;
			System.out.println("goodsSourceSave---->" + url);
			System.out.println("goodsSourceSave---->" + jsonObject.toString());
			_what = Handler_Message_goodsSourceSave_ok;
			HttpUtil.post(getBaseContext(), url, entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/***************************************** 分享 **************************************/

	private void share() {
		System.out.println("_goodsSource---->" + _goodsSource);

		try {
			String goodsName = _goodsSource.getString("cargoName");
			String goodsFrom = _goodsSource.getString("cityFrom");
			String goodsTo = _goodsSource.getString("cityTo");

			UMImage image = new UMImage(this, BitmapFactory.decodeResource(getResources(), R.drawable.yhg_100));

			SHARE_MEDIA[] displaylist = new SHARE_MEDIA[] { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE };

			String title = "中国最大危化品物流电商平台—化运宝";
			 String contentText =
			 "有货，"+goodsName+"，路线从"+goodsFrom+"到"+goodsTo+"。需要该货源的赶快点击下载“化运宝“APP查看。";
			String targetUrl = ConfigInfo.web_appShare_url;

			new ShareAction(this).setDisplayList(displaylist).withTitle(title).withText(contentText).withMedia(image).withTargetUrl(targetUrl)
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
					}).open();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
