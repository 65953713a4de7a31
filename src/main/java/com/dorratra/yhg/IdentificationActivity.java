/*
 * Collects a person's real name, an optional six-character invite code, an ID-card number and
 * three photos (face, ID card, and the person holding the ID card), uploads the photos one at a
 * time, and posts the whole set to the identification endpoint. When started with a "userId"
 * extra, it first loads the earlier submitted record and shows it either locked or editable,
 * depending on its review status. A photo goes from GetPhotoActivity (and, for the face,
 * ImageClippingActivity) to onActivityResult, which starts its upload or queues it in
 * upload_waiting; upload replies pass through mHandler, which stores the returned URLs and calls
 * loadingContinue for the next queued photo. Six state flags gate submission: checkState
 * recomputes the text ones and recolors the button, and ok_click submits only when all six are
 * true.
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
import android.widget.LinearLayout;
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

import nick.common.util.TxtUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentificationActivity extends Activity {
	
	/**
	 * Each name is the file under ConfigInfo.sd_path where a picked photo is saved and later shown
	 * from. The same name is stored in uploading, which tells the upload callbacks which photo a
	 * result belongs to.
	 */
	private static final String PhotoName_head = "identification_head.jpg";//填写完整的图片名称
	private static final String PhotoName_idcard = "identification_idcard.jpg";
	private static final String PhotoName_hand = "identification_hand.jpg";
	
	/**
	 * onActivityResult switches on these codes. The face photo goes through clipping (104) before
	 * upload, while the two ID-card photos upload straight after 102/103. Code 105 has no case
	 * there, so returning from the full-size viewer does nothing.
	 */
	private static final int RequestCode_to_getPhoto_head = 101;
	private static final int RequestCode_to_getPhoto_idcard = 102;
	private static final int RequestCode_to_getPhoto_hand = 103;
	private static final int RequestCode_to_ImageClippingActivity = 104;
	private static final int RequestCode_to_ImageShowActivity = 105;
	
	/**
	 * These are the message codes handled by mHandler. 203 and 204 are also the two values _what
	 * takes to route HTTP replies.
	 */
	private static final int Handler_Message_UploadOk = 201;
	private static final int Handler_Message_identi_ok = 203;
	private static final int Handler_Message_queryUserIdenti_ok = 204;
	
	/**
	 * checkState sets the first three flags from the text fields. The last three become true when
	 * an upload succeeds or earlier data is loaded. All six must be true before ok_click submits
	 * or the button turns orange.
	 */
	private boolean nameState = false;
	private boolean codeState = false;
	private boolean idcardState = false;
	private boolean idcardImgState = false;
	private boolean headState = false;
	private boolean idhandState = false;
		
	/**
	 * These hold the server paths of each photo, full size and small "_s". They are filled from an
	 * upload reply (urlDB/smallUrlDB) or from loaded data, and identification sends them
	 * unchanged.
	 */
	private String head_urlDB = "";
	private String head_urlDB_s = "";
	private String idcard_urlDB = "";
	private String idcard_urlDB_s = "";
	private String idhand_urlDB = "";
	private String idhand_urlDB_s = "";
	
	/**
	 * An empty string means no upload is running. Only one photo uploads at a time; a photo picked
	 * meanwhile is queued in upload_waiting.
	 */
	private String uploading = "";//正在上传中的照片名字
	private boolean[] upload_waiting = new boolean[3];//等待上传的照片标记：0头像 1身份证 2手持身份证
	
	private TopView topView;
	private EditText nameEditText;
	private EditText codeEditText;
	private EditText idcardEditText;
	private TextView prompt_TextView;
	private LinearLayout codeLinearLayout;
	
	private ImageView headImageView;
	private ImageView idcardImageView;
	private ImageView handImageView;
	private ImageView headStateImageView;
	private ImageView idcardStateImageView;
	private ImageView handStateImageView;
	
	private Button okButton;
	
	private LinearLayout company_infoLayout;
	private LinearLayout company_photoLayout;
	private LinearLayout infoLayout;
	private LinearLayout photoLayout;
	private ImageView logoImageView;
	private ImageView roadImageView;
	private ImageView licenseImageView;
	private TextView companyName_TextView;
	private TextView companyAddr_TextView;
	private TextView companyLegalperson_TextView;
	private TextView companyPhone_TextView;
	
	/**
	 * displayImageOptions caches on disk and is used for server images and drawables.
	 * displayImageOptions_Add skips both caches, so a re-picked photo saved under the same file
	 * name is read fresh instead of from a cached copy.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	private DisplayImageOptions displayImageOptions_Add;
	
	private String userId = null;
	/**
	 * After flushData handles a team user, _data points to the nested "applicantUser" object
	 * rather than the whole record.
	 */
	private int checkStatus = -1;//0审核未通过  1审核通过 2审核中 -1未认证
	private JSONObject _data;//查询到的认证信息
	/**
	 * This starts true, so photos cannot be picked until onCreate (no userId) or flushData (status
	 * -1 or 0) unlocks editing. If the query fails, the screen stays locked.
	 */
	private boolean _lockView = true;//是否锁定编辑
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why the window setup comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getWindow();  
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		setContentView(R.layout.identification);
		
		imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        imageLoader.init(configuration);
        
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.yhg)
                .cacheOnDisk(true)
                .build();
        
        displayImageOptions_Add = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.yhg)
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .build();
        
        // With a userId the earlier record is requested. The reply comes back through mHandler
        // only after onCreate returns, so initView has already found the views that flushData
        // fills. Without a userId, editing is allowed at once.
        Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("userId")){
			userId = bundle.getString("userId");
			queryUserIdenti();
		}else{
			_lockView = false;//允许修改
		}
        
		initView();
	}
	
	/**
	 * This looks up all views once. The three EditTexts share textWatcher, which is already built
	 * as a field initializer, so every edit revalidates the form.
	 */
	private void initView(){
		topView = (TopView)findViewById(R.id.identification_top);
		topView.setTitle(getResources().getString(R.string.identification_title));
		topView.setLeftShow(R.drawable.back_button);
		// Back reports RESULT_CANCELED, so the caller can tell this apart from the RESULT_OK sent
		// after a successful submit.
		topView.setLeftOnClickListener(new View.OnClickListener() {//左侧按钮点击处理事件
			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		prompt_TextView = (TextView)findViewById(R.id.identification_mid_prompt);
		headImageView = (ImageView)findViewById(R.id.identification_mid_head_headImg);
		idcardImageView = (ImageView)findViewById(R.id.identification_mid_idcardImg_img);
		handImageView = (ImageView)findViewById(R.id.identification_mid_idhand_img);
		headStateImageView = (ImageView)findViewById(R.id.identification_mid_head_state);
		idcardStateImageView = (ImageView)findViewById(R.id.identification_mid_idcard_state);
		handStateImageView = (ImageView)findViewById(R.id.identification_mid_idhand_state);
		
		nameEditText = (EditText)findViewById(R.id.identification_mid_name_txt);
		nameEditText.addTextChangedListener(textWatcher);
		
		codeLinearLayout = (LinearLayout)findViewById(R.id.identification_mid_code_layout);
		codeEditText = (EditText)findViewById(R.id.identification_mid_code_txt);
		codeEditText.addTextChangedListener(textWatcher);
		
		idcardEditText = (EditText)findViewById(R.id.identification_mid_idcard_txt);
		idcardEditText.addTextChangedListener(textWatcher);
		
		okButton = (Button)findViewById(R.id.identification_mid_ok);
		
		
		company_infoLayout = (LinearLayout)findViewById(R.id.identification_mid_company_infoLayout);
		company_photoLayout = (LinearLayout)findViewById(R.id.identification_mid_company_photoLayout);
		infoLayout = (LinearLayout)findViewById(R.id.identification_mid_infoLayout);
		photoLayout = (LinearLayout)findViewById(R.id.identification_mid_photoLayout);
		logoImageView = (ImageView)findViewById(R.id.identification_mid_company_logo_img);
		roadImageView = (ImageView)findViewById(R.id.identification_mid_company_road_img);
		licenseImageView = (ImageView)findViewById(R.id.identification_mid_company_license_img);
		companyName_TextView = (TextView)findViewById(R.id.identification_mid_company_name_txt);
		companyAddr_TextView = (TextView)findViewById(R.id.identification_mid_company_addr_txt);
		companyLegalperson_TextView = (TextView)findViewById(R.id.identification_mid_company_legalperson_txt);
		companyPhone_TextView = (TextView)findViewById(R.id.identification_mid_company_phone_txt);
	}
	
	/**
	 * Besides disabling the three text fields, setting _lockView makes the photo clicks open the
	 * full-size viewer instead of the picker. It also makes checkState and ok_click do nothing.
	 */
	private void lockView(){
		_lockView = true;
		nameEditText.setEnabled(false);
		codeEditText.setEnabled(false);
		idcardEditText.setEnabled(false);
	}
	
	/**
	 * Applies the queried record. checkStatus decides locking, button and prompt, and userType
	 * decides which layout is filled. For a rejected record (0), checkState runs at the end so the
	 * button color reflects the loaded values. A missing key throws a JSONException, which stops
	 * the method where it happens and leaves the later views unfilled.
	 */
	private void flushData(){
		try {
			boolean needCheckState = false;
			checkStatus = _data.getInt("checkStatus");
			if(checkStatus == ConfigInfo.User_checkStatus_blank){//-1 待认证 0审核未通过  1审核通过 2审核中
				_lockView = false;
			}else if(checkStatus == ConfigInfo.User_checkStatus_to){//2审核中
				okButton.setVisibility(View.GONE);
				lockView();
				prompt_TextView.setText("身份信息审核中，请耐心等待。");
				prompt_TextView.setVisibility(View.VISIBLE);
			}else if(checkStatus == ConfigInfo.User_checkStatus_yes){//1审核通过
				okButton.setVisibility(View.GONE);
				lockView();//锁定，不再进行更新
			}else if(checkStatus == ConfigInfo.User_checkStatus_no){//0审核未通过
				_lockView = false;
				okButton.setText("修改提交");
				prompt_TextView.setText("身份信息审核未通过，请检查修改后重新提交审核！");
				prompt_TextView.setVisibility(View.VISIBLE);
				needCheckState = true;
			}
		
			int userType = _data.getInt("userType");
			// For company users only the company views are filled. No photo state flags or URLs
			// are set, and the personal layouts are hidden.
			if(userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_company_admin){//公司信息
				infoLayout.setVisibility(View.GONE);
				photoLayout.setVisibility(View.GONE);
				company_infoLayout.setVisibility(View.VISIBLE);
				company_photoLayout.setVisibility(View.VISIBLE);
				
				String logoSmallShow = _data.getString("logoSmallShow");
				
				imageLoader.displayImage(logoSmallShow, logoImageView, displayImageOptions);
				String bizLicenseImageSmallShow = _data.getString("bizLicenseImageSmallShow");
				imageLoader.displayImage(bizLicenseImageSmallShow, licenseImageView, displayImageOptions);
				String transportCertSmallShow = _data.getString("transportCertSmallShow");
				imageLoader.displayImage(transportCertSmallShow, roadImageView, displayImageOptions);
				
				String companyName = _data.getString("companyName");
				companyName_TextView.setText(companyName);
				
				String province = _data.getString("province");
				String city = _data.getString("city");
				String district = _data.getString("district");
				String address = _data.getString("address");
				//地址整合
				companyAddr_TextView.setText(AddressUtils.addressShow(province, city, district, address));

				String corpName = _data.getString("corpName");
				companyLegalperson_TextView.setText(corpName);
				
				String corpMobile = _data.getString("corpMobile");
				companyPhone_TextView.setText(corpMobile);
				
				
			}else if(userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_team_admin){
				// From here on, keys are read from the nested object; checkStatus was already read
				// from the outer record. The click handlers later read "faceUrlShow" and the other
				// show keys from this same nested object.
				_data = _data.getJSONObject("applicantUser");//个人信息嵌套在applicantUser中
				String realName = _data.getString("realName");
				nameEditText.setText(realName);
				
				String idcard = _data.getString("idcard");
				idcardEditText.setText(idcard);
				
				// On a rejected record the reason from the server replaces the general rejection
				// prompt set earlier.
				if(checkStatus == ConfigInfo.User_checkStatus_no){//审核未通过时显示原因
					String checkReason = _data.getString("checkReason");
					prompt_TextView.setText(checkReason);
				}
				
				String faceUrlSmallShow = _data.getString("faceUrlSmallShow");
				imageLoader.displayImage(faceUrlSmallShow, headImageView, displayImageOptions);
				// Photos from the record are already on the server, so they count as valid, and
				// their stored URLs are preloaded. A corrected resubmit can then reuse them
				// without uploading them again.
				headState = true;
				
				String faceUrl = _data.getString("faceUrl");
				head_urlDB = faceUrl;
				String faceUrlSmall = _data.getString("faceUrlSmall");
				head_urlDB_s = faceUrlSmall;
				
				String idcardUrlSmallShow = _data.getString("idcardUrlSmallShow");
				imageLoader.displayImage(idcardUrlSmallShow, idcardImageView, displayImageOptions);
				idcardImgState = true;
				
				String idcardUrl = _data.getString("idcardUrl");
				idcard_urlDB = idcardUrl;
				String idcardUrlSmall = _data.getString("idcardUrlSmall");
				idcard_urlDB_s = idcardUrlSmall;
				
				String idcardHandUrlSmallShow = _data.getString("idcardHandUrlSmallShow");
				imageLoader.displayImage(idcardHandUrlSmallShow, handImageView, displayImageOptions);
				idhandState = true;
				
				String idcardHandUrl = _data.getString("idcardHandUrl");
				idhand_urlDB = idcardHandUrl;
				String idcardHandUrlSmall = _data.getString("idcardHandUrlSmall");
				idhand_urlDB_s = idcardHandUrlSmall;
			}else{
				String realName = _data.getString("realName");
				nameEditText.setText(realName);
				
				String appInviteCode = CommonUtils.getString(_data, "appInviteCode");//appInviteCode可能为null，根据appInviteCode的状态显示是否填写邀请码
				// An empty code hides the invite-code row. Otherwise the code is shown in the
				// field.
				if("".equals(appInviteCode)){
					codeLinearLayout.setVisibility(View.GONE);
				}else{
					codeLinearLayout.setVisibility(View.VISIBLE);
					codeEditText.setText(appInviteCode);
				}
				
				String idcard = _data.getString("idcard");
				idcardEditText.setText(idcard);
				
				if(checkStatus == ConfigInfo.User_checkStatus_no){//0审核未通过    1审核通过 2审核中
					String checkReason = _data.getString("checkReason");
					prompt_TextView.setText(checkReason);
				}
				
				String faceUrlSmallShow = _data.getString("faceUrlSmallShow");
				imageLoader.displayImage(faceUrlSmallShow, headImageView, displayImageOptions);
				headState = true;
				
				String faceUrl = _data.getString("faceUrl");
				head_urlDB = faceUrl;
				String faceUrlSmall = _data.getString("faceUrlSmall");
				head_urlDB_s = faceUrlSmall;
				
				String idcardUrlSmallShow = _data.getString("idcardUrlSmallShow");
				imageLoader.displayImage(idcardUrlSmallShow, idcardImageView, displayImageOptions);
				idcardImgState = true;
				
				String idcardUrl = _data.getString("idcardUrl");
				idcard_urlDB = idcardUrl;
				String idcardUrlSmall = _data.getString("idcardUrlSmall");
				idcard_urlDB_s = idcardUrlSmall;
				
				String idcardHandUrlSmallShow = _data.getString("idcardHandUrlSmallShow");
				imageLoader.displayImage(idcardHandUrlSmallShow, handImageView, displayImageOptions);
				idhandState = true;
				
				String idcardHandUrl = _data.getString("idcardHandUrl");
				idhand_urlDB = idcardHandUrl;
				String idcardHandUrlSmall = _data.getString("idcardHandUrlSmall");
				idhand_urlDB_s = idcardHandUrlSmall;
			}
			
			
			if(needCheckState){
				checkState();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Nothing happens while locked. The message chain checks name, ID number, invite code, face,
	 * hand photo, then ID-card photo; that order differs from the submit condition, and only the
	 * first failing item is reported.
	 */
	public void ok_click(View view){
		if(!_lockView){
			if(nameState && codeState && idcardState && headState && idcardImgState && idhandState){
				identification();
			}else{
				if(!nameState){
					CommonUtils.showToast(this, "请正确输入您的真实姓名（2至4个汉字）！");
				}else if(!idcardState){
					CommonUtils.showToast(this, "身份证号格式不正确，请检查并重新输入！");
				}else if(!codeState){
					CommonUtils.showToast(this, "请正确输入6位邀请码，若没有不要填写！");
				}else if(!headState){
					CommonUtils.showToast(this, "请上传您的个人头像照片！");
				}else if(!idhandState){
					CommonUtils.showToast(this, "请上传您的手持身份证照片！");
				}else if(!idcardImgState){
					CommonUtils.showToast(this, "请上传您的身份证照片！");
				}else{
					CommonUtils.showToast(this, "您输入的信息格式不正确，请检查并重新输入！");
				}
			}
		}
	}
	
	/**
	 * When locked, this opens the stored full-size face image. A null _data means the query reply
	 * has not arrived yet. When unlocked, it opens the picker unless this same photo is the one
	 * currently uploading. A photo that is only queued may be picked again.
	 */
	public void head_img_click(View view){
		if(_lockView){
			if(_data == null){//认证信息尚未查到
				return;
			}
			try {
				Intent intent = new Intent(this, ImageShowActivity.class);
				String faceUrlShow = _data.getString("faceUrlShow");//大图跳到新页面显示
				intent.putExtra("image", faceUrlShow);
				startActivityForResult(intent, RequestCode_to_ImageShowActivity);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if(PhotoName_head.equals(uploading)){
				CommonUtils.showToast(this, "头像正在上传中！");
			}else{
				Intent intent = new Intent(this, GetPhotoActivity.class);
				intent.putExtra("photoName", PhotoName_head);
				startActivityForResult(intent, RequestCode_to_getPhoto_head);
			}
		}
	}
	
	public void idcard_img_click(View view){
		if(_lockView){
			if(_data == null){//认证信息尚未查到
				return;
			}
			try {
				Intent intent = new Intent(this, ImageShowActivity.class);
				String idcardUrlShow = _data.getString("idcardUrlShow");
				intent.putExtra("image", idcardUrlShow);
				startActivityForResult(intent, RequestCode_to_ImageShowActivity);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if(PhotoName_idcard.equals(uploading)){
				CommonUtils.showToast(this, "身份证照正在上传中！");
			}else{
				Intent intent = new Intent(this, GetPhotoActivity.class);
				// "imgshow" passes a sample image resource to the picker; only the two ID-card
				// photos send one.
				intent.putExtra("imgshow", R.drawable.idcard_demo);
				intent.putExtra("photoName", PhotoName_idcard);
				startActivityForResult(intent, RequestCode_to_getPhoto_idcard);
			}
		}
	}
	
	public void idhand_img_click(View view){
		if(_lockView){
			if(_data == null){//认证信息尚未查到
				return;
			}
			try {
				Intent intent = new Intent(this, ImageShowActivity.class);
				String idcardHandUrlShow = _data.getString("idcardHandUrlShow");
				intent.putExtra("image", idcardHandUrlShow);
				startActivityForResult(intent, RequestCode_to_ImageShowActivity);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			if(PhotoName_hand.equals(uploading)){
				CommonUtils.showToast(this, "手持身份证照正在上传中！");
			}else{
				Intent intent = new Intent(this, GetPhotoActivity.class);
				intent.putExtra("imgshow", R.drawable.hand_idcard_demo);
				intent.putExtra("photoName", PhotoName_hand);
				startActivityForResult(intent, RequestCode_to_getPhoto_hand);
			}
		}
	}
	
	/**
	 * Opens the full-size business-license image. The "...Show" key it reads from _data is the
	 * large version, while flushData displayed the "...SmallShow" one.
	 */
	public void license_img_click(View view){
		try {
			Intent intent = new Intent(this, ImageShowActivity.class);
			String bizLicenseImageShow = _data.getString("bizLicenseImageShow");//大图跳到新页面显示
			intent.putExtra("image", bizLicenseImageShow);
			startActivityForResult(intent, RequestCode_to_ImageShowActivity);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the full-size transport-certificate image named by "transportCertShow" in _data.
	 */
	public void road_img_click(View view){
		try {
			Intent intent = new Intent(this, ImageShowActivity.class);
			String transportCertShow = _data.getString("transportCertShow");//大图跳到新页面显示
			intent.putExtra("image", transportCertShow);
			startActivityForResult(intent, RequestCode_to_ImageShowActivity);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the full-size logo named by "logoShow" in _data.
	 */
	public void logo_img_click(View view){
		try {
			Intent intent = new Intent(this, ImageShowActivity.class);
			String logoShow = _data.getString("logoShow");//大图跳到新页面显示
			intent.putExtra("image", logoShow);
			startActivityForResult(intent, RequestCode_to_ImageShowActivity);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This runs after every text edit, after the upload queue empties, and after a rejected record
	 * loads. The photo flags are only read here, never changed.
	 */
	private void checkState(){
		if(!_lockView){					
			String name = nameEditText.getText().toString();
			nameState = CommonUtils.checkName(name);
			
			String ids = idcardEditText.getText().toString();
			idcardState = CommonUtils.checkIdCard(ids);
			
			// For example, "" gives true, "ab12CD" (six letters or digits) gives true, and "ab12C"
			// (five characters) or "ab-12C" gives false.
			String code = codeEditText.getText().toString();//邀请码可不填，填写时须为6位字母或数字
			int length = code.length();
			if(length == 0){
				codeState = true;
			}else if(length == 6 && TxtUtils.containsOnlyLetterOrNumber(code)){
				codeState = true;
			}else{
				codeState = false;
			}
			
			if(nameState && codeState && idcardState && headState && idcardImgState && idhandState){
				okButton.setBackgroundResource(R.drawable.btn_selector_orange);
			}else{
				okButton.setBackgroundResource(R.drawable.bg_btn_gray);
			}
		}
	}
	
	/**
	 * Only afterTextChanged matters; the other two callbacks are required by the interface and
	 * left empty.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			checkState();
		}
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		// The face photo is not uploaded here. It goes to clipping first, and the upload starts in
		// the RequestCode_to_ImageClippingActivity case.
		case RequestCode_to_getPhoto_head://上传头像结果
			if(resultCode == RESULT_OK) {// 当试图显示空间获取到图片文件时
				int type = data.getIntExtra("type", -1);
				// A gallery pick returns a Uri, which is copied to the sd path under the photo's
				// file name. For any other type nothing is copied here, and the file already under
				// that name is used.
				if(type == GetPhotoActivity.Type_getLocalPhoto){//返回的是图片Uri
					Uri originalUri = data.getData();// 取得所选图片的路径
					CommonUtils.saveUriToSdcard(this, originalUri, PhotoName_head);
				}
				
				Intent intentClipping = new Intent(this, ImageClippingActivity.class);
				intentClipping.putExtra("title", "头像剪裁");
				intentClipping.putExtra("photoName", PhotoName_head);
				startActivityForResult(intentClipping, RequestCode_to_ImageClippingActivity);
			}
			break;
		case RequestCode_to_getPhoto_idcard://上传身份证结果
			if(resultCode == RESULT_OK) {// 当试图显示空间获取到图片文件时
				int type = data.getIntExtra("type", -1);
				if(type == GetPhotoActivity.Type_getLocalPhoto){//返回的是图片Uri
					Uri originalUri = data.getData();// 取得所选图片的路径
					CommonUtils.saveUriToSdcard(this, originalUri, PhotoName_idcard);
				}
				
				// A loading icon covers the thumbnail while the local file is shown. For example,
				// if the face is still uploading when the ID card is picked, uploading stays on
				// the face and upload_waiting[1] is set. loadingContinue then starts the ID card
				// once the face finishes.
				idcardStateImageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage("drawable://" + R.drawable.shangchuanjiazai, idcardStateImageView, displayImageOptions);
				String drawableUrl = "file://" + ConfigInfo.sd_path + PhotoName_idcard;
				imageLoader.displayImage(drawableUrl, idcardImageView, displayImageOptions_Add);//不使用缓存
				
				if("".equals(uploading)){//没有正在上传的照片
					uploading = PhotoName_idcard;
					uploadPhoto();
				}else{
					upload_waiting[1] = true;
				}
			}
			break;
		case RequestCode_to_getPhoto_hand://上传手持身份证结果
			if(resultCode == RESULT_OK) {// 当试图显示空间获取到图片文件时
				int type = data.getIntExtra("type", -1);
				if(type == GetPhotoActivity.Type_getLocalPhoto){//返回的是图片Uri
					Uri originalUri = data.getData();// 取得所选图片的路径
					CommonUtils.saveUriToSdcard(this, originalUri, PhotoName_hand);
				}
				
				handStateImageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage("drawable://" + R.drawable.shangchuanjiazai, handStateImageView, displayImageOptions);
				String drawableUrl = "file://" + ConfigInfo.sd_path + PhotoName_hand;
				imageLoader.displayImage(drawableUrl, handImageView, displayImageOptions_Add);//不使用缓存
				
				if("".equals(uploading)){//没有正在上传的照片
					uploading = PhotoName_hand;
					uploadPhoto();
				}else{
					upload_waiting[2] = true;
				}
			}
			break;
		case RequestCode_to_ImageClippingActivity:
			if(resultCode == RESULT_OK) {
				headStateImageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage("drawable://" + R.drawable.shangchuanjiazai, headStateImageView, displayImageOptions);
				String drawableUrl = "file://" + ConfigInfo.sd_path + PhotoName_head;
				imageLoader.displayImage(drawableUrl, headImageView, displayImageOptions_Add);//不使用缓存
				
				if("".equals(uploading)){//没有正在上传的照片
					uploading = PhotoName_head;
					uploadPhoto();
				}else{
					upload_waiting[0] = true;
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * This is created on first use and then reused. uploadFile is always given the current value
	 * of uploading, so that value must be set before each call.
	 */
	private IUploadUtil uploadUtil;
	/**
	 * 上传图片并回调执行
	 */
	private void uploadPhoto(){
		if(uploadUtil == null){
			uploadUtil = new IUploadUtil() {
				// On failure, an empty message gets a default text, a failure icon covers the
				// current photo, and its queue flag is cleared. Its state flag and stored URLs
				// stay unchanged, so a photo that was valid before keeps its earlier server URL.
				// Then the next queued photo starts.
				@Override
				public void onUploadErr(String show) {
					if("".equals(show)){
						show = "调用图片上传接口失败！";
					}
					CommonUtils.showToast(IdentificationActivity.this, show);
					
					if(uploading.equals(PhotoName_head)){
						imageLoader.displayImage("drawable://" + R.drawable.shangchuanshibai, headStateImageView, displayImageOptions);
						upload_waiting[0] = false;
					}else if (uploading.equals(PhotoName_idcard)) {
						imageLoader.displayImage("drawable://" + R.drawable.shangchuanshibai, idcardStateImageView, displayImageOptions);
						upload_waiting[1] = false;
					}else if (uploading.equals(PhotoName_hand)) {
						imageLoader.displayImage("drawable://" + R.drawable.shangchuanshibai, handStateImageView, displayImageOptions);
						upload_waiting[2] = false;
					}
					
					loadingContinue();
				}
				
				@Override
				public void onUploadDone(String info) {
					Message message = mHandler.obtainMessage(Handler_Message_UploadOk);
					message.obj = info;
					mHandler.sendMessage(message);
				}
			};
		}
		uploadUtil.uploadFile(uploading);
	}
	
	/**
	 * Queued photos always start in the order face, ID card, hand, whatever order they were picked
	 * in. Before this is called, the finished photo's queue flag must already be cleared;
	 * otherwise it would be chosen again. Both the success and error paths clear it.
	 */
	private void loadingContinue(){//依次上传等待中的图片
		if(upload_waiting[0]){//调用一次uploadPhoto()
			uploading = PhotoName_head;
			uploadPhoto();
			
		}else if(upload_waiting[1]){//调用一次uploadPhoto()
			uploading = PhotoName_idcard;
			uploadPhoto();
		}else if(upload_waiting[2]){//调用一次uploadPhoto()
			uploading = PhotoName_hand;
			uploadPhoto();
		}else{
			// The button color is refreshed here, because the photo flags changed without any text
			// edit.
			uploading = "";//全部完成才会进入
			
			checkState();
		}
	}
	
	/**
	 * The Handler is created with the activity, so its messages are handled on the main thread,
	 * where the views can be updated.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject resObj;
			int status;
			
			switch (msg.what) {
			case Handler_Message_UploadOk:
				String info = (String)msg.obj;
				try {
					// The upload reply is a JSON array; only its first element's "urlDB" and
					// "smallUrlDB" are used.
					JSONArray jsonArray = new JSONArray(info);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					String urlDB = jsonObject.getString("urlDB");
					String smallUrlDB = jsonObject.getString("smallUrlDB");
					
					if(uploading.equals(PhotoName_head)){
						headState = true;
						
						head_urlDB = urlDB;
						head_urlDB_s = smallUrlDB;
						
						upload_waiting[0] = false;
						
						headStateImageView.setVisibility(View.GONE);
					}else if (uploading.equals(PhotoName_idcard)) {
						idcardImgState = true;
						idcard_urlDB = urlDB;
						idcard_urlDB_s = smallUrlDB;
						upload_waiting[1] = false;
						
						idcardStateImageView.setVisibility(View.GONE);
					}else if (uploading.equals(PhotoName_hand)) {
						idhandState = true;
						idhand_urlDB = urlDB;
						idhand_urlDB_s = smallUrlDB;
						upload_waiting[2] = false;
						
						handStateImageView.setVisibility(View.GONE);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// onUploadErr already calls loadingContinue, which is why this break skips the
					// loadingContinue call below it.
					uploadUtil.onUploadErr("");//结果无法读取，按上传失败处理
					break;
				}
				loadingContinue();
				break;
			// On success the activity closes with RESULT_OK. An error status is shown through
			// CommonUtils.showErr, and the screen stays open for another try.
			case Handler_Message_identi_ok://认证
				try {//判断结果
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(IdentificationActivity.this, "认证信息提交成功.");
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						CommonUtils.showErr(IdentificationActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			// On success the record is stored in _data and applied by flushData. On an error
			// status nothing is unlocked.
			case Handler_Message_queryUserIdenti_ok://获取之前的认证信息
				try {
					resObj = new JSONObject((String) msg.obj);
					status = resObj.getInt("status");
					
					if (status == ConfigInfo.webStatus_ok) {
						_data = resObj.getJSONObject("data");
						flushData();
					} else {
						CommonUtils.showErr(IdentificationActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			default:
				break;
			}
		};
	};
	
    /**
     * Both requests share one response handler. A reply is routed by whatever _what holds when it
     * arrives, so each request cancels pending ones and sets _what before sending.
     */
    public int _what = Handler_Message_identi_ok;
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
			System.out.println("asyncHttpResponseHandler---->onFailure---->"
					+ error.getMessage());
			CommonUtils.showToast(IdentificationActivity.this,
					getResources().getString(R.string.connect_failed));
		}
	};
	
	/**
	 * The id sent is read from the stored "userInfo" JSON, not from the userId field; the local
	 * variable shadows that field. The invite code is sent only when it is not empty. The body is
	 * encoded as UTF-8 so Chinese names survive.
	 */
	private void identification() {
		 try {
        	HttpEntity entity = null;
        	JSONObject jsonObject = new JSONObject();
        	String data = InfoKeeper.getData("userInfo");
        	String userId = new JSONObject(data).getString("userId");
        	jsonObject.put("id", userId);
        	
			String name = nameEditText.getText().toString();
			jsonObject.put("realName", name);
			
			String ids = idcardEditText.getText().toString();
			jsonObject.put("idcard", ids);
			
			jsonObject.put("faceUrl", head_urlDB);
			jsonObject.put("idcardUrl", idcard_urlDB);
			jsonObject.put("idcardHandUrl", idhand_urlDB);
			
			jsonObject.put("faceUrlSmall", head_urlDB_s);
			jsonObject.put("idcardUrlSmall", idcard_urlDB_s);
			jsonObject.put("idcardHandUrlSmall", idhand_urlDB_s);
			
			String appInviteCode = codeEditText.getText().toString();
			if(!"".equals(appInviteCode)){
				jsonObject.put("appInviteCode", appInviteCode);
			}
			
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_identi_ok;
			HttpUtil.post(getBaseContext(), ConfigInfo.method_identi, entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e. printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The user id is appended straight onto the query path of a GET request. The guard means
	 * nothing is sent when no userId was passed in.
	 */
	private void queryUserIdenti() {
		if(userId != null){
			HttpUtil.cancelRequests(getBaseContext());
			_what = Handler_Message_queryUserIdenti_ok;	
			HttpUtil.get((ConfigInfo.method_queryUserIdenti + userId), asyncHttpResponseHandler);
		}
	}
}
