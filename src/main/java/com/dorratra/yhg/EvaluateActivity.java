/*
 * Lets the user rate another user on an order. It loads and shows that user's profile, collects a
 * 1–5 star rating from five star images plus optional text, and posts the comment. The caller must
 * supply the "userId", "type" and "orderId" extras. Both requests share asyncHttpResponseHandler,
 * which passes the body to mHandler tagged with _what; _what is set before each request so
 * handleMessage can tell profile data from the save result. A successful save finishes with
 * RESULT_OK, and the back button finishes with RESULT_CANCELED.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: EvaluateActivity
 * @Description: 评价界面
 */
public class EvaluateActivity extends Activity {

	// 顶部布局
	private TopView topView;
	// 评论星空
	private ImageView imageView_1;
	/**
	 * Together with imageView_1 and imageView_5, these are repainted by evaluate_click according
	 * to the tapped star's tag.
	 */
	private ImageView imageView_2;
	private ImageView imageView_3;
	private ImageView imageView_4;
	private ImageView imageView_5;
	// 头像
	private ImageView head_ImageView;
	// 标签图标
	private ImageView biaoqian_ImageView;
	// 名称
	private TextView nameTextView;
	// 描述
	private TextView descTextView;
	// 定义显示图片的配置
	private DisplayImageOptions displayImageOptions;
	// 网络异步图片加载器
	private ImageLoader imageLoader;

	//星的等级
	private int starLevel = -1;

	// 订单号 userId type
	private String _userId;
	/**
	 * Copied unchanged from the extras into the comment's "type" field.
	 */
	private String _type;
	private String _orderId;
	// 用户信息
	private JSONObject userInfo;

	// 评价内容
	private EditText editText;

