/*
 * Screen for entering a truck's plate numbers, length, type, load weight, cargo space and four
 * photos, and then submitting them as a new record. When opened with opType "show", it loads an
 * existing record by id instead and, depending on the "state" extra, lets the user edit and
 * resubmit it, view it read-only, or delete it. Text edits and returned results all feed into
 * checkState, which normalises the plate fields, recomputes ten validity flags and recolours the
 * OK button; ok_click tests the same flags again before sending. Photos upload one at a time:
 * `uploading` names the active slot, `upload_waiting` queues the others, and loadingContinue
 * advances the queue after each success or error. Every server call shares one response handler
 * whose reply is tagged by the `_what` field and routed through mHandler back to the thread that
 * owns the views.
 */
package com.dorratra.yhg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.IUploadUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTruckActivity extends Activity {

	/**
	 * Message codes for mHandler; the 203–206 server-reply codes take effect by being stored in
	 * `_what` before each request is sent.
	 */
	private final static int Handler_Message_UploadOk = 201;
	private final static int Handler_Message_UploadErr = 202;
	private final static int Handler_Message_addTruck_ok = 203;
	private final static int Handler_Message_getTruckInfo_ok = 204;
	private final static int Handler_Message_deleteCars_ok=205;
	private final static int Handler_Message_updateCars_ok=206;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: one per
	 * photo slot, plus the type chooser and the image viewer.
	 */
	private final static int RequestCode_to_getPhoto_head = 101;
	private final static int RequestCode_to_getPhoto_bottom = 102;
	private final static int RequestCode_to_getPhoto_road = 103;
	private final static int RequestCode_to_getPhoto_drive = 104;
	private final static int RequestCode_to_TruckTypeChoose = 105;
	private final static int RequestCode_to_ImageShowActivity = 106;
	/**
	 * Fixed file names under ConfigInfo.sd_path, one per photo slot; each name is also the slot's
	 * key in `uploading`, and a retake of a slot overwrites the same file.
	 */
	private final static String PhotoName_head = "add_truck_head.jpg";

	private final static String PhotoName_bottom = "add_truck_bottom.jpg";

	private final static String PhotoName_road = "add_truck_road.jpg";

	private final static String PhotoName_drive = "add_truck_drive.jpg";

	private TopView topView;

	private LinearLayout bottomLinearLayout;
	private Button okButton;

	/**
	 * Validity flags for the five text fields, recomputed by checkState on every edit; both the
	 * button colour and ok_click depend on all of them.
	 */
	private boolean preState = false;
	private boolean guaState = false;
	private boolean lenState = false;
	private boolean weightState = false;
	private boolean spaceState = false;

	/**
	 * Photo flags become true once a slot has a server path, either from a finished upload or from
	 * loaded record data, and a new pick does not reset them to false; typeState becomes true once
	 * a type is chosen or loaded.
	 */
	private boolean headState = false;
	private boolean bottomState = false;
	private boolean roadState = false;
	private boolean driveState = false;
	private boolean typeState = false;

	private EditText preEditText;
	private EditText guaEditText;
	private EditText lenEditText;
	private EditText weightEditText;
	private EditText spaceEditText;
	private TextView typeTextView;
	private TextView errTextView;

	private ImageView headImageView;
	private ImageView bottomImageView;
	private ImageView roadImageView;
	private ImageView driveImageView;

	private ImageView headStateImageView;
	private ImageView bottomStateImageView;
	private ImageView roadStateImageView;
	private ImageView driveStateImageView;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions displayImageOptions_Add;

	/**
	 * Server-side paths of the full-size images, taken from the upload reply or read from the
	 * loaded record, and sent in both the save and the update bodies.
	 */
	private String head_urlDB = "";
	private String bottom_urlDB = "";
	private String road_urlDB = "";
	private String drive_urlDB = "";

	/**
	 * Matching small-image paths, filled at the same points as the full-size ones.
	 */
	private String head_urlDB_s = "";
	private String bottom_urlDB_s = "";
	private String road_urlDB_s = "";
	private String drive_urlDB_s = "";

	/**
	 * Stays "add" unless the launching intent supplies opType; only the value "show" changes
	 * behaviour.
	 */
	private String opType = "add";
	/**
	 * Record received from the server in show mode; it stays null until the query reply arrives,
	 * and ok_click and the locked photo taps test for that before reading it.
	 */
	private JSONObject truckInfo;
	/**
	 * Type id sent to the server; it is set from the loaded record or looked up by name when the
	 * type chooser returns, and it is passed back to the chooser.
	 */
	private String carTypeId;
	/**
	 * Name of the photo currently uploading, or the empty string when no upload is running; at
	 * most one upload runs at a time.
	 */
	private String uploading = "";
	/**
	 * Pending uploads by slot: index 0 is head, 1 bottom, 2 road and 3 drive; loadingContinue
	 * serves them in that index order.
	 */
	private boolean[] upload_waiting = new boolean[4];

	private IUploadUtil uploadUtil;
	
	/**
	 * True after lockView runs; it makes checkState a no-op, blocks the type chooser, and turns
	 * photo taps into full-image views.
	 */
	private boolean _lockView=false;
	/**
	 * Check status from the "state" extra in show mode, or -1 if that extra is absent; the value
	 * -100 in add mode matches none of the status constants, so ok_click takes the submit path.
	 */
	private int _state=-100;

	/**
	 * Runs on the thread that built the activity, so network replies posted here can safely update
	 * views. Each server-reply case parses the body and treats a status equal to
	 * ConfigInfo.webStatus_ok as success; any other status is handed to CommonUtils.showErr, and a
	 * body that fails to parse is only printed.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String info;
			JSONObject resObj;
			int status;
			switch (msg.what) {
			// A successful add closes the screen with RESULT_OK so the caller can refresh.
			case Handler_Message_addTruck_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						AddTruckActivity.this.setResult(RESULT_OK);
						AddTruckActivity.this.finish();
					} else {
						CommonUtils.showErr(AddTruckActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Stores the record and fills the form; until this runs, truckInfo stays null, so
			// ok_click and the locked-mode photo taps do nothing.
			case Handler_Message_getTruckInfo_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						truckInfo = resObj.getJSONObject("data");
						flushShow();
					} else {
						CommonUtils.showErr(AddTruckActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Delete and update succeed the same way: a toast, then RESULT_OK and finish.
			case Handler_Message_deleteCars_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(AddTruckActivity.this, "删除车辆信息成功。");
						AddTruckActivity.this.setResult(RESULT_OK);
						AddTruckActivity.this.finish();
					} else {
						CommonUtils.showErr(AddTruckActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Handler_Message_updateCars_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(AddTruckActivity.this, "车辆信息已成功修改，并提交审核。");
						AddTruckActivity.this.setResult(RESULT_OK);
						AddTruckActivity.this.finish();
					} else {
						CommonUtils.showErr(AddTruckActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Reply passed on from IUploadUtil.onUploadDone. The slot is chosen by `uploading`,
			// which still names the upload that just finished, because loadingContinue only
			// changes it afterwards.
			case Handler_Message_UploadOk:
				info = (String) msg.obj;

				try {
					String urlDB;
					String smallUrlDB;
					// Expects a JSON array whose first element holds urlDB and smallUrlDB; a parse
					// failure leaves the slot's flag and paths unchanged.
					JSONObject jsonObject = new JSONArray(info).getJSONObject(0);
					urlDB = jsonObject.getString("urlDB");
					smallUrlDB = jsonObject.getString("smallUrlDB");
					if (uploading.equals(PhotoName_head)) {
						headState = true;
						head_urlDB = urlDB;
						head_urlDB_s = smallUrlDB;
						// Clears this slot's queue flag, which loadingContinue left set when it
						// started this upload; without this step, the same slot would be uploaded
						// again.
						upload_waiting[0] = false;
						headStateImageView.setVisibility(View.GONE);
					} else if (uploading.equals(PhotoName_bottom)) {
						bottomState = true;
						bottom_urlDB = urlDB;
						bottom_urlDB_s = smallUrlDB;
						upload_waiting[1] = false;
						bottomStateImageView.setVisibility(View.GONE);
					} else if (uploading.equals(PhotoName_road)) {
						roadState = true;
						road_urlDB = urlDB;
						road_urlDB_s = smallUrlDB;
						upload_waiting[2] = false;
						
						roadStateImageView.setVisibility(View.GONE);
					} else if (uploading.equals(PhotoName_drive)) {
						driveState = true;
						drive_urlDB = urlDB;
						drive_urlDB_s = smallUrlDB;
						upload_waiting[3] = false;
						
						driveStateImageView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs even after a parse failure. It either starts the next queued photo or, with
				// none left, sets `uploading` to empty and lets checkState recolour the button.
				loadingContinue();

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.add_truck);

		// opType is read before initView because initView branches on it.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			if (bundle.containsKey("opType")) {
				opType = bundle.getString("opType");
			}
		}

		// Initialises the shared ImageLoader singleton with default settings before any image is
		// displayed.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		imageLoader.init(config);

		// Options for server thumbnails and status icons: cached on disk, with a fallback drawable
		// for an empty URI.
		displayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.yhg).cacheOnDisk(true).build();

		// Options for previews of local photo files, with both caches turned off. Each retake of a
		// slot is written to the same path, so a copy cached under that URI could show the
		// previous picture.
		displayImageOptions_Add = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.yhg).cacheOnDisk(false)
				.cacheInMemory(false).build();

		initView();
	}

	/**
	 * Looks up the views and attaches the shared textWatcher to the five fields; in show mode it
	 * then sets up the screen by check status and requests the record.
	 */
	private void initView() {
		topView = (TopView) findViewById(R.id.add_truck_top);
		topView.setTitle(getResources().getString(R.string.add_truck));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				AddTruckActivity.this.finish();
			}
		});

		bottomLinearLayout=(LinearLayout)findViewById(R.id.add_truck_bottom);
		
		okButton = (Button) findViewById(R.id.add_truck_ok);
		headImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_head_img);
		bottomImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_bottom_img);
		roadImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_road_img);
		driveImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_drive_img);

		headStateImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_head_state);
		bottomStateImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_bottom_state);
		roadStateImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_road_state);
		driveStateImageView = (ImageView) findViewById(R.id.add_truck_body_truckPhoto_drive_state);

		typeTextView = (TextView) findViewById(R.id.add_truck_body_choosetruck_txt);
		errTextView=(TextView) findViewById(R.id.add_truck_err);

		preEditText = (EditText) findViewById(R.id.add_truck_body_haopai_pre_txt);
		// Each edit in any of these fields triggers checkState through afterTextChanged.
		preEditText.addTextChangedListener(textWatcher);

		guaEditText = (EditText) findViewById(R.id.add_truck_body_haopai_gua_txt);
		guaEditText.addTextChangedListener(textWatcher);

		lenEditText = (EditText) findViewById(R.id.add_truck_body_len_txt);
		lenEditText.addTextChangedListener(textWatcher);

		weightEditText = (EditText) findViewById(R.id.add_truck_body_weight_txt);
		weightEditText.addTextChangedListener(textWatcher);

		spaceEditText = (EditText) findViewById(R.id.add_truck_body_space_txt);
		spaceEditText.addTextChangedListener(textWatcher);

		// Truck_checkStatus_no keeps the form editable, makes the button resubmit, and shows the
		// record's checkReason in errTextView. Truck_checkStatus_to hides the button, shows
		// bottomLinearLayout and locks the form. Truck_checkStatus_yes locks the form and makes
		// the button delete. Any other value leaves the form as in add mode.
		if ("show".equals(opType)) {
			topView.setTitle(getResources().getString(R.string.show_truck));
			_state=getIntent().getIntExtra("state", -1);
			if(_state==ConfigInfo.Truck_checkStatus_no){
				okButton.setText("修改提交");
				errTextView.setVisibility(View.VISIBLE);
			}else if(_state==ConfigInfo.Truck_checkStatus_to){
				okButton.setVisibility(View.GONE);
				bottomLinearLayout.setVisibility(View.VISIBLE);
				lockView();
			}else if(_state==ConfigInfo.Truck_checkStatus_yes){
				okButton.setText("删除");
				okButton.setBackgroundResource(R.drawable.btn_selector_orange);
				lockView();
			}
			// The record arrives asynchronously, and flushShow runs from mHandler when it does.
			String truckId = getIntent().getStringExtra("truckId");
			getTruckInfo(truckId);
		}
	}
	
	/**
	 * Copies the loaded record into the form and the path fields, so an unchanged record can be
	 * resubmitted without new uploads. Each setText fires textWatcher, which re-runs checkState (a
	 * no-op when the view is locked). JSONObject.getString throws on a missing key, which skips
	 * every later step here, including the final checkState.
	 */
	private void flushShow(){
		try {
			String licensePlateHead = truckInfo.getString("licensePlateHead");
			preEditText.setText(licensePlateHead);
			
			// These two fields are the ones checkState accepts when empty, and they are read
			// through CommonUtils.getString rather than getString.
			String licensePlateTail = CommonUtils.getString(truckInfo, "licensePlateTail");
			guaEditText.setText(licensePlateTail);
			
			String carLength = CommonUtils.getString(truckInfo, "carLength");
			lenEditText.setText(carLength);
			
			// The displayed type name comes from InfoKeeper by id; onActivityResult does the
			// reverse lookup, from name to id.
			carTypeId = truckInfo.getString("carTypeId");
			String truckTypeNameById = InfoKeeper.getTruckTypeNameById(carTypeId);
			typeTextView.setText(truckTypeNameById);
			typeState=true;
			
			String weightTon=truckInfo.getString("weightTon");
			weightEditText.setText(weightTon);
			
			String spaceStere=truckInfo.getString("spaceStere");
			spaceEditText.setText(spaceStere);
			
			// Each photo slot displays its small-image URL, marks itself as uploaded, and keeps
			// the stored full and small paths for resubmission.
			String carHeadImageSmallUrl = truckInfo.getString("carHeadImageSmallUrl");
			ImageLoader.getInstance().displayImage(carHeadImageSmallUrl, headImageView, displayImageOptions);
			headState = true;
			String carHeadImage = truckInfo.getString("carHeadImage");
			head_urlDB = carHeadImage;
			String carHeadImageSmall = truckInfo.getString("carHeadImageSmall");
			head_urlDB_s = carHeadImageSmall;
			
			String carTailImageSmallUrl = truckInfo.getString("carTailImageSmallUrl");
			ImageLoader.getInstance().displayImage(carTailImageSmallUrl, bottomImageView, displayImageOptions);
			bottomState = true;
			String carTailImage = truckInfo.getString("carTailImage");
			bottom_urlDB = carTailImage;
			String carTailImageSmall = truckInfo.getString("carTailImageSmall");
			bottom_urlDB_s = carTailImageSmall;
			
			String carLicenseHeadtailImageSmallUrl = truckInfo.getString("carLicenseHeadtailImageSmallUrl");
			ImageLoader.getInstance().displayImage(carLicenseHeadtailImageSmallUrl, driveImageView, displayImageOptions);
			driveState = true;
			String carLicenseHeadtailImage = truckInfo.getString("carLicenseHeadtailImage");
			drive_urlDB = carLicenseHeadtailImage;
			String carLicenseHeadtailImageSmall = truckInfo.getString("carLicenseHeadtailImageSmall");
			drive_urlDB_s = carLicenseHeadtailImageSmall;
			
			String roadTransportPermitsImageSmallUrl = truckInfo.getString("roadTransportPermitsImageSmallUrl");
			ImageLoader.getInstance().displayImage(roadTransportPermitsImageSmallUrl, roadImageView, displayImageOptions);
			roadState = true;
			String roadTransportPermitsImage = truckInfo.getString("roadTransportPermitsImage");
			road_urlDB = roadTransportPermitsImage;
			String roadTransportPermitsImageSmall = truckInfo.getString("roadTransportPermitsImageSmall");
			road_urlDB_s = roadTransportPermitsImageSmall;
			
			// Only the Truck_checkStatus_no screen shows checkReason, in the errTextView that
			// initView made visible.
			if(_state==ConfigInfo.Truck_checkStatus_no){
				String checkReason = truckInfo.getString("checkReason");
				errTextView.setText(checkReason);
			}
			
			// Runs after the four photo flags and typeState are set, so the button colour reflects
			// them; the setText calls above ran checkState before those flags were true.
			checkState();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Disables only the text fields; the type chooser and the photo slots check _lockView in their
	 * own click handlers.
	 */
	private void lockView(){
		_lockView=true;
		preEditText.setEnabled(false);
		guaEditText.setEnabled(false);
		lenEditText.setEnabled(false);
		weightEditText.setEnabled(false);
		spaceEditText.setEnabled(false);
	}

	public void ok_click(View view) {
		// In show mode, the button does nothing until the record has loaded.
		if("show".equals(opType) && truckInfo == null){//车辆信息尚未查到
			return;
		}
		// Waiting records do nothing; approved ones ask for confirmation and then delete by record
		// id; all others are validated. Validation tests the flags in a fixed order (head plate,
		// trailer plate, length, type, weight, space, head, bottom, drive, road) and shows a toast
		// only for the first failure, so fixing one field may reveal the next message.
		if(_state==ConfigInfo.Truck_checkStatus_to){
			//待审核，无任何操作，仅返回
		}else if(_state==ConfigInfo.Truck_checkStatus_yes){
			//已通过，可删除
			String show = "您确定要删除本条车辆信息？";
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("删除提醒").setMessage(show)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The id comes from the loaded record; if the key is missing, the
								// error is only printed and no request is made.
								String truckId = truckInfo.getString("id");
								deleteCars(truckId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
		}else{
			//可修改或新增，提交审核
			if (!preState) {
				CommonUtils.showToast(this, "请正确输入车头车牌号！");
			} else if (!guaState) {
				CommonUtils.showToast(this, "请正确输入挂车车牌号(若没有请不要填写)！");
			} else if (!lenState) {
				CommonUtils.showToast(this, "请正确输入车长(若没有请不要填写)！");
			} else if (!typeState) {
				CommonUtils.showToast(this, "请选择车型！");
			} else if (!weightState) {
				CommonUtils.showToast(this, "请正确输入载重！");
			} else if (!spaceState) {
				CommonUtils.showToast(this, "请正确承货空间！");
			} else if (!headState) {
				CommonUtils.showToast(this, "请上传车头照！");
			} else if (!bottomState) {
				CommonUtils.showToast(this, "请上传车尾照！");
			} else if (!driveState) {
				CommonUtils.showToast(this, "请上传车头车尾行驶证！");
			} else if (!roadState) {
				CommonUtils.showToast(this, "请上传道路危险运输证！");
			} else {
				// Only the Truck_checkStatus_no screen asks for confirmation and updates the
				// record in place; add mode, whose _state is -100, posts a new record through
				// saveCars.
				if(_state==ConfigInfo.Truck_checkStatus_no){
					String show = "您确定要修改本条车辆信息，并提交审核？";
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle("修改提醒").setMessage(show)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateCars();
									dialog.dismiss();
								}
							}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				}else{
					saveCars();
				}
				
			}

		}
	}

	/**
	 * Passes the current carTypeId, which is null in add mode until a type has been chosen.
	 */
	public void choosetruck_click(View view) {
		if(_lockView){
			return;
		}
		Intent intent = new Intent(this, TruckTypeChooseActivity.class);
		intent.putExtra("carTypeId", carTypeId);
		startActivityForResult(intent, RequestCode_to_TruckTypeChoose);
	}

	/**
	 * One of four photo-slot taps with the same shape. When locked, it opens the full-size image
	 * from the record's URL key; while this slot is uploading, it refuses with a toast; otherwise
	 * it opens GetPhotoActivity with a sample drawable and the slot's file name. Other slots can
	 * still be picked during an upload, and they queue.
	 */
	public void head_click(View view) {
		if(_lockView){
			if(truckInfo == null){//车辆信息尚未查到
				return;
			}
			try {
				Intent intent = new Intent(this, ImageShowActivity.class);
				String carHeadImageUrl = truckInfo.getString("carHeadImageUrl");
				intent.putExtra("image", carHeadImageUrl);
				startActivityForResult(intent, RequestCode_to_ImageShowActivity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(PhotoName_head.equals(uploading)){
			CommonUtils.showToast(this, "车头照正在上传中！");
		}else{
			Intent intent = new Intent(this, GetPhotoActivity.class);
			intent.putExtra("imgshow", R.drawable.chetou);
			intent.putExtra("photoName", PhotoName_head);
			startActivityForResult(intent, RequestCode_to_getPhoto_head);
		}
	}

	/**
	 * Same flow for the tail photo, keyed by carTailImageUrl and PhotoName_bottom.
	 */
	public void bottom_click(View view) {
		if(_lockView){
			if(truckInfo == null){//车辆信息尚未查到
				return;
			}
			try {
				Intent intent = new Intent(this, ImageShowActivity.class);
				String carTailImageUrl = truckInfo.getString("carTailImageUrl");
				intent.putExtra("image", carTailImageUrl);
				startActivityForResult(intent, RequestCode_to_ImageShowActivity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(PhotoName_bottom.equals(uploading)){
			CommonUtils.showToast(this, "车尾照正在上传中！");
		}else{
			Intent intent = new Intent(this, GetPhotoActivity.class);
			intent.putExtra("imgshow", R.drawable.chewei);
			intent.putExtra("photoName", PhotoName_bottom);
			startActivityForResult(intent, RequestCode_to_getPhoto_bottom);
		}
	}

	/**
	 * Same flow for the licence slot, which uses index 3 of upload_waiting.
	 */
	public void drive_click(View view) {
		if(_lockView){
			if(truckInfo == null){//车辆信息尚未查到
				return;
			}
			try {
				Intent intent = new Intent(this, ImageShowActivity.class);
				String carLicenseHeadtailImageUrl = truckInfo.getString("carLicenseHeadtailImageUrl");
				intent.putExtra("image", carLicenseHeadtailImageUrl);
				startActivityForResult(intent, RequestCode_to_ImageShowActivity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(PhotoName_drive.equals(uploading)){
			CommonUtils.showToast(this, "车头车尾行驶证正在上传中！");
		}else{
			Intent intent = new Intent(this, GetPhotoActivity.class);
			intent.putExtra("imgshow", R.drawable.xingshizheng);
			intent.putExtra("photoName", PhotoName_drive);
			startActivityForResult(intent, RequestCode_to_getPhoto_drive);
		}
	}

	/**
	 * Same flow for the road slot, with the busy check nested inside the unlocked branch.
	 */
	public void road_click(View view) {
		if(_lockView){
			if(truckInfo == null){//车辆信息尚未查到
				return;
			}
			try {
				Intent intent = new Intent(this, ImageShowActivity.class);
				String roadTransportPermitsImageUrl = truckInfo.getString("roadTransportPermitsImageUrl");
				intent.putExtra("image", roadTransportPermitsImageUrl);
				startActivityForResult(intent, RequestCode_to_ImageShowActivity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if(PhotoName_road.equals(uploading)){
				CommonUtils.showToast(this, "道路危险运输证正在上传中！");
			}else{
				Intent intent = new Intent(this, GetPhotoActivity.class);
				intent.putExtra("imgshow", R.drawable.yunshuzheng);
				intent.putExtra("photoName", PhotoName_road);
				startActivityForResult(intent, RequestCode_to_getPhoto_road);
			}
		}
	}

	/**
	 * Every case acts only on RESULT_OK; a cancelled pick leaves the slot's preview, flags and
	 * paths as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String info;
		switch (requestCode) {
		case RequestCode_to_TruckTypeChoose:
			if (resultCode == RESULT_OK) {
				// The chooser returns a JSON string; only its name field is read, and the id is
				// recovered from InfoKeeper by that name.
				info = data.getStringExtra("info");
				try {
					JSONObject jsonObject = new JSONObject(info);
					String typeName = jsonObject.getString("name");
					
					carTypeId = InfoKeeper.getTruckTypeIdByName(typeName);
					typeTextView.setText(typeName);
					typeState = true;
					checkState();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// The photo cases all share one shape. A local-gallery pick is first copied into the
		// slot's fixed file; for any other result type, the file is read as already present at
		// that path.
		case RequestCode_to_getPhoto_head:
			if (resultCode == RESULT_OK) {
				if (data.getIntExtra("type", -1) == GetPhotoActivity.Type_getLocalPhoto) {
					Uri originalUri = data.getData();
					CommonUtils.saveUriToSdcard(this, originalUri, PhotoName_head);
				}

				// Shows a loading icon over the slot; it is hidden on success or replaced by a
				// failure icon in onUploadErr.
				headStateImageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.shangchuanjiazai, headStateImageView, displayImageOptions);

				String drawableUrl = "file://" + ConfigInfo.sd_path + PhotoName_head;
				ImageLoader.getInstance().displayImage(drawableUrl, headImageView, displayImageOptions_Add);

				System.out.println("RequestCode_to_getPhoto_head---->");
				
				// Starts the upload at once if the uploader is idle, otherwise queues it. For
				// example, picking head while bottom uploads sets upload_waiting[0], and head
				// starts when bottom reports done or error.
				if("".equals(uploading)){
					uploading = PhotoName_head;
					uploadPhoto();
				}else{
					upload_waiting[0]=true;
				}
			}
			break;
		// Same steps for the tail photo, using queue index 1.
		case RequestCode_to_getPhoto_bottom:
			if (resultCode == RESULT_OK) {
				if (data.getIntExtra("type", -1) == GetPhotoActivity.Type_getLocalPhoto) {
					Uri originalUri = data.getData();
					CommonUtils.saveUriToSdcard(this, originalUri, PhotoName_bottom);
				}

				bottomStateImageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.shangchuanjiazai, bottomStateImageView, displayImageOptions);

				String drawableUrl = "file://" + ConfigInfo.sd_path + PhotoName_bottom;
				ImageLoader.getInstance().displayImage(drawableUrl, bottomImageView, displayImageOptions_Add);
				
				if("".equals(uploading)){
					uploading = PhotoName_bottom;
					uploadPhoto();
				}else{
					upload_waiting[1]=true;
				}
			}
			break;
		// Same steps for the road photo, using queue index 2.
		case RequestCode_to_getPhoto_road:
			if (resultCode == RESULT_OK) {
				if (data.getIntExtra("type", -1) == GetPhotoActivity.Type_getLocalPhoto) {
					Uri originalUri = data.getData();
					CommonUtils.saveUriToSdcard(this, originalUri, PhotoName_road);
				}

				roadStateImageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.shangchuanjiazai, roadStateImageView, displayImageOptions);

				String drawableUrl = "file://" + ConfigInfo.sd_path + PhotoName_road;
				ImageLoader.getInstance().displayImage(drawableUrl, roadImageView, displayImageOptions_Add);
				
				if("".equals(uploading)){
					uploading = PhotoName_road;
					uploadPhoto();
				}else{
					upload_waiting[2]=true;
				}
			}
			break;
		// Same steps for the licence photo, using queue index 3.
		case RequestCode_to_getPhoto_drive:
			if (resultCode == RESULT_OK) {
				if (data.getIntExtra("type", -1) == GetPhotoActivity.Type_getLocalPhoto) {
					Uri originalUri = data.getData();
					CommonUtils.saveUriToSdcard(this, originalUri, PhotoName_drive);
				}

				driveStateImageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.shangchuanjiazai, driveStateImageView, displayImageOptions);

				String drawableUrl = "file://" + ConfigInfo.sd_path + PhotoName_drive;
				ImageLoader.getInstance().displayImage(drawableUrl, driveImageView, displayImageOptions_Add);
				
				if("".equals(uploading)){
					uploading = PhotoName_drive;
					uploadPhoto();
				}else{
					upload_waiting[3]=true;
				}
			}
			break;
		}
	}

	/**
	 * Shared by all five fields; only afterTextChanged acts.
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
			// setText inside checkState fires this again, so checkState re-enters itself; the
			// nested pass finds the text already upper-case and hyphenated, and stops changing it.
			checkState();
		}
	};

	/**
	 * Normalises the two plate fields, recomputes the five text flags, and colours the OK button
	 * from all ten flags. It reads every field each time, so any single edit revalidates
	 * everything.
	 */
	@SuppressLint("DefaultLocale")
	private void checkState() {
		// Locked screens keep their flags and button as initView set them; this also stops the
		// setText calls in flushShow from normalising read-only data.
		if(_lockView){
			return;
		}
		// Upper-cases the trailer plate; setSelection then keeps the cursor at the end after
		// setText replaces the text.
		String guaStr = guaEditText.getText().toString().trim();
		String upperCaseGua = guaStr.toUpperCase();
		if (!upperCaseGua.equals(guaStr)) {
			guaEditText.setText(upperCaseGua);
			guaEditText.setSelection(upperCaseGua.length());
		}
		// A seven-character plate with no hyphen at index 2 gets one inserted there, so "AB12345"
		// becomes "AB-12345"; an eight-character plate is left alone.
		if (guaStr.length() == 7 && guaStr.charAt(2) != '-') {
			String text = (guaStr.substring(0, 2) + "-" + guaStr.substring(2, 7));
			guaEditText.setText(text);
		}

		// Read again because the edits above may have changed the field.
		guaStr = guaEditText.getText().toString().trim();
		// An empty trailer plate is valid; otherwise CommonUtils.checkPlateNumber decides.
		if ("".equals(guaStr) || CommonUtils.checkPlateNumber(guaStr)) {
			guaState = true;
		} else {
			guaState = false;
		}

		// Same normalisation for the head plate, which, unlike the trailer plate, must always pass
		// checkPlateNumber.
		String preStr = preEditText.getText().toString().trim();
		String upperCasePre = preStr.toUpperCase();
		if (!upperCasePre.equals(preStr)) {
			preEditText.setText(upperCasePre);
			preEditText.setSelection(upperCasePre.length());
		}
		if (preStr.length() == 7 && preStr.charAt(2) != '-') {
			String text = (preStr.substring(0, 2) + "-" + preStr.substring(2, 7));
			preEditText.setText(text);
		}
		if (CommonUtils.checkPlateNumber(preEditText.getText().toString().trim())) {
			preState = true;
		} else {
			preState = false;
		}

		String spaceStr = spaceEditText.getText().toString().trim();
		// The text is parsed only after checkNumberDecimalPlus accepts it; the cap is inclusive,
		// so "999.99" passes and "1000" fails.
		if (CommonUtils.checkNumberDecimalPlus(spaceStr)) {
			if (Double.parseDouble(spaceStr) <= 999.99) {
				spaceState = true;
			} else {
				spaceState = false;
			}
		} else {
			spaceState = false;
		}

		// Weight uses the same test and the same cap as space.
		String weightStr = weightEditText.getText().toString().trim();
		if (CommonUtils.checkNumberDecimalPlus(weightStr)) {
			if (Double.parseDouble(weightStr) <= 999.99) {
				weightState = true;
			} else {
				weightState = false;
			}
		} else {
			weightState = false;
		}
		
		// Length may be empty; otherwise it must be above 1 and at most 99.99, so "1" fails, "1.5"
		// passes and "100" fails.
		String lenStr = lenEditText.getText().toString().trim();
		if ("".equals(lenStr)) {
			lenState = true;
		} else if (CommonUtils.checkNumberDecimalPlus(lenStr)) {
			double parseDouble = Double.parseDouble(lenStr);
			if (parseDouble > 1 && parseDouble <= 99.99) {
				lenState = true;
			} else {
				lenState = false;
			}
		} else {
			lenState = false;
		}

		// The colour only hints at validity; ok_click checks the flags again itself.
		if (preState && guaState && roadState && bottomState && headState && driveState && typeState && lenState && spaceState && weightState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	/**
	 * Uploads the file named by `uploading`, which the caller sets first. The callback object is
	 * created once and reused; it reads `uploading` when it fires to tell which slot finished.
	 */
	private void uploadPhoto() {
		if (uploadUtil == null) {
			uploadUtil = new IUploadUtil() {
				@Override
				public void onUploadErr(String show) {
					// An empty message is replaced by a default before the toast is shown.
					if ("".equals(show)) {
						show = "调用图片上传接口失败！";
					}
					CommonUtils.showToast(AddTruckActivity.this, show);
					// Marks the failed slot with a failure icon and drops it from the queue; its
					// flag and server paths keep any earlier values.
					if(uploading.equals(PhotoName_head)){
						imageLoader.displayImage("drawable://" + R.drawable.shangchuanshibai, headStateImageView, displayImageOptions);
						upload_waiting[0]=false;
					}else if(uploading.equals(PhotoName_bottom)){
						imageLoader.displayImage("drawable://" + R.drawable.shangchuanshibai, bottomStateImageView, displayImageOptions);
						upload_waiting[1]=false;
					}else if(uploading.equals(PhotoName_road)){
						imageLoader.displayImage("drawable://" + R.drawable.shangchuanshibai, roadStateImageView, displayImageOptions);
						upload_waiting[2]=false;
					}else if(uploading.equals(PhotoName_drive)){
						imageLoader.displayImage("drawable://" + R.drawable.shangchuanshibai, driveStateImageView, displayImageOptions);
						upload_waiting[3]=false;
					}
					// Moves on to the next queued photo even after a failure.
					loadingContinue();
				}

				@Override
				public void onUploadDone(String info) {
					// Success is posted to mHandler as Handler_Message_UploadOk, where the reply
					// is parsed and applied to the views.
					Message message = mHandler.obtainMessage(Handler_Message_UploadOk);
					message.obj = info;
					mHandler.sendMessage(message);
				}
			};
		}
		uploadUtil.uploadFile(uploading);
	}
	
	/**
	 * Starts the first queued slot, in the order head, bottom, road, drive, and leaves its flag
	 * set until that upload's success or error clears it. With nothing queued, it marks the
	 * uploader idle and revalidates so the button reflects the new photo flags.
	 */
	private void loadingContinue(){
		if(upload_waiting[0]){
			uploading = PhotoName_head;
			uploadPhoto();
		}else if(upload_waiting[1]){
			uploading = PhotoName_bottom;
			uploadPhoto();
		}else if(upload_waiting[2]){
			uploading = PhotoName_road;
			uploadPhoto();
		}else if(upload_waiting[3]){
			uploading = PhotoName_drive;
			uploadPhoto();
		}else{
			uploading="";
			checkState();
		}
	}

	/**
	 * Builds the add-record body from the trimmed field text, carTypeId and the eight stored image
	 * paths, and posts it as UTF-8 JSON.
	 */
	private void saveCars() {
		try {
			JSONObject jsonObject = new JSONObject();

			// The user id comes from the userInfo JSON kept in InfoKeeper; if it is absent or
			// malformed, the JSONException skips the request and is only printed.
			String info = InfoKeeper.getData("userInfo");
			JSONObject userInfo = new JSONObject(info);
			String userId = userInfo.getString("userId");
			jsonObject.put("userId", userId);

			String guaStr = guaEditText.getText().toString().trim();
			String preStr = preEditText.getText().toString().trim();
			String spaceStr = spaceEditText.getText().toString().trim();
			String weightStr = weightEditText.getText().toString().trim();
			String lenStr = lenEditText.getText().toString().trim();

			jsonObject.put("licensePlateHead", preStr);
			jsonObject.put("licensePlateTail", guaStr);
			jsonObject.put("carLength", lenStr);
			jsonObject.put("carTypeId", carTypeId);
			jsonObject.put("weightTon", weightStr);
			jsonObject.put("spaceStere", spaceStr);
			jsonObject.put("carHeadImage", head_urlDB);
			jsonObject.put("carTailImage", bottom_urlDB);
			jsonObject.put("carLicenseHeadtailImage", drive_urlDB);
			jsonObject.put("roadTransportPermitsImage", road_urlDB);
			jsonObject.put("carHeadImageSmall", head_urlDB_s);
			jsonObject.put("carTailImageSmall", bottom_urlDB_s);
			jsonObject.put("carLicenseHeadtailImageSmall", drive_urlDB_s);
			jsonObject.put("roadTransportPermitsImageSmall", road_urlDB_s);

			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

			// Cancels outstanding requests and then sets _what, because the single response
			// handler tags whatever reply comes next with the current _what.
			HttpUtil.cancelRequests(getBaseContext());
			_what=Handler_Message_addTruck_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_addTruck, entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same body as saveCars, but keyed by the loaded record's id instead of the user id, and
	 * posted to the update method.
	 */
	private void updateCars() {
		try {
			JSONObject jsonObject = new JSONObject();

			String id = truckInfo.getString("id");
			jsonObject.put("id", id);

			String guaStr = guaEditText.getText().toString().trim();
			String preStr = preEditText.getText().toString().trim();
			String spaceStr = spaceEditText.getText().toString().trim();
			String weightStr = weightEditText.getText().toString().trim();
			String lenStr = lenEditText.getText().toString().trim();

			jsonObject.put("licensePlateHead", preStr);
			jsonObject.put("licensePlateTail", guaStr);
			jsonObject.put("carLength", lenStr);
			jsonObject.put("carTypeId", carTypeId);
			jsonObject.put("weightTon", weightStr);
			jsonObject.put("spaceStere", spaceStr);
			jsonObject.put("carHeadImage", head_urlDB);
			jsonObject.put("carTailImage", bottom_urlDB);
			jsonObject.put("carLicenseHeadtailImage", drive_urlDB);
			jsonObject.put("roadTransportPermitsImage", road_urlDB);
			jsonObject.put("carHeadImageSmall", head_urlDB_s);
			jsonObject.put("carTailImageSmall", bottom_urlDB_s);
			jsonObject.put("carLicenseHeadtailImageSmall", drive_urlDB_s);
			jsonObject.put("roadTransportPermitsImageSmall", road_urlDB_s);

			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

			HttpUtil.cancelRequests(getBaseContext());
			_what=Handler_Message_updateCars_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_updateCars, entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tag for the next reply; getTruckInfo, deleteCars, saveCars and updateCars each set it before
	 * sending. Its initial value matches the show-mode query.
	 */
	public int _what=Handler_Message_getTruckInfo_ok;
	/**
	 * One response handler serves all requests; onSuccess forwards the raw body to mHandler under
	 * the current _what.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			System.out.println("asyncHttpResponseHandler---->onSuccess---->" + content);
			
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("asyncHttpResponseHandler---->onFailure---->" + error.getMessage());
			CommonUtils.showToast(AddTruckActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	/**
	 * Appends the id to the query method path and sends a GET; the reply reaches flushShow through
	 * Handler_Message_getTruckInfo_ok.
	 */
	private void getTruckInfo(String truckId) {
		HttpUtil.cancelRequests(getBaseContext());
		_what=Handler_Message_getTruckInfo_ok;
		HttpUtil.get(ConfigInfo.method_queryCars + truckId, asyncHttpResponseHandler);
	}
	
	/**
	 * Delete is also a GET with the id appended; on success, mHandler closes the screen with
	 * RESULT_OK.
	 */
	private void deleteCars(String truckId) {
		HttpUtil.cancelRequests(getBaseContext());
		_what=Handler_Message_deleteCars_ok;
		HttpUtil.get(ConfigInfo.method_deleteCars + truckId, asyncHttpResponseHandler);
	}

}
