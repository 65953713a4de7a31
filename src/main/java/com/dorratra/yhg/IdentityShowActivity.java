/*
 * Shows a read-only profile card for a user or company named by intent extras. onCreate sets up
 * ImageLoader, reads belongUserId, belongCompanyId and userType, builds the views and calls
 * getIdenti, which requests the card from ConfigInfo.method_getIdenti. The shared response handler
 * posts the body to mHandler under the code held in _what. On status 200, mHandler stores the data
 * object in _data, and flushData fills the views from it. userType decides the badge image, which
 * picture field is used and whether the company block is shown.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratra.yhg.common.AddressUtils;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityShowActivity extends Activity {
	private TopView topView;

	private ImageLoader imageLoader;// 异步加载图片
	private DisplayImageOptions displayImageOptions;// 配置
	private String belongUserId;
	private String belongCompanyId;
	
	// 当前请求对应的消息类型
	public int _what = Handler_Message_getIdenti_ok;

	// state
	private static final int Handler_Message_getIdenti_ok = 201;
	/**
	 * Matched only in onActivityResult, where that case does nothing.
	 */
	private static final int RequestCode_to_renzheng = 101;
	
	/**
	 * Compared against the ConfigInfo team, team-admin, company and company-admin constants in
	 * initView and flushData.
	 */
	private int userType;	//名片类型

	private ImageView vImageView;
	private ImageView biaoqianImageView;
	private ImageView headImageView;
	private TextView nameTextView;
	private ImageView identityImageView;
	private TextView descTextView;
	private LinearLayout moreLinearLayout;
	private LinearLayout commentsLinearLayout;
	private TextView commentsTextView;
	private LinearLayout orderLinearLayout;
	private TextView orderTextView;
	private TextView companyTextView;
	private TextView addrTextView;

	/**
	 * Null until the first successful response; flushData reads it without a null check, so it may
	 * only run after mHandler has assigned it.
	 */
	private JSONObject _data;	//名片信息

	/**
	 * One handler instance serves every request and carries no request identity of its own, which
	 * is why the message code comes from _what.
	 */
	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		};

		@Override
		public void onFailure(Throwable error) {
			CommonUtils.showToast(IdentityShowActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject resObj;
			// A response that is not JSON, or whose status or data key is missing, is printed and
			// leaves the card unfilled.
			try {
				switch (msg.what) {
				case Handler_Message_getIdenti_ok:
					resObj = new JSONObject((String) msg.obj);
					if (resObj.getInt("status") == 200) {
						_data = resObj.getJSONObject("data");
						flushData();	//显示个人信息
					} else {
						CommonUtils.showErr(IdentityShowActivity.this, resObj);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 设置透明状态栏
		
		setContentView(R.layout.identity_show);

		// 异步加载图片
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = ImageLoaderConfiguration
				.createDefault(this);
		imageLoader.init(config);
		// Empty image URIs show the yhg drawable, and loaded images are cached on disk.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.yhg)
				.cacheOnDisk(true).build();
		
		// A missing String extra reads as null, and a missing userType reads as 0.
		Bundle bundle = this.getIntent().getExtras();
		this.belongUserId = bundle.getString("belongUserId");
		this.belongCompanyId = bundle.getString("belongCompanyId");
		this.userType = bundle.getInt("userType");
		
		initView();
		
		//不允许触发这样函数动作。
		orderLinearLayout.setClickable(false);	//不可点击
		commentsLinearLayout.setClickable(false);
		
		getIdenti();
	}
	
	//初始化UI
	private void initView() {
		topView = (TopView) this.findViewById(R.id.identity_show_top);
		topView.setTitle(this.getResources().getString(R.string.identity_show));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		nameTextView = (TextView) this.findViewById(R.id.identity_show_body_info_name);
		descTextView = (TextView) this.findViewById(R.id.identity_show_body_info_desc);
		commentsTextView = (TextView) this.findViewById(R.id.identity_show_body_comments_txt);
		orderTextView = (TextView) this.findViewById(R.id.identity_show_body_order_txt);
		companyTextView = (TextView) this.findViewById(R.id.identity_show_body_company_txt);
		addrTextView = (TextView) this.findViewById(R.id.identity_show_body_addr_txt);

		headImageView = (ImageView) this.findViewById(R.id.identity_show_body_info_head);
		vImageView = (ImageView) this.findViewById(R.id.my_fragment_top_head_v);
		biaoqianImageView = (ImageView) this.findViewById(R.id.my_fragment_top_head_biaoqian);
		identityImageView = (ImageView) this.findViewById(R.id.identity_show_body_info_identity);
		moreLinearLayout = (LinearLayout) this.findViewById(R.id.identity_show_body_more);
		orderLinearLayout = (LinearLayout) this.findViewById(R.id.identity_show_body_order);
		commentsLinearLayout = (LinearLayout) this.findViewById(R.id.identity_show_body_comments);

		// 根据当前的身份设置名片的标签。
		if(this.userType == ConfigInfo.UserType_team || this.userType == ConfigInfo.UserType_team_admin) {
			imageLoader.displayImage("drawable://" + R.drawable.biaoqian_chedui, biaoqianImageView,
					displayImageOptions);
		}else if(this.userType == ConfigInfo.UserType_company || this.userType == ConfigInfo.UserType_company_admin) {
			imageLoader.displayImage("drawable://" + R.drawable.biaoqian_qiey, biaoqianImageView,
					displayImageOptions);
		}					
	}
	
	//刷新数据
	private void flushData() {
		// Views are filled in order, and a missing key throws at the first failure, so earlier
		// views keep their new values and later ones stay unchanged; only idcard goes through
		// CommonUtils.getString.
		try {
			String show;
			
			//姓名
			String name = _data.getString("realName");
			nameTextView.setText(name);
			
			//身份证
			String idcard = CommonUtils.getString(_data, "idcard");
			descTextView.setText(idcard);
			
			//头像
			if(this.userType == ConfigInfo.UserType_company || this.userType == ConfigInfo.UserType_company_admin || this.userType == ConfigInfo.UserType_team || this.userType == ConfigInfo.UserType_team_admin) {
				show = _data.getString("logoSmall");
			}else {
				show = _data.getString("faceUrlSmall");
			}
			imageLoader.displayImage(show, headImageView, displayImageOptions);
						
			//评论数
			show = _data.getString("commentCounts");
			commentsTextView.setText(show + " 条评论");
			
			//订单数
			show = _data.getString("orderCounts");
			orderTextView.setText(show + " 个订单");
						
			// Only company types show the company name and an address built by AddressUtils from
			// province, city and district, with the street address appended; all other types hide
			// the whole more block.
			if (this.userType == ConfigInfo.UserType_company || this.userType == ConfigInfo.UserType_company_admin) {	//显示公司信息
					show = _data.getString("companyName");
					this.companyTextView.setText(show);

					String provinceName = _data.getString("province");
					String cityName = _data.getString("city");
					String countyName = _data.getString("district");
					String addrShow = AddressUtils.addressShow_pcd(provinceName, cityName, countyName);
					addrShow += _data.getString("address");

					this.addrTextView.setText(addrShow);
			} else {
				//不显示公司信息
				this.moreLinearLayout.setVisibility(View.GONE);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 评论
	public void comments_click(View view) {
		CommonUtils.showToast(this, "暂不开放该项查询功能！");
		return;
	}

	// 订单
	public void order_click(View view) {
		CommonUtils.showToast(this, "暂不开放该项查询功能！");
		return;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		switch (requestCode) {
		case RequestCode_to_renzheng:
			break;
		}
	}
	
	/**
	 * An empty belongUserId means the card belongs to a company, so the company id is sent
	 * instead; a null belongUserId is not equal to "" and takes the user branch. Earlier requests
	 * for this context are cancelled before _what is set and the GET is sent.
	 */
	private void getIdenti() {

		String url = ConfigInfo.method_getIdenti;

		RequestParams requestParams = new RequestParams();
		// 先问问是公司还是个人
		if ("".equals(belongUserId)) {
			requestParams.put("id", "" + belongCompanyId);
		} else {
			requestParams.put("id", belongUserId);
		}

		HttpUtil.cancelRequests(getBaseContext());
		_what = Handler_Message_getIdenti_ok;
		HttpUtil.get(url, requestParams, asyncHttpResponseHandler);
	}
}
