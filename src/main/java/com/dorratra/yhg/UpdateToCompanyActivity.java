/*
 * Runs a form for applying to upgrade an account to a company account: the user enters company
 * name, region, street address, responsible person, phone and an optional invite code, and
 * supplies three photos (business license, company logo, road transport permit). Each picked photo
 * is saved under a fixed file name in ConfigInfo.sd_path and uploaded one at a time through
 * IUploadUtil; the `uploading` field names the file in flight and `upload_waiting` queues later
 * picks, which loadingContinue drains. Upload and submit results reach mHandler, which stores
 * server paths, reruns checkState or finishes the activity. A prior application passed as the
 * "userUpgradeinfo" extra can prefill the form, lock it, or end the screen at once, depending on
 * its checkStatus.
 */
package com.dorratra.yhg;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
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

public class UpdateToCompanyActivity extends Activity {
	/**
	 * Message code used by onUploadDone to hand the upload response text to mHandler; 202 below
	 * marks the submit response.
	 */
	private static final int Handler_Message_UploadOk = 201;

	/**
	 * Each name is the local file under ConfigInfo.sd_path, the "photoName" extra for
	 * GetPhotoActivity, the argument to uploadFile and the value compared with `uploading`, so the
	 * three must stay distinct.
	 */
	private static final String PhotoName_license = "to_company_license.jpg";
	private static final String PhotoName_company = "to_company_company.jpg";
	private static final String PhotoName_road = "to_company_road.jpg";

	/**
	 * Request codes routed in onActivityResult; the help screen's result (104) is ignored there.
	 */
	private static final int RequestCode_to_getPhoto_license = 101;
	private static final int RequestCode_to_getPhoto_company = 102;
	private static final int RequestCode_to_getPhoto_road = 103;
	private static final int RequestCode_to_UpdateToCompanyHelpActivity = 104;
	private static final int RequestCode_to_addr = 105;

	private static final int Handler_Message_companyUpgrade_ok = 202;

	/* UI */
	private TopView topView;
	private Button okButton;
	private ImageView licenseImageView;// 营业执照
	private ImageView companyImageView;// 公司logo
	private ImageView roadImageView;// 道路运输经营许可证
	private ImageView licenseStateImageView;
	private ImageView companyStateImageView;
	private ImageView roadStateImageView;
	private EditText nameEditText;// 公司名称
	private TextView addrTextView;// 所在地区
	private TextView upgradeStateTextView;// 审核情况
	private EditText addrDescEditText;// 详细地址
	private EditText legalpersonEditText;// 法人姓名
	private EditText phoneEditText;// 电话
	private EditText codeEditText;// 邀请码
	/* 图片缓存 */
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions displayImageOptions_Add;
	/**
	 * Province, city and district at indices 0, 1 and 2; an empty string means that level has not
	 * been chosen.
	 */
	private String[] addr;
	/* 各项状态 */
	private boolean nameState = false;
	private boolean addrState = false;
	private boolean addrDescState = false;
	private boolean legalpersonState = false;
	private boolean phoneState = false;
	private boolean licenseState = false;
	private boolean companyState = false;
	private boolean roadState = false;
	private boolean codeState = false;
	/* 图片的服务器路径 */
	private String license_urlDB = "";
	private String company_urlDB = "";
	private String road_urlDB = "";
	/* 图片的服务器路径(缩略图) */
	private String license_urlDB_s = "";
	private String company_urlDB_s = "";
	private String road_urlDB_s = "";

	private JSONObject userUpgradeinfo;
	/* 是否锁定了界面 */
	private boolean _lockView = false;
	/* 图片上传工具 */
	private IUploadUtil uploadUtil;
	/* 正在上传的图片 */
	private String uploading = "";
	/* 是否有图片在等待中 */
	private boolean[] upload_waiting = new boolean[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.update_to_company);

		// Empty strings rather than nulls, so addr_click's checks and the JSON built in
		// companyUpgrade work before any region is chosen.
		addr = new String[] { "", "", "" };
		userUpgradeinfo = null;

