/*
 * Shows one freight order passed in as JSON and lets the "goods" side or the "truck" side act on
 * it according to the order status. onCreate reads the stored user type and the intent extras,
 * binds views in initView, then fills them in flushData, which also decides which action buttons
 * and sections appear. Button handlers either open other screens for a result or build a JSON body
 * and post it through one shared response handler. The field _what tells that handler which
 * request is outstanding, and mHandler turns the reply into a toast plus a RESULT_OK finish.
 * checkState runs from the text watcher and after picks, keeping nameState, phoneState and the
 * confirm button background in step with the driver fields and the chosen car.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShowActivity extends Activity {

	/**
	 * Message codes; each request method stores one in _what before posting so mHandler knows
	 * which reply it is handling.
	 */
	private static final int Handler_Message_confirmOrder_ok = 201;
	private static final int Handler_Message_cancelOrder_ok = 202;
	private static final int Handler_Message_signOrder_ok = 203;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int RequestCode_to_ChooseDriverActivity = 102;
	private static final int RequestCode_to_EvaluateActivity = 103;
	private static final int RequestCode_to_PayActivity = 104;
	private static final int RequestCode_to_TruckChooseActivity = 105;

	// 控件
	private TopView topView;
	private TextView destinationTextView;
	private TextView originTextView;
	private TextView idTextView;
	private TextView timeTextView;
	private TextView stateTextView;
	private TextView goodsTextView;
	private TextView scaleTextView;
	private TextView goodsWeightTextView;
	private TextView goodsUnloadTextView;
	private TextView typeTextView;
	private TextView goodsTimeTextView;
	private TextView goodsPriceTextView;
	private TextView truckNumTextView;
	private TextView truckLengthTextView;
	private TextView truckTypeTextView;
	private TextView truckWeightTextView;
	private TextView truckSpaceTextView;
	private TextView t_nameTextView;
	private TextView t_phoneTextView;
	private TextView t_comTextView;
	private TextView t_addrTextView;
	private TextView g_nameTextView;
	private TextView g_phoneTextView;
	private TextView g_comTextView;
	private TextView g_addrTextView;
	private EditText d_nameEditText;
	private EditText d_phoneEditText;
	private Button ask_Button;
	private Button confirm_Button;
	private Button pay_Button;
	private Button evaluate_Button;
	private Button cancel_Button;
	private Button sign_Button;
	private LinearLayout driverLayout;
	private LinearLayout truckLayout;
	private TextView truck_opTextView;
	private TextView driver_opTextView;
	private LinearLayout truck_moreLinearLayout;
	private LinearLayout goods_moreLinearLayout;
	// 数据
	private JSONObject orderInfo;
	/**
	 * Compared with "goods" and "truck" in flushData, ask_click and evaluate_click; any other
	 * value matches neither branch there.
	 */
	private String myType;
	/**
	 * Validity flags for the driver phone and name, recomputed only in checkState; both start
	 * false, so confirm_click refuses until checkState has run on valid text.
	 */
	private boolean phoneState = false;
	private boolean nameState = false;
	/**
	 * Id of the car attached to the order, empty meaning none, which blocks confirmation; set from
	 * the order in flushData and replaced by a TruckChooseActivity result.
	 */
	private String _carId = "";
	/**
	 * Stays -1 when the stored user info fails to parse; flushData compares it with the two admin
	 * types to decide whether any action buttons may appear.
	 */
	private int userType_c = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.order_show);
		// 获取用户类型
		try {
			String data = InfoKeeper.getData("userInfo");
			JSONObject jsonObject = new JSONObject(data);
			// getInt throws JSONException when userType is missing; the catch below then leaves
			// userType_c at -1.
			userType_c = jsonObject.getInt("userType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// id和view绑定
		initView();
		// 获取数据
		Bundle extras = getIntent().getExtras();
		// The views must already be bound before flushData writes into them; flushData runs only
		// if the info extra parses, otherwise orderInfo stays null and the views keep their layout
		// defaults.
		myType = extras.getString("myType");
		String info = extras.getString("info");
		try {
			orderInfo = new JSONObject(info);
			// flush data
			flushData();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Binds every view field and wires the back arrow and the two driver EditTexts. textWatcher is
	 * a field initializer, so it already exists when registered here, and from now on each edit of
	 * either field reruns checkState.
	 */
	private void initView() {
		topView = (TopView) findViewById(R.id.order_show_top);
		topView.setTitle(getResources().getString(R.string.goods_order_show_goods));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports RESULT_CANCELED, while each successful action below finishes with
				// RESULT_OK.
				OrderShowActivity.this.setResult(RESULT_CANCELED);
				OrderShowActivity.this.finish();
			}
		});
		destinationTextView = (TextView) findViewById(R.id.order_show_body_destination_txt);
		originTextView = (TextView) findViewById(R.id.order_show_body_origin_txt);
		idTextView = (TextView) findViewById(R.id.order_show_body_id_txt);
		timeTextView = (TextView) findViewById(R.id.order_show_body_time_txt);
		stateTextView = (TextView) findViewById(R.id.order_show_body_state_txt);

		goodsTextView = (TextView) findViewById(R.id.order_show_body_goodsInfo_goods_txt);
		scaleTextView = (TextView) findViewById(R.id.order_show_body_goodsInfo_scale_txt);
		goodsWeightTextView = (TextView) findViewById(R.id.order_show_body_goodsInfo_weight_txt);
		goodsUnloadTextView = (TextView) findViewById(R.id.order_show_body_goodsInfo_unload_txt);
		typeTextView = (TextView) findViewById(R.id.order_show_body_goodsInfo_type_txt);

		goodsTimeTextView = (TextView) findViewById(R.id.order_show_body_truckInfo_start_txt);
		goodsPriceTextView = (TextView) findViewById(R.id.order_show_body_truckInfo_price_txt);

		t_nameTextView = (TextView) findViewById(R.id.order_show_body_truck_name_txt);
		t_phoneTextView = (TextView) findViewById(R.id.order_show_body_truck_phone_txt);
		t_comTextView = (TextView) findViewById(R.id.order_show_body_truck_com_txt);
		t_addrTextView = (TextView) findViewById(R.id.order_show_body_truck_addr_txt);
		g_nameTextView = (TextView) findViewById(R.id.order_show_body_goods_name_txt);
		g_phoneTextView = (TextView) findViewById(R.id.order_show_body_goods_phone_txt);
		g_comTextView = (TextView) findViewById(R.id.order_show_body_goods_com_txt);
		g_addrTextView = (TextView) findViewById(R.id.order_show_body_goods_addr_txt);

		truckNumTextView = (TextView) findViewById(R.id.order_show_body_truckinfo_num_txt);
		truckLengthTextView = (TextView) findViewById(R.id.order_show_body_truckinfo_length_txt);
		truckTypeTextView = (TextView) findViewById(R.id.order_show_body_truckinfo_trucktype_txt);
		truckWeightTextView = (TextView) findViewById(R.id.order_show_body_truckinfo_weight_txt);
		truckSpaceTextView = (TextView) findViewById(R.id.order_show_body_truckinfo_space_txt);

		d_nameEditText = (EditText) findViewById(R.id.order_show_body_driver_name_txt);
		d_nameEditText.addTextChangedListener(textWatcher);
		d_phoneEditText = (EditText) findViewById(R.id.order_show_body_driver_phone_txt);
		d_phoneEditText.addTextChangedListener(textWatcher);
		ask_Button = (Button) findViewById(R.id.order_show_ask);
		// 车主确认订单 按钮
		confirm_Button = (Button) findViewById(R.id.order_show_confirm);
		// 货主待支付功能按钮
		pay_Button = (Button) findViewById(R.id.order_show_pay);
		// 评论按钮
		evaluate_Button = (Button) findViewById(R.id.order_show_evaluate);
		// 取消订单 按钮
		cancel_Button = (Button) findViewById(R.id.order_show_cancel);
		// 签收订单 按钮
		sign_Button = (Button) findViewById(R.id.order_show_sign);

		driverLayout = (LinearLayout) findViewById(R.id.order_show_body_driverLayout);
		truckLayout = (LinearLayout) findViewById(R.id.order_show_body_truckLayout);
		truck_opTextView = (TextView) findViewById(R.id.order_show_body_truck_op);
		driver_opTextView = (TextView) findViewById(R.id.order_show_body_driver_op);
		truck_moreLinearLayout = (LinearLayout) findViewById(R.id.order_show_body_truck_moreLayout);
		goods_moreLinearLayout = (LinearLayout) findViewById(R.id.order_show_body_goods_moreLayout);
	}

	/**
	 * Copies the order JSON into the views, then chooses the visible buttons and sections.
	 * Required keys are read with getString, getInt or getLong, which throw on a missing key; the
	 * catch then abandons everything after that point, so later views and buttons keep their
	 * defaults. Optional keys go through CommonUtils.getString and are compared with the empty
	 * string.
	 */
	private void flushData() {
		try {
			Resources resources = getResources();
			String provinceFrom = orderInfo.getString("provinceFrom");
			String cityFrom = orderInfo.getString("cityFrom");
			String districtFrom = orderInfo.getString("districtFrom");
			String from = AddressUtils.addressShow_pcd(provinceFrom, cityFrom, districtFrom);
			originTextView.setText(from);
			String provinceTo = orderInfo.getString("provinceTo");
			String cityTo = orderInfo.getString("cityTo");
			String districtTo = orderInfo.getString("districtTo");
			String to = AddressUtils.addressShow_pcd(provinceTo, cityTo, districtTo);
			destinationTextView.setText(to);

			String id = orderInfo.getString("id");
			idTextView.setText(id);
			long time = orderInfo.getLong("createTime");
			timeTextView.setText(CommonUtils.getTimeShow3(time));

			String cargoName = orderInfo.getString("cargoName");
			goodsTextView.setText(cargoName);
			String proportion = orderInfo.getString("proportion");
			scaleTextView.setText(proportion);

			String cargoWeightTon = orderInfo.getString("cargoWeightTon");
			goodsWeightTextView.setText(cargoWeightTon + resources.getString(R.string.unit_weight));

			long arrivalDate = orderInfo.getLong("arrivalDate");
			goodsUnloadTextView.setText(CommonUtils.getTimeShow_ymd(arrivalDate));

			long loadDate = orderInfo.getLong("loadDate");
			goodsTimeTextView.setText(CommonUtils.getTimeShow_ymd(loadDate));

			String cargoTypeId = orderInfo.getString("cargoTypeId");
			typeTextView.setText(InfoKeeper.getGoodsTypeShowByIds(cargoTypeId));

			String orderAmount = orderInfo.getString("orderAmount");
			goodsPriceTextView.setText(orderAmount + resources.getString(R.string.unit_money));

			String clientPerson = orderInfo.getString("clientPerson");
			g_nameTextView.setText(clientPerson);
			String clientMobile = orderInfo.getString("clientMobile");
			g_phoneTextView.setText(clientMobile);
			String clientCompany = CommonUtils.getString(orderInfo, "clientCompany");
			String clientCompanyAddress = CommonUtils.getString(orderInfo, "clientCompanyAddress");
			// The extra company block is hidden only when company and address are both empty; if
			// either is present, both are shown.
			if ("".equals(clientCompany) && "".equals(clientCompanyAddress)) {
				// 收，发货人更多信息布局隐藏
				goods_moreLinearLayout.setVisibility(View.GONE);
			} else {
				goods_moreLinearLayout.setVisibility(View.VISIBLE);
				g_comTextView.setText(clientCompany);
				g_addrTextView.setText(clientCompanyAddress);
			}
			String carrierPerson = orderInfo.getString("carrierPerson");
			t_nameTextView.setText(carrierPerson);
			String carrierMobile = orderInfo.getString("carrierMobile");
			t_phoneTextView.setText(carrierMobile);
			String carrierCompany = CommonUtils.getString(orderInfo, "carrierCompany");
			String carrierCompanyAddress = CommonUtils.getString(orderInfo, "carrierCompanyAddress");

			if ("".equals(carrierCompany) && "".equals(carrierCompanyAddress)) {
				// 收，发货人更多信息布局隐藏
				truck_moreLinearLayout.setVisibility(View.GONE);
			} else {
				truck_moreLinearLayout.setVisibility(View.VISIBLE);
				t_comTextView.setText(carrierCompany);
				t_addrTextView.setText(carrierCompanyAddress);
			}

			int state = orderInfo.getInt("orderStatus");
			stateTextView.setText(OrderStatusEnum.getName(state));
			if (userType_c != ConfigInfo.UserType_company_admin && userType_c != ConfigInfo.UserType_team_admin) {
				// 用户类型为6或7时不显示操作按钮
				if ("goods".equals(myType)) {
					// 货主
					if (state != OrderStatusEnum.CANCELED.getKey() && state != OrderStatusEnum.INVALID.getKey()) {
						// While waiting for the truck side, the "goods" side may cancel, and the
						// truck section is hidden even when the order carries truck data.
						if (state == OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey()) {
							// 订单已提交，待车主确认
							cancel_Button.setVisibility(View.VISIBLE);
							// 车辆信息隐藏
							truckLayout.setVisibility(View.GONE);
						} else if (state == OrderStatusEnum.CONFIRMED_WAIT_SIGN.getKey()) {
							// 订单车主已经确认，待货主签收
							sign_Button.setVisibility(View.VISIBLE);
						} else if (state == OrderStatusEnum.SIGNED_WAIT_PAY.getKey()) {
							// 订单已签收，等待支付
							pay_Button.setVisibility(View.VISIBLE);
						} else if (state == OrderStatusEnum.TRADE_SUCCESS.getKey()) {
							// 订单交易成功
							evaluate_Button.setVisibility(View.VISIBLE);
							evaluate_Button.setText("评论车主");
							int cargoUserCommentStatus = orderInfo.getInt("cargoUserCommentStatus");
							// A non-zero comment status only greys the button; it stays clickable,
							// and evaluate_click checks the same status and shows a toast instead.
							if (cargoUserCommentStatus != 0) {
								evaluate_Button.setBackgroundResource(R.drawable.bg_btn_gray);
								evaluate_Button.setTextColor(resources.getColor(R.color.white));
							}
						}
					}
				} else if ("truck".equals(myType)) {
					// 车主
					if (state != OrderStatusEnum.CANCELED.getKey() && state != OrderStatusEnum.INVALID.getKey()) {
						// Only at this status can the "truck" side edit the driver fields, see the
						// two pick links and use the confirm button; the next two statuses show
						// nothing.
						if (state == OrderStatusEnum.ORDERED_WAIT_CONFIRM.getKey()) {
							// 车主待确认
							driver_opTextView.setVisibility(View.VISIBLE);
							truck_opTextView.setVisibility(View.VISIBLE);
							d_nameEditText.setEnabled(true);
							d_phoneEditText.setEnabled(true);
							confirm_Button.setVisibility(View.VISIBLE);
						} else if (state == OrderStatusEnum.CONFIRMED_WAIT_SIGN.getKey()) {
							// 订单车主已经确认，待货主签收
						} else if (state == OrderStatusEnum.SIGNED_WAIT_PAY.getKey()) {
							// 订单已签收，等待支付
						} else if (state == OrderStatusEnum.TRADE_SUCCESS.getKey()) {
							// 订单交易成功
							evaluate_Button.setVisibility(View.VISIBLE);
							evaluate_Button.setText("评论货主");
							// Same greying rule as for the "goods" side, read from this side's own
							// comment status.
							int carUserCommentStatus = orderInfo.getInt("carUserCommentStatus");
							if (carUserCommentStatus != 0) {
								evaluate_Button.setBackgroundResource(R.drawable.bg_btn_gray);
								evaluate_Button.setTextColor(resources.getColor(R.color.white));
							}
						}
					}
				}
			}

			// Kept for both sides; confirm_click, checkState and chooseTruck_click read it.
			_carId = CommonUtils.getString(orderInfo, "carId");
			String licensePlate = CommonUtils.getString(orderInfo, "licensePlateHead");
			String licensePlateTail = CommonUtils.getString(orderInfo, "licensePlateTail");
			// The tail is appended in parentheses only when present: head A with tail 12 gives
			// A(12), and head A alone stays A.
			if (!"".equals(licensePlateTail)) {
				licensePlate += "(" + licensePlateTail + ")";
			}
			// Length is written whether or not the truck section below is shown, and it is not
			// part of the emptiness test.
			String carLength = CommonUtils.getString(orderInfo, "carLength");
			if ("".equals(carLength)) {
				truckLengthTextView.setText("");
			} else {
				truckLengthTextView.setText(carLength + resources.getString(R.string.unit_length));
			}
			String carTypeId = CommonUtils.getString(orderInfo, "carTypeId");
			String truckTypeNameById = InfoKeeper.getTruckTypeNameById(carTypeId);
			String weightTon = CommonUtils.getString(orderInfo, "carWeightTon");
			String carSpaceStere = CommonUtils.getString(orderInfo, "carSpaceStere");
			String driverName = CommonUtils.getString(orderInfo, "driverName");
			String driverMobile = CommonUtils.getString(orderInfo, "driverMobile");
			// The truck section counts as empty only when plate, type id, space and weight are all
			// empty, and a tail alone makes the plate non-empty. Only the "goods" side hides it;
			// the "truck" side keeps it visible.
			if ("".equals(licensePlate) && "".equals(carTypeId) && "".equals(carSpaceStere) && "".equals(weightTon)) {

				if ("goods".equals(myType)) {
					// 货主该布局隐藏
					truckLayout.setVisibility(View.GONE);
				}
			} else {
				truckNumTextView.setText(licensePlate);
				truckTypeTextView.setText(truckTypeNameById);
				if ("".equals(weightTon)) {
					truckWeightTextView.setText("");
				} else {
					truckWeightTextView.setText(weightTon + resources.getString(R.string.unit_weight));
				}
				if ("".equals(carSpaceStere)) {
					truckSpaceTextView.setText("");
				} else {
					truckSpaceTextView.setText(carSpaceStere + resources.getString(R.string.unit_space));
				}
			}
			// With no driver name or mobile, the "goods" side hides the section. Otherwise the
			// values go into the EditTexts, and each setText fires textWatcher and so checkState.
			if (("".equals(driverName)) && "".equals(driverMobile)) {
				if ("goods".equals(myType)) {
					// 车主可以添加 货主该布局隐藏
					driverLayout.setVisibility(View.GONE);
				}
			} else {
				d_nameEditText.setText(driverName);
				d_phoneEditText.setText(driverMobile);
			}
			// 判断是否可以提交
			if (confirm_Button.getVisibility() == View.VISIBLE) {
				checkState();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 联系人 电联
	 * 
	 * @param view
	 */
	public void ask_click(View view) {
		// The "goods" side is shown the carrier contact and the "truck" side the client contact;
		// the dialog asks before dialing.
		try {
			String contactPerson = "";
			String contactMobile = "";
			if ("goods".equals(myType)) {
				contactPerson = orderInfo.getString("carrierPerson");
				contactMobile = orderInfo.getString("carrierMobile");
			} else if ("truck".equals(myType)) {
				contactPerson = orderInfo.getString("clientPerson");
				contactMobile = orderInfo.getString("clientMobile");
			}
			// contactMobile is assigned more than once, so it is not effectively final; the
			// anonymous listener needs this final copy.
			final String contactMobile_f = contactMobile;
			// The fixed prefix is 12 characters long, so the name sits at indices 12 to 12 + name
			// length and is coloured orange; a 3-character name gets the span 12..15.
			String show = "您确定要拨打车源联系人 " + contactPerson + " 的电话？";
			SpannableStringBuilder style = new SpannableStringBuilder(show);
			style.setSpan(new ForegroundColorSpan(Color.rgb(255, 140, 0)), 12, 12 + contactPerson.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			AlertDialog dialogIn = new AlertDialog.Builder(this).setTitle("拨打电话提醒").setMessage(style)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 拨打电话
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactMobile_f));
							// ACTION_CALL places the call straight away instead of opening the
							// dialer.
							startActivity(intent);
							dialog.dismiss();
						}
					}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialogIn.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 确认订单
	 * 
	 * @param view
	 */
	public void confirm_click(View view) {
		// Checks run in the order car, name, phone, and the first failure shows its toast. The
		// flags are those left by the last checkState and are not recomputed here.
		if ("".equals(_carId)) {
			CommonUtils.showToast(this, "未发现车辆信息，请选择车辆！");
		} else if (!nameState) {
			CommonUtils.showToast(this, "请正确输入司机姓名，或者选择一名司机！");
		} else if (!phoneState) {
			CommonUtils.showToast(this, "请正确输入司机手机，或者选择一名司机！");
		} else {
			confirmOrder();
		}
	}

	/**
	 * 取消订单
	 * 
	 * @param view
	 */
	public void cancel_click(View view) {
		// Posts the cancel request at once with no confirmation dialog, unlike signing.
		cancelOrder();
	}

	/**
	 * 签收订单
	 * 
	 * @param view
	 */
	public void sign_click(View view) {
		String show = "一旦签收，则表示货物已运到收货方，是否签收？";
		// The sign request is sent only from the dialog's positive button.
		AlertDialog dialogIn = new AlertDialog.Builder(this).setTitle("签收提醒").setMessage(show)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						signOrder();
						dialog.dismiss();
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialogIn.show();
	}

	/**
	 * Opens EvaluateActivity for the other party: the "truck" side passes cargoUserId with type
	 * car, and the "goods" side passes carUserId with type cargo. It returns early with a toast
	 * when this side's comment status is non-zero, since the greyed button can still be pressed.
	 */
	public void evaluate_click(View view) {
		try {
			Intent intent = new Intent(this, EvaluateActivity.class);
			String userId;
			if ("truck".equals(myType)) {
				int carUserCommentStatus = orderInfo.getInt("carUserCommentStatus");
				if (carUserCommentStatus != 0) {
					CommonUtils.showToast(this, "您已经评论过对方了");
					return;
				}
				userId = orderInfo.getString("cargoUserId");
				intent.putExtra("userId", userId);
				intent.putExtra("type", "car");
			} else if ("goods".equals(myType)) {
				int cargoUserCommentStatus = orderInfo.getInt("cargoUserCommentStatus");
				if (cargoUserCommentStatus != 0) {
					CommonUtils.showToast(this, "您已经评论过对方了");
					return;
				}
				userId = orderInfo.getString("carUserId");
				intent.putExtra("userId", userId);
				intent.putExtra("type", "cargo");
			}
			String orderId = orderInfo.getString("id");
			intent.putExtra("orderId", orderId);
			startActivityForResult(intent, RequestCode_to_EvaluateActivity);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The whole order JSON goes to PayActivity as a string; a RESULT_OK from it also closes this
	 * screen.
	 */
	public void pay_click(View view) {
		Intent intent = new Intent(this, PayActivity.class);
		intent.putExtra("orderInfo", orderInfo.toString());
		startActivityForResult(intent, RequestCode_to_PayActivity);
	}

	/**
	 * 选择车辆
	 * 
	 * @param view
	 */
	public void chooseTruck_click(View view) {
		// Passes the current car id, which may be empty.
		Intent intent = new Intent(this, TruckChooseActivity.class);
		intent.putExtra("carId", _carId);
		startActivityForResult(intent, RequestCode_to_TruckChooseActivity);
	}

	/**
	 * 选择司机
	 * 
	 * @param view
	 */
	public void chooseDriver_click(View view) {
		Intent intent = new Intent(this, ChooseDriverActivity.class);
		startActivityForResult(intent, RequestCode_to_ChooseDriverActivity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_ChooseDriverActivity:
			if (resultCode == RESULT_OK) {
				try {
					// Each setText below already runs checkState through textWatcher; the explicit
					// call repeats it once both fields are set.
					String infoStr = data.getStringExtra("info");
					JSONObject driver = new JSONObject(infoStr);
					String name = driver.getString("realName");
					d_nameEditText.setText(name);
					String phone = driver.getString("mobile");
					d_phoneEditText.setText(phone);
					checkState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case RequestCode_to_EvaluateActivity:
			if (resultCode == RESULT_OK) {
				// A finished evaluation or payment is passed back to the caller as RESULT_OK, and
				// this screen closes.
				setResult(RESULT_OK);
				finish();
			}
			break;
		case RequestCode_to_PayActivity:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case RequestCode_to_TruckChooseActivity:
			if (resultCode == RESULT_OK) {
				try {
					String truckStr = data.getStringExtra("truck");
					JSONObject truck = new JSONObject(truckStr);
					Resources resources = getResources();
					// The chooser's truck JSON uses its own keys (weightTon, spaceStere,
					// carTypeName) instead of the order's carWeightTon, carSpaceStere and
					// carTypeId, and the type name is shown as given, with no InfoKeeper lookup.
					String carLength = CommonUtils.getString(truck, "carLength");
					if ("".equals(carLength)) {
						truckLengthTextView.setText("");
					} else {
						truckLengthTextView.setText(carLength + resources.getString(R.string.unit_length));
					}
					String licensePlate = CommonUtils.getString(truck, "licensePlateHead");
					String licensePlateTail = CommonUtils.getString(truck, "licensePlateTail");
					if (!"".equals(licensePlateTail)) {
						licensePlate += "(" + licensePlateTail + ")";
					}
					String truckTypeNameById = CommonUtils.getString(truck, "carTypeName");
					String weightTon = CommonUtils.getString(truck, "weightTon");
					String carSpaceStere = CommonUtils.getString(truck, "spaceStere");
					truckNumTextView.setText(licensePlate);
					truckTypeTextView.setText(truckTypeNameById);
					truckWeightTextView.setText("".equals(weightTon) ? "" : weightTon + resources.getString(R.string.unit_weight));
					truckSpaceTextView.setText("".equals(carSpaceStere) ? "" : carSpaceStere + resources.getString(R.string.unit_space));
					// Read last with getString, so a missing id throws after the views were
					// already updated and leaves _carId unchanged.
					_carId = truck.getString("id");
					checkState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}

	}

	// 检查确认订单的条件，更新确认按钮背景
	private void checkState() {
		// Validation is left to CommonUtils.checkphone and checkName, which get the raw, untrimmed
		// text.
		String phone = d_phoneEditText.getText().toString();
		phoneState = CommonUtils.checkphone(phone);
		String name = d_nameEditText.getText().toString();
		nameState = CommonUtils.checkName(name);
		// Only the background changes; the button stays clickable, and confirm_click enforces the
		// same three conditions.
		if (phoneState && nameState && !("".equals(_carId))) {
			confirm_Button.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			confirm_Button.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	/**
	 * 确认订单
	 */
	private void confirmOrder() {
		// carUserId and cargoUserId are read with getString, so a missing key aborts before any
		// request is sent; cargoSourceId is optional.
		try {
			JSONObject jsonObject = new JSONObject();
			String id = orderInfo.getString("id");
			jsonObject.put("orderId", id);
			String carUserId = orderInfo.getString("carUserId");
			jsonObject.put("carUserId", carUserId);
			String cargoUserId = orderInfo.getString("cargoUserId");
			jsonObject.put("cargoUserId", cargoUserId);
			String cargoSourceId = CommonUtils.getString(orderInfo, "cargoSourceId");
			jsonObject.put("cargoSourceId", cargoSourceId);
			// Driver fields are sent trimmed.
			String driverName = d_nameEditText.getText().toString().trim();
			jsonObject.put("driverName", driverName);
			String driverMobile = d_phoneEditText.getText().toString().trim();
			jsonObject.put("driverMobile", driverMobile);
			jsonObject.put("carId", _carId);

			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			// Pending requests for this context are cancelled first. _what is then set before
			// posting, because the shared handler routes the reply by whatever _what holds when it
			// arrives.
			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_confirmOrder_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_confirmOrder, entity,
					asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void cancelOrder() {
		try {
			JSONObject jsonObject = new JSONObject();
			String id = orderInfo.getString("id");
			jsonObject.put("orderId", id);
			// Unlike confirmOrder, both user ids are optional here; only id is required.
			String cargoUserId = CommonUtils.getString(orderInfo, "cargoUserId");
			jsonObject.put("cargoUserId", cargoUserId);
			String carUserId = CommonUtils.getString(orderInfo, "carUserId");
			jsonObject.put("carUserId", carUserId);
			String cargoSourceId = CommonUtils.getString(orderInfo, "cargoSourceId");
			jsonObject.put("cargoSourceId", cargoSourceId);
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_cancelOrder_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_cancelOrder, entity,
					asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same body as cancelOrder; only the endpoint and _what differ.
	 */
	private void signOrder() {
		try {
			JSONObject jsonObject = new JSONObject();
			String id = orderInfo.getString("id");
			jsonObject.put("orderId", id);
			String cargoUserId = CommonUtils.getString(orderInfo, "cargoUserId");
			jsonObject.put("cargoUserId", cargoUserId);
			String carUserId = CommonUtils.getString(orderInfo, "carUserId");
			jsonObject.put("carUserId", carUserId);
			String cargoSourceId = CommonUtils.getString(orderInfo, "cargoSourceId");
			jsonObject.put("cargoSourceId", cargoSourceId);
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_signOrder_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_signOrder, entity,
					asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One shared field, so only the most recent request's type is known; each request method sets
	 * it just before posting.
	 */
	public int _what = Handler_Message_confirmOrder_ok;
	/**
	 * Forwards the raw reply to mHandler tagged with _what. A network failure only shows a toast
	 * and leaves the screen open.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			CommonUtils.showToast(OrderShowActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	/**
	 * Created as a field while the activity is constructed on the main thread, so it runs on the
	 * main looper and may touch views and finish the activity. In each case, webStatus_ok shows a
	 * toast, sets RESULT_OK and finishes; any other status goes to CommonUtils.showErr; an
	 * unparsable reply is only logged.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_confirmOrder_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						// 请求成功
						CommonUtils.showToast(OrderShowActivity.this, "订单信息确认成功。");
						OrderShowActivity.this.setResult(RESULT_OK);
						OrderShowActivity.this.finish();
					} else {
						CommonUtils.showErr(OrderShowActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Handler_Message_cancelOrder_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						// 请求成功
						CommonUtils.showToast(OrderShowActivity.this, "取消订单成功。");
						OrderShowActivity.this.setResult(RESULT_OK);
						OrderShowActivity.this.finish();
					} else {
						CommonUtils.showErr(OrderShowActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Handler_Message_signOrder_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						// 请求成功
						CommonUtils.showToast(OrderShowActivity.this, "签收成功。");
						OrderShowActivity.this.setResult(RESULT_OK);
						OrderShowActivity.this.finish();
					} else {
						CommonUtils.showErr(OrderShowActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Unknown codes are ignored.
			default:
				break;
			}
		}
	};
	// 下面是TextWatcher实现类的实例
	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Runs after every change to either driver field, including the setText calls from
		// flushData and the driver picker.
		public void afterTextChanged(Editable s) {
			checkState();
		}
	};
}