	/**
	 * 请求码
	 */
	private static final int Handler_Message_getUserInfo_ok = 201;
	private static final int Handler_Message_saveOrderComment_ok = 202;
	/**
	 * Starts as the profile code; getUserInfo and saveOrderComment each set it just before sending
	 * their request.
	 */
	public int _what = Handler_Message_getUserInfo_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.evaluate);

		// The shared ImageLoader is initialised with default settings before any displayImage call
		// in flushdata.
		imageLoader = ImageLoader.getInstance();
		// 获取默认网络图片加载器的配置信息
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
		// 通过设置好的配置信息初始化ImageLoader
		imageLoader.init(configuration);
		// 设置对应的加载图片的配置信息
		displayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_head)
				.showImageOnLoading(R.drawable.default_head).cacheOnDisk(true).build();

		// 初始化界面
		initView();
		// 获取传输信息
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the starting Intent carries no extras, and this line then
		// throws, so the caller must always pass them.
		_userId = extras.getString("userId");
		_type = extras.getString("type");
		_orderId = extras.getString("orderId");
		// 获取对方用户信息
		getUserInfo();
	}

	private void initView() {
		// 评论星空
		imageView_1 = (ImageView) findViewById(R.id.evaluate_evaluate_img_1);
		imageView_2 = (ImageView) findViewById(R.id.evaluate_evaluate_img_2);
		imageView_3 = (ImageView) findViewById(R.id.evaluate_evaluate_img_3);
		imageView_4 = (ImageView) findViewById(R.id.evaluate_evaluate_img_4);
		imageView_5 = (ImageView) findViewById(R.id.evaluate_evaluate_img_5);
		// 个人信息
		head_ImageView = (ImageView) findViewById(R.id.evaluate_info_head);
		biaoqian_ImageView = (ImageView) findViewById(R.id.evaluate_info_biaoqian);
		nameTextView = (TextView) findViewById(R.id.evaluate_info_name);
		descTextView = (TextView) findViewById(R.id.evaluate_info_desc);
		// 评论输入框
		editText = (EditText) findViewById(R.id.evaluate_text);
		// 顶部布局
		topView = (TopView) findViewById(R.id.evaluate_top);
		topView.setTitle(getResources().getString(R.string.evaluate));
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	private void flushdata() {
		try {
			// 按用户类型设置标签图标
			int userType = userInfo.getInt("userType");
			if (userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_team_admin) {
				imageLoader.displayImage("drawable://" + R.drawable.biaoqian_chedui, biaoqian_ImageView, displayImageOptions);
			}
			else if (userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_company_admin) {
				imageLoader.displayImage("drawable://" + R.drawable.biaoqian_qiey, biaoqian_ImageView, displayImageOptions);
			}
			// 其它
			else {
				imageLoader.displayImage("drawable://" + R.drawable.biaoqian_geren, biaoqian_ImageView, displayImageOptions);
			}
			// 设置头像
			String faceUrlSmallShow = userInfo.getString("faceUrlSmallShow");
			// An empty URL shows default_head through showImageForEmptyUri; a missing key throws
			// and skips setting the name and description.
			imageLoader.displayImage(faceUrlSmallShow, head_ImageView, displayImageOptions);
			// 设置名称
			String realName = userInfo.getString("realName");
			nameTextView.setText(realName);
			// 设置描述
			String mobile = userInfo.getString("mobile");
			// The description line shows the user's mobile number.
			descTextView.setText(mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交评论
	 * 
	 * @param view
	 */
	public void ok_click(View view) {
		// The text is trimmed, so input made only of whitespace counts as empty.
		String text = editText.getText().toString().trim();
		// 评论必须有星
		if (starLevel <= 0) {
			// starLevel stays -1 until a star is tapped, so a rating is required before sending.
			CommonUtils.showToast(this, "您还没有评分！");
		}
		// 评论内容非空时至少有5个字
		else if (!"".equals(text) && text.length() < 5) {
			// Empty text is allowed, but non-empty text needs at least five characters after
			// trimming: "abcd" is rejected, while "" and "abcde" pass.
			CommonUtils.showToast(this, "评价信息不能少于五个字！");
		} else {
			saveOrderComment(text);
		}
	}

	/**
	 * 星级评论
	 * 
	 * @param view
	 */
	public void evaluate_click(View view) {
		// Each star's tag holds its number from "1" to "5"; tapping star n sets starLevel to n and
		// paints stars 1 to n orange and the rest gray. Any other tag changes nothing.
		String indexStr = view.getTag().toString().trim();
		// 1 星
		if ("1".equals(indexStr)) {
			starLevel = 1;
			imageView_1.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_2.setImageResource(R.drawable.evaluate_evaluate_gray);
			imageView_3.setImageResource(R.drawable.evaluate_evaluate_gray);
			imageView_4.setImageResource(R.drawable.evaluate_evaluate_gray);
			imageView_5.setImageResource(R.drawable.evaluate_evaluate_gray);
		}
		// 2 星
		else if ("2".equals(indexStr)) {
			starLevel = 2;
			imageView_1.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_2.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_3.setImageResource(R.drawable.evaluate_evaluate_gray);
			imageView_4.setImageResource(R.drawable.evaluate_evaluate_gray);
			imageView_5.setImageResource(R.drawable.evaluate_evaluate_gray);
		}
		// 3 星
		else if ("3".equals(indexStr)) {
			starLevel = 3;
			imageView_1.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_2.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_3.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_4.setImageResource(R.drawable.evaluate_evaluate_gray);
			imageView_5.setImageResource(R.drawable.evaluate_evaluate_gray);
		}
		// 4 星
		else if ("4".equals(indexStr)) {
			starLevel = 4;
			imageView_1.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_2.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_3.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_4.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_5.setImageResource(R.drawable.evaluate_evaluate_gray);
		}
		// 5 星
		else if ("5".equals(indexStr)) {
			starLevel = 5;
			imageView_1.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_2.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_3.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_4.setImageResource(R.drawable.evaluate_evaluate_orange);
			imageView_5.setImageResource(R.drawable.evaluate_evaluate_orange);
		}
	}

	
	/**
	 * Runs on the main thread, so both response branches can update the views and finish the
	 * activity directly.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			JSONObject resObj;
			switch (msg.what) {
			case Handler_Message_getUserInfo_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					// Success is only status ConfigInfo.webStatus_ok; "data" is read as a string
					// and parsed again into userInfo before the profile views are filled.
					if (status == ConfigInfo.webStatus_ok) {
						String data = resObj.getString("data");
						userInfo = new JSONObject(data);
						flushdata();
					} else {
						CommonUtils.showErr(EvaluateActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Handler_Message_saveOrderComment_ok:
				try {
					resObj = new JSONObject((String) msg.obj);
					int status = resObj.getInt("status");
					// Only a successful save closes the screen; on an error status the user stays
					// here and can submit again.
					if (status == ConfigInfo.webStatus_ok) {
						CommonUtils.showToast(EvaluateActivity.this, "评论成功。");
						setResult(RESULT_OK);
						finish();
					} else {
						CommonUtils.showErr(EvaluateActivity.this, resObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			// The message carries whichever _what was set last, which routes it to the profile
			// branch or the save branch.
			Message message = mHandler.obtainMessage();
			message.what = _what;
			message.obj = content;
			mHandler.sendMessage(message);
		}

		@Override
		public void onFailure(Throwable error) {
			// A failure only shows a toast; neither the profile load nor the save is retried.
			CommonUtils.showToast(EvaluateActivity.this, getResources().getString(R.string.connect_failed));
		}
	};

	// 获取用户信息
	private void getUserInfo() {
		// Pending requests tied to the base context are cancelled before the profile fetch.
		HttpUtil.cancelRequests(getBaseContext());
		System.out.println("getUserInfo---->" + ConfigInfo.method_userinfo + _userId);
		_what = Handler_Message_getUserInfo_ok;
		// The profile URL is ConfigInfo.method_userinfo with the rated user's id appended
		// directly.
		HttpUtil.get(ConfigInfo.method_userinfo + _userId,
				asyncHttpResponseHandler);
	}

	// 保存订单评论
	private void saveOrderComment(String content) {
		// Tags the coming response so handleMessage takes the save-result branch.
		_what = Handler_Message_saveOrderComment_ok;
		try {
			JSONObject jsonObject = new JSONObject();
			String data = InfoKeeper.getData("userInfo");
			// The commenting user's id comes from the stored "userInfo" JSON; the rated user is
			// _userId from the extras.
			String userId = new JSONObject(data).getString("userId");
			jsonObject.put("commentUserId", userId);
			jsonObject.put("beCommentedUserId", _userId);
			jsonObject.put("orderNum", _orderId);
			jsonObject.put("starLevel", starLevel);
			jsonObject.put("content", content);
			jsonObject.put("type", _type);
			// The body is the JSON text encoded as UTF-8; this StringEntity constructor declares
			// UnsupportedEncodingException, which is caught below.
			HttpEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
			// As in getUserInfo, pending requests for the base context are cancelled before the
			// post, so only this save's response is expected at mHandler.
			HttpUtil.cancelRequests(getBaseContext());
			HttpUtil.post(getBaseContext(), ConfigInfo.method_saveOrderComment,
					entity, asyncHttpResponseHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