		Bundle bundle = getIntent().getExtras();
		// With no extra or with unparsable JSON, userUpgradeinfo stays null and initView leaves
		// the form empty and editable.
		if (bundle != null && bundle.containsKey("userUpgradeinfo")) {
			String userUpgradeinfoStr = bundle.getString("userUpgradeinfo");
			try {
				userUpgradeinfo = new JSONObject(userUpgradeinfoStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Must run before initView, because initView may call flushData, which uses imageLoader.
		initImageLoad();

		initView();
	}

	/**
	 * Builds two option sets: displayImageOptions caches on disk and serves server thumbnails and
	 * status icons; displayImageOptions_Add turns caching off because every pick of a photo reuses
	 * the same file URL, so the newly saved content is read each time.
	 */
	private void initImageLoad() {
		// 实例化一个ImageLoader对象
		imageLoader = ImageLoader.getInstance();
		// 创建默认的配置
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(this);
		// 为ImageLoader对象初始化，此步必须执行
		imageLoader.init(configuration);

		displayImageOptions = new DisplayImageOptions.Builder()
				// 设置图片Uri为空时显示的图片
				.showImageForEmptyUri(R.drawable.yhg)
				.cacheOnDisk(true)
				.build();
		// 本地新选取的图片不做缓存
		displayImageOptions_Add = new DisplayImageOptions.Builder()
				// 设置图片Uri为空时显示的图片
				.showImageForEmptyUri(R.drawable.yhg)
				.cacheOnDisk(false).cacheInMemory(false)
				.build();
	}

	/**
	 * Binds the views, hooks the shared textWatcher onto the five edit texts so every edit reruns
	 * checkState, then applies the prior application's state if one was passed in.
	 */
	private void initView() {
		topView = (TopView) findViewById(R.id.update_to_company_top);
		topView.setTitle(getResources()
				.getString(R.string.update_to_company));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});
		topView.setRightShow(R.drawable.bangzhu);
		topView.setRightOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(UpdateToCompanyActivity.this,
								UpdateToCompanyHelpActivity.class);
						UpdateToCompanyActivity.this.startActivityForResult(i,
								RequestCode_to_UpdateToCompanyHelpActivity);
					}
				});

		okButton = (Button) findViewById(R.id.update_to_company_ok);
		licenseImageView = (ImageView) findViewById(R.id.update_to_company_body_photo_license_img);
		companyImageView = (ImageView) findViewById(R.id.update_to_company_body_photo_company_img);
		roadImageView = (ImageView) findViewById(R.id.update_to_company_body_photo_road_img);
		licenseStateImageView = (ImageView) findViewById(R.id.update_to_company_body_photo_license_state);
		companyStateImageView = (ImageView) findViewById(R.id.update_to_company_body_photo_company_state);
		roadStateImageView = (ImageView) findViewById(R.id.update_to_company_body_photo_road_state);
		nameEditText = (EditText) findViewById(R.id.update_to_company_body_company_txt);
		nameEditText.addTextChangedListener(textWatcher);
		addrTextView = (TextView) findViewById(R.id.update_to_company_body_addr_txt);
		upgradeStateTextView = (TextView) findViewById(R.id.update_to_company_body_upgradeState);
		addrDescEditText = (EditText) findViewById(R.id.update_to_company_body_addr_desc_txt);
		addrDescEditText.addTextChangedListener(textWatcher);
		legalpersonEditText = (EditText) findViewById(R.id.update_to_company_body_legalperson_txt);
		legalpersonEditText.addTextChangedListener(textWatcher);
		phoneEditText = (EditText) findViewById(R.id.update_to_company_body_phone_txt);
		phoneEditText.addTextChangedListener(textWatcher);
		codeEditText = (EditText) findViewById(R.id.update_to_company_body_code_txt);
		codeEditText.addTextChangedListener(textWatcher);

		// A missing "checkStatus" or "checkReason" key throws and is only logged, leaving the form
		// as it is; a status other than the three handled leaves the form empty and editable.
		if (userUpgradeinfo != null) {
			try {
				int checkStatus = userUpgradeinfo.getInt("checkStatus");
				if (checkStatus == ConfigInfo.User_checkStatus_no) {// 审核被驳回 (0)，显示原因并允许修改
					okButton.setText("确认修改");
					String checkReason = userUpgradeinfo.getString("checkReason");
					upgradeStateTextView.setVisibility(View.VISIBLE);
					upgradeStateTextView.setText(checkReason);
					// The setText calls inside flushData fire checkState before the image flags
					// are set later in flushData, so this explicit call is what brings the button
					// colour up to date.
					flushData();
					checkState();
				} else if (checkStatus == ConfigInfo.User_checkStatus_yes) {// 企业管理员（1）
					CommonUtils.showToast(UpdateToCompanyActivity.this, "您已升级为企业管理员，请重新登陆！");
					// The "quit" extra tells the caller the user must log in again; the activity
					// finishes before the user can act.
					Intent data = new Intent();
					data.putExtra("quit", true);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else if (checkStatus == ConfigInfo.User_checkStatus_to) {// 等待审核（2）
					lockView();
					flushData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the prior application into the views and the path fields and marks the region and all
	 * three images as present; precondition: userUpgradeinfo is not null. Every key except
	 * appInviteCode is read with getString, so a missing key throws and skips every assignment
	 * after it, leaving those fields and flags unset.
	 */
	private void flushData() {
		try {
			String companyName;
			companyName = userUpgradeinfo.getString("companyName");
			nameEditText.setText(companyName);
			
			String corpName;
			corpName = userUpgradeinfo.getString("corpName");
			legalpersonEditText.setText(corpName);
			
			String corpMobile;
			corpMobile = userUpgradeinfo.getString("corpMobile");
			phoneEditText.setText(corpMobile);
			
			String appInviteCode;
			appInviteCode = CommonUtils.getString(userUpgradeinfo,
					"appInviteCode");// 非必填
			codeEditText.setText(appInviteCode);
			
			String address;
			address = userUpgradeinfo.getString("address");
			addrDescEditText.setText(address);
			
			addr[0] = userUpgradeinfo.getString("province");
			addr[1] = userUpgradeinfo.getString("city");
			addr[2] = userUpgradeinfo.getString("district");
			addrTextView
					.setText(AddressUtils.addressShow_pcd(addr[0], addr[1], addr[2]));
			// Set directly because checkState never evaluates the region.
			addrState = true;

			// The "...Show" URL is only displayed, while the plain and "Small" paths go into the
			// path fields, so an image the user does not replace is resubmitted with its original
			// server paths.
			String bizLicenseImageSmallShow;
			bizLicenseImageSmallShow = userUpgradeinfo
					.getString("bizLicenseImageSmallShow");
			imageLoader.displayImage(bizLicenseImageSmallShow,
					licenseImageView, displayImageOptions);
			licenseState = true;
			
			String bizLicenseImage = userUpgradeinfo.getString("bizLicenseImage");// 营业执照的服务器路径
			license_urlDB = bizLicenseImage;
			String bizLicenseImageSmall;
			bizLicenseImageSmall = userUpgradeinfo
					.getString("bizLicenseImageSmall");
			license_urlDB_s = bizLicenseImageSmall;

			String transportCertSmallShow;
			transportCertSmallShow = userUpgradeinfo
					.getString("transportCertSmallShow");
			imageLoader.displayImage(transportCertSmallShow,
					roadImageView, displayImageOptions);
			roadState = true;
			
			String transportCert = userUpgradeinfo.getString("transportCert");
			road_urlDB = transportCert;
			String transportCertSmall;
			transportCertSmall = userUpgradeinfo
					.getString("transportCertSmall");
			road_urlDB_s = transportCertSmall;

			String logoSmallShow;
			logoSmallShow = userUpgradeinfo.getString("logoSmallShow");
			imageLoader.displayImage(logoSmallShow, companyImageView,
					displayImageOptions);
			companyState = true;

			String logo = userUpgradeinfo.getString("logo");
			company_urlDB = logo;
			String logoSmall;
			logoSmall = userUpgradeinfo.getString("logoSmall");
			company_urlDB_s = logoSmall;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 锁定上传修改框
	 */
	private void lockView() {
		_lockView = true;

		nameEditText.setEnabled(false);
		addrDescEditText.setEnabled(false);
		legalpersonEditText.setEnabled(false);
		phoneEditText.setEnabled(false);
		codeEditText.setEnabled(false);

		okButton.setVisibility(View.GONE);
		upgradeStateTextView.setVisibility(View.VISIBLE);
		upgradeStateTextView.setText("您的升级请求已经发送，正在审核中，请静候佳音。");
	}

	/**
	 * Checks the flags in a fixed order and toasts only the first failure; the flags are not
	 * recomputed here and reflect the last checkState run.
	 */
	public void ok_click(View view) {
		if (!nameState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请正确输入公司名称！");
		} else if (!addrState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请选择公司地址(省市区)！");
		} else if (!addrDescState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请输入公司详细地址(街道门牌号)！");
		} else if (!codeState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请正确输入邀请码，若没有可以不填。");
		} else if (!legalpersonState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请正确输入公司负责人姓名！");
		} else if (!phoneState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请正确输入负责人电话！");
		} else if (!licenseState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请上传公司营业执照！");
		} else if (!roadState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请上传道路运输经营许可证！");
		} else if (!companyState) {
			CommonUtils.showToast(UpdateToCompanyActivity.this, "请上传公司logo！");
		} else {
			companyUpgrade();
		}
	}

	/**
	 * Refuses a new pick of the license only while the license itself is uploading, since the
	 * picker would write to the same file; picking it while another image uploads is allowed and
	 * gets queued.
	 */
	public void license_click(View view) {
		if (!_lockView) {
			if (PhotoName_license.equals(uploading)) {
				CommonUtils.showToast(UpdateToCompanyActivity.this, "营业执照正在上传中！");
			} else {
				Intent i = new Intent(UpdateToCompanyActivity.this,
						GetPhotoActivity.class);
				i.putExtra("photoName", PhotoName_license);
				startActivityForResult(i, RequestCode_to_getPhoto_license);
			}
		}
	}

	public void company_click(View view) {
		if (!_lockView) {
			if (PhotoName_company.equals(uploading)) {
				CommonUtils.showToast(UpdateToCompanyActivity.this, "公司logo正在上传中！");
			} else {
				Intent i = new Intent(UpdateToCompanyActivity.this,
						GetPhotoActivity.class);
				i.putExtra("photoName", PhotoName_company);
				startActivityForResult(i, RequestCode_to_getPhoto_company);
			}
		}
	}

	public void road_click(View view) {
		if (!_lockView) {
			if (PhotoName_road.equals(uploading)) {
				CommonUtils.showToast(UpdateToCompanyActivity.this,
						"道路运输经营许可证正在上传中！");
			} else {
				Intent i = new Intent(UpdateToCompanyActivity.this,
						GetPhotoActivity.class);
				i.putExtra("photoName", PhotoName_road);
				startActivityForResult(i, RequestCode_to_getPhoto_road);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RequestCode_to_getPhoto_license:/* 营业执照 */
			if (resultCode == Activity.RESULT_OK) {
				int type = data.getIntExtra("type", -1);
				// 从本地相册选取的图片需先保存到sd卡
				if (type == GetPhotoActivity.Type_getLocalPhoto) {
					Uri originalUri = data.getData();
					CommonUtils.saveUriToSdcard(
							UpdateToCompanyActivity.this, originalUri,
							PhotoName_license);
				}

				licenseStateImageView.setVisibility(View.VISIBLE);
				// 上传中的状态图标
				imageLoader
						.displayImage(
								"drawable://" + R.drawable.shangchuanjiazai,
								licenseStateImageView, displayImageOptions);
				String drawableUrl = "file://" + ConfigInfo.sd_path
						+ PhotoName_license;
				imageLoader.displayImage(drawableUrl, licenseImageView,
						displayImageOptions_Add);

				System.out
						.println("RequestCode_to_PhotoName_license---->");
				// Example: while the license uploads, the user picks the logo, so
				// upload_waiting[1] becomes true and loadingContinue starts the logo after the
				// license result is handled.
				if ("".equals(uploading)) {
					uploading = PhotoName_license;
					System.out
							.println("RequestCode_to_PhotoName_license---->"
									+ ("uploading---->" + uploading));
					uploadPhoto();
				} else {
					System.out
							.println("RequestCode_to_PhotoName_license---->wait");
					// Picking the same photo twice while waiting leaves the flag true, so only one
					// upload runs and it sends whatever file is saved when that upload starts.
					upload_waiting[0] = true;// 有等待上传的图片
				}
			}
			break;
		case RequestCode_to_getPhoto_company:/* 公司logo */
			if (resultCode == Activity.RESULT_OK) {
				int type = data.getIntExtra("type", -1);
				if (type == GetPhotoActivity.Type_getLocalPhoto) {
					Uri originalUri = data.getData();
					CommonUtils.saveUriToSdcard(
							UpdateToCompanyActivity.this, originalUri,
							PhotoName_company);
				}

				companyStateImageView.setVisibility(View.VISIBLE);
				imageLoader
						.displayImage(
								"drawable://" + R.drawable.shangchuanjiazai,
								companyStateImageView, displayImageOptions);
				String drawableUrl = "file://" + ConfigInfo.sd_path
						+ PhotoName_company;
				imageLoader.displayImage(drawableUrl, companyImageView,
						displayImageOptions_Add);

				System.out
						.println("RequestCode_to_PhotoName_company---->");
				// Same queueing as the license case, using slot 1.
				if ("".equals(uploading)) {
					uploading = PhotoName_company;
					System.out
							.println("RequestCode_to_PhotoName_company---->"
									+ ("uploading---->" + uploading));
					uploadPhoto();
				} else {
					System.out
							.println("RequestCode_to_PhotoName_company---->wait");
					upload_waiting[1] = true;// 有等待上传的图片
				}
			}
			break;
		case RequestCode_to_getPhoto_road:/* 道路运输经营许可证 */
			if (resultCode == Activity.RESULT_OK) {
				int type = data.getIntExtra("type", -1);
				if (type == GetPhotoActivity.Type_getLocalPhoto) {
					Uri originalUri = data.getData();
					CommonUtils.saveUriToSdcard(
							UpdateToCompanyActivity.this, originalUri,
							PhotoName_road);
				}

				roadStateImageView.setVisibility(View.VISIBLE);
				imageLoader
						.displayImage(
								"drawable://" + R.drawable.shangchuanjiazai,
								roadStateImageView, displayImageOptions);
				String drawableUrl = "file://" + ConfigInfo.sd_path
						+ PhotoName_road;
				imageLoader.displayImage(drawableUrl, roadImageView,
						displayImageOptions_Add);

				System.out.println("RequestCode_to_PhotoName_road---->");
				// Same queueing as the license case, using slot 2.
				if ("".equals(uploading)) {
					uploading = PhotoName_road;
					System.out
							.println("RequestCode_to_PhotoName_road---->"
									+ ("uploading---->" + uploading));
					uploadPhoto();
				} else {
					System.out
							.println("RequestCode_to_PhotoName_road---->wait");
					upload_waiting[2] = true;// 有等待上传的图片
				}
			}
			break;
		case RequestCode_to_UpdateToCompanyHelpActivity:
			break;
		// The region chooser returns the three levels; addrState becomes true and checkState
		// recolours the button.
		case RequestCode_to_addr:/* 所在地 */
			if (resultCode == Activity.RESULT_OK) {
				String province = data.getStringExtra("province");
				String city = data.getStringExtra("city");
				String district = data.getStringExtra("district");

				addr[0] = province;
				addr[1] = city;
				addr[2] = district;

				addrTextView.setText(CommonUtils.addressShow(province, city,
						district));
				addrState = true;
				checkState();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the IUploadUtil once and reuses it; its callbacks read `uploading` when they run, so
	 * `uploading` must keep naming the current file until its result is handled. Precondition:
	 * `uploading` is not empty.
	 */
	private void uploadPhoto() {
		if (uploadUtil == null) {
			uploadUtil = new IUploadUtil() {
				@Override
				public void onUploadErr(String show) {
					if ("".equals(show)) {
						show = "调用图片上传接口失败！";
					}
					CommonUtils.showToast(UpdateToCompanyActivity.this, show);

					// 上传失败的状态图标
					if (UpdateToCompanyActivity.this.uploading
							.equals(PhotoName_license)) {
						imageLoader
								.displayImage(
										"drawable://" + R.drawable.shangchuanshibai,
										licenseStateImageView,
										displayImageOptions);
						upload_waiting[0] = false;
					} else if (UpdateToCompanyActivity.this.uploading
							.equals(PhotoName_company)) {
						imageLoader
								.displayImage(
										"drawable://" + R.drawable.shangchuanshibai,
										companyStateImageView,
										displayImageOptions);
						upload_waiting[1] = false;
					} else if (UpdateToCompanyActivity.this.uploading
							.equals(PhotoName_road)) {
						imageLoader
								.displayImage(
										"drawable://" + R.drawable.shangchuanshibai,
										roadStateImageView,
										displayImageOptions);
						upload_waiting[2] = false;
					}
					// Moves on to the next queued photo even after a failure, so one bad upload
					// does not stall the others.
					loadingContinue();
				}

				@Override
				public void onUploadDone(String info) {
					// Handing the response to mHandler means the JSON parsing and view updates run
					// on the thread that owns mHandler, the activity's main thread.
					Message message = mHandler
							.obtainMessage(Handler_Message_UploadOk);
					message.obj = info;
					mHandler.sendMessage(message);
				}
			};
		}
		uploadUtil.uploadFile(uploading);
	}

	/**
	 * Starts the first waiting photo in the order license, logo, road; the flag is cleared later
	 * by the success or failure handling. Example: flags [false, true, true] upload the logo next,
	 * then the road permit. With nothing waiting, `uploading` goes back to empty and checkState
	 * recolours the button.
	 */
	private void loadingContinue() {
		if (upload_waiting[0]) {
			uploading = PhotoName_license;
			uploadPhoto();
		} else if (upload_waiting[1]) {
			uploading = PhotoName_company;
			uploadPhoto();
		} else if (upload_waiting[2]) {
			uploading = PhotoName_road;
			uploadPhoto();
		} else {
			uploading = "";
			checkState();
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_UploadOk:
				String info = (String) msg.obj;
				try {
					// The upload response must be a JSON array whose first element carries "urlDB"
					// and "smallUrlDB"; anything else throws into the catch below.
					JSONObject jsonObject = new JSONArray(info)
							.getJSONObject(0);
					String urlDB = jsonObject.getString("urlDB");
					String smallUrlDB = jsonObject.getString("smallUrlDB");
					// `uploading` still names the file just sent, which selects the flag, paths
					// and status icon to update.
					if (UpdateToCompanyActivity.this.uploading
							.equals(PhotoName_license)) {
						licenseState = true;
						license_urlDB = urlDB;
						license_urlDB_s = smallUrlDB;
						upload_waiting[0] = false;

						licenseStateImageView.setVisibility(View.GONE);
					} else if (UpdateToCompanyActivity.this.uploading
							.equals(PhotoName_company)) {
						companyState = true;
						company_urlDB = urlDB;
						company_urlDB_s = smallUrlDB;
						upload_waiting[1] = false;

						companyStateImageView.setVisibility(View.GONE);
					} else if (UpdateToCompanyActivity.this.uploading
							.equals(PhotoName_road)) {
						roadState = true;
						road_urlDB = urlDB;
						road_urlDB_s = smallUrlDB;
						upload_waiting[2] = false;

						roadStateImageView.setVisibility(View.GONE);
					}
					System.out.println("head_urlDB---->" + license_urlDB);
					System.out.println("idcard_urlDB---->" + company_urlDB);
					System.out.println("hand_urlDB---->" + road_urlDB);
				} catch (JSONException e) {
					e.printStackTrace();
					// onUploadErr already calls loadingContinue, so the break skips the call below
					// and the next upload does not start twice.
					uploadUtil.onUploadErr("");// 结果无法读取，按上传失败处理
					break;
				}

				loadingContinue();
				break;
			case Handler_Message_companyUpgrade_ok:
				try {
					JSONObject resObj = new JSONObject((String) msg.obj);
					// Only status 200 counts as success; the caller gets RESULT_OK. Any other
					// status is shown through showErr and the form stays open, while a parse
					// failure is only logged.
					if (resObj.getInt("status") == 200) {
						CommonUtils.showToast(
								UpdateToCompanyActivity.this, "企业认证信息提交成功.");

						setResult(Activity.RESULT_OK);
						finish();
					} else {
						CommonUtils.showErr(UpdateToCompanyActivity.this,
								resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 检查所有状态是否输入正确
	 */
	private void checkState() {
		String name = nameEditText.getText().toString();
		if (name.length() > 0) {
			nameState = true;
		} else {
			nameState = false;
		}

		String addr = addrDescEditText.getText().toString();
		if (addr.length() > 0) {
			addrDescState = true;
		} else {
			addrDescState = false;
		}

		String legalperson = legalpersonEditText.getText().toString();
		legalpersonState = CommonUtils.checkName(legalperson);

		String phone = phoneEditText.getText().toString();
		phoneState = CommonUtils.checkphone(phone);

		String code = codeEditText.getText().toString().trim();
		if (!"".equals(code) && code.length() != 6) {
			codeState = false;
		} else {
			codeState = true;
		}

		if (roadState && companyState && licenseState && nameState
				&& addrState && addrDescState && legalpersonState
				&& phoneState && codeState) {
			okButton.setBackgroundResource(R.drawable.btn_selector_orange);
		} else {
			okButton.setBackgroundResource(R.drawable.bg_btn_gray);
		}
	}

	/**
	 * Shared by all five edit texts; only afterTextChanged acts, rerunning the full validation.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			checkState();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * "hasAll" is false; the current choice is passed only as an unbroken prefix, so a district is
	 * forwarded only when province and city are also set.
	 */
	public void addr_click(View view) {
		if (!_lockView) {
			Intent i = new Intent(UpdateToCompanyActivity.this,
					AddressChooseActivity.class);
			i.putExtra("hasAll", false);
			if (!"".equals(addr[0])) {
				i.putExtra("province", addr[0]);
				if (!"".equals(addr[1])) {
					i.putExtra("city", addr[1]);
					if (!"".equals(addr[2])) {
						i.putExtra("district", addr[2]);
					}
				}
			}
			startActivityForResult(i, RequestCode_to_addr);
		}
	}

	/**
	 * Message code used by asyncHttpResponseHandler; companyUpgrade sets it before each post, and
	 * it only ever holds the submit code.
	 */
	public int _what = Handler_Message_companyUpgrade_ok;
	/**
	 * onSuccess passes the raw body to mHandler; onFailure only shows a connection-failed toast
	 * and changes no state.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			System.out
					.println("asyncHttpResponseHandler---->onSuccess---->"
							+ content);

			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			System.out
					.println("asyncHttpResponseHandler---->onFailure---->"
							+ error.getMessage());

			CommonUtils.showToast(
					UpdateToCompanyActivity.this,
					getResources().getString(
							R.string.connect_failed));
		}
	};

	/**
	 * 企业升级
	 */
	private void companyUpgrade() {
		try {
			String data = InfoKeeper.getData("userInfo");
			String userId = new JSONObject(data).getString("userId");

			JSONObject jsonObject = new JSONObject();
			String name = nameEditText.getText().toString();
			jsonObject.put("companyName", name);// 公司名称
			String corpName = legalpersonEditText.getText().toString();
			jsonObject.put("corpName", corpName);// 法人姓名
			String corpMobile = phoneEditText.getText().toString();
			jsonObject.put("corpMobile", corpMobile);// 负责人电话
			// Sent untrimmed, although checkState trimmed the code when checking its length.
			String appInviteCode = codeEditText.getText().toString();
			jsonObject.put("appInviteCode", appInviteCode);// 邀请码(非必填)
			jsonObject.put("province", addr[0]);// 省(必选)
			jsonObject.put("city", addr[1]);// 市(必选)
			jsonObject.put("district", addr[2]);// 区县
			String address = addrDescEditText.getText().toString();
			jsonObject.put("address", address);// 地址详情
			jsonObject.put("logo", company_urlDB);
			jsonObject.put("logoSmall", company_urlDB_s);
			jsonObject.put("bizLicenseImage", license_urlDB);
			jsonObject.put("bizLicenseImageSmall", license_urlDB_s);
			jsonObject.put("transportCert", road_urlDB);
			jsonObject.put("transportCertSmall", road_urlDB_s);

			HttpEntity entity;
			// UTF-8 keeps the non-ASCII names and addresses intact in the request body.
			entity = new StringEntity(jsonObject.toString(), "UTF-8");

			HttpUtil.cancelRequests(getBaseContext());
			System.out
					.println("companyUpgrade---->" + ConfigInfo.method_companyUpgrade);
			System.out.println("companyUpgrade---->" + jsonObject.toString());
			_what = Handler_Message_companyUpgrade_ok;
			HttpUtil.post(getBaseContext(),
					ConfigInfo.method_companyUpgrade
							+ userId, entity,
					asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
