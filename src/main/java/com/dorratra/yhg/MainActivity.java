/*
 * Drives start-up and the main screen: onCreate shows the guide or calls toLogin, and
 * onActivityResult chains guide, login and identity choice until loginInfo stores the account and
 * calls refreshFlags. refreshFlags compares server flags with the cached ones, refetches stale
 * caches and calls loadUserInfo once the ad data is stored; the first successful loadUserInfo
 * starts push and shows the home fragment. onM2–onM4 create their fragments on first use, and
 * every switch goes through showFragment, which also resets the top bar. The right top button
 * means messages on the home page and delete or confirm on the publish lists, tracked by
 * _deleteMode.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.HttpUtil;
import com.dorratra.yhg.common.IDownloadUtil;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;
import com.dorratra.yhg.fragment.Menu_Fragment;
import com.dorratra.yhg.fragment.My_Fragment;
import com.dorratra.yhg.fragment.OrderGoods_Fragment;
import com.dorratra.yhg.fragment.OrderTruck_Fragment;
import com.dorratra.yhg.fragment.PublishGoods_Fragment;
import com.dorratra.yhg.fragment.PublishTruck_Fragment;
import com.dorratra.yhg.fragment.Shouye_Fragment;
import com.dorratra.yhg.view.TopView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pushstub.PushService;

/**
 * 主界面：启动时依次为操作指南、登录、选择身份；之后刷新缓存数据、加载用户信息，
 * 以底部菜单切换首页、发布、订单、我的四个fragment。
 * 用户类型 2、3、7 为车方(发布车源、车辆订单)，其它为货方(发布货源、货物订单)。
 */
public class MainActivity extends Activity implements Menu_Fragment.OnMenuListener {
	/**
	 * Request codes that onActivityResult tells apart; the other codes it handles appear there
	 * only as literal numbers.
	 */
	private final static int RequestCode_to_GuideActivity = 101;
	private final static int RequestCode_to_LoginActivity = 102;
	private final static int RequestCode_to_IdentityChooseActivity = 103;
	private final static int RequestCode_to_IdentificationActivity = 104;

	/**
	 * Stays -1 until loadUserInfo succeeds; onM2, onM3 and onM4 ignore taps while it is -1.
	 */
	public int userType = -1;
	/**
	 * Starts as an empty object so getString and optInt calls on it return their defaults before
	 * any user data arrives.
	 */
	public JSONObject userInfo = new JSONObject();
	public ImageLoader imageLoader;
	public DisplayImageOptions displayImageOptions;
	/**
	 * 用户信息加载前为false，首页不响应点击
	 */
	public boolean _canOp = false;
	// 货物订单各状态未完成数
	public int g_orderedWaitConfirm, g_confirmedWaitSign, g_signedWaitPay, g_tradeSuccess;
	// 车辆订单各状态未完成数
	public int t_orderedWaitConfirm, t_confirmedWaitSign, t_signedWaitPay, t_tradeSuccess;

	private TopView topView;
	private Menu_Fragment menu_Fragment;
	private Shouye_Fragment shouye_Fragment;
	private PublishGoods_Fragment publishGoods_Fragment;
	private PublishTruck_Fragment publishTruck_Fragment;
	private OrderGoods_Fragment orderGoods_Fragment;
	private OrderTruck_Fragment orderTruck_Fragment;
	private My_Fragment my_Fragment;
	/**
	 * The fragment last passed to showFragment; null until the home page first appears, and
	 * compared by identity to decide what the top bar buttons do.
	 */
	private Fragment current;
	/**
	 * True while the shown publish list is in delete mode; the left button then reads cancel and
	 * the right one confirm.
	 */
	private boolean _deleteMode = false;
	// 有未看的系统消息时首页消息图标显示红点
	private boolean _newMessage = false;
	// 登录返回的账号
	private String _user = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// InfoKeeper must be initialised before needGuide and toLogin read from it below.
		InfoKeeper.init(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		displayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head).cacheInMemory(true).cacheOnDisk(true).build();
		menu_Fragment = (Menu_Fragment) getFragmentManager().findFragmentById(R.id.main_menu_fragment);
		topView = (TopView) findViewById(R.id.main_top);
		topView.setLeftShow("");
		topView.setRightShow("");
		// The left button acts only as cancel, and only while delete mode is on.
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_deleteMode) {
					closeDeleteMode();
				}
			}
		});
		// On a publish list the first press enters delete mode and relabels both buttons; the next
		// press, still in delete mode, calls that list's doDelete.
		topView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (current == shouye_Fragment) {
					_newMessage = false;
					topView.setRightDot(false);
					startActivity(new Intent(MainActivity.this, MessageActivity.class));
				} else if (_deleteMode) {
					if (current == publishGoods_Fragment) {
						publishGoods_Fragment.doDelete();
					} else if (current == publishTruck_Fragment) {
						publishTruck_Fragment.doDelete();
					}
				} else {
					_deleteMode = true;
					publishFragmentDeleteMode(true);
					topView.setLeftShow("取消");
					topView.setRightShow("确定");
				}
			}
		});
		IntentFilter filter = new IntentFilter(ConfigInfo.Broadcast_TrottingHorseLamp);
		filter.addAction(ConfigInfo.Broadcast_SystemMessage);
		// Registered before any fragment exists, so the receiver checks for a missing home
		// fragment itself; onDestroy unregisters it.
		registerReceiver(pushReceiver, filter);
		if (InfoKeeper.needGuide()) {
			startActivityForResult(new Intent(this, GuideActivity.class), RequestCode_to_GuideActivity);
		} else {
			toLogin();
		}
	}

	private void toLogin() {
		// Slot 2 of the stored login info is the userId saved by loginInfo; an empty one means
		// nobody is logged in.
		if ("".equals(InfoKeeper.getLoginInfo()[2])) {
			startActivityForResult(new Intent(this, LoginActivity.class), RequestCode_to_LoginActivity);
		} else {
			try {
				// Cached user info is used until loadUserInfo replaces it; a missing or unparsable
				// cache is only logged and the empty object stays.
				userInfo = new JSONObject(InfoKeeper.getData(InfoKeeper.REFERENCES_KEY_user_info));
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshFlags();
		}
	}

	/**
	 * 登录或注册返回的用户信息；没有userId的是新用户，先选择身份
	 */
	private void loginInfo(String info) {
		try {
			JSONObject obj = new JSONObject(info);
			String userId = CommonUtils.getString(obj, "userId");
			if ("".equals(userId)) {
				Intent intent = new Intent(this, IdentityChooseActivity.class);
				intent.putExtra("mobile", _user);
				startActivityForResult(intent, RequestCode_to_IdentityChooseActivity);
				return;
			}
			InfoKeeper.setLoginInfo(_user, "", userId, ""); // 密码不保存在本机
			InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_user_info, info);
			if (shouye_Fragment != null) { // 已在主界面时重新登录(如升级为企业后)：以新身份重新开始
				restart();
				return;
			}
			// First login in this activity: keep the returned object and continue start-up the
			// same way toLogin does for a cached login.
			userInfo = obj;
			refreshFlags();
		} catch (JSONException e) {
			e.printStackTrace();
			// Login data that is not valid JSON ends the activity rather than leaving it without a
			// user.
			finish();
		}
	}

	/**
	 * 服务器的标记位与本地不同时，刷新对应的缓存：广告、货物类型、车辆类型、省市、版本。
	 * 首页要读广告信息，所以有了广告信息后才加载用户信息、显示首页
	 */
	private void refreshFlags() {
		HttpUtil.get(ConfigInfo.method_flagsInfo, new Response() {
			@Override
			void onData(Object data) throws JSONException {
				JSONObject flags = (JSONObject) data;
				// Cached flag slots read below: 0 ads, 1 cargo types, 2 truck types, 3 provinces
				// and cities, 4 version.
				int[] local = InfoKeeper.getFlagsInfo();
				final int ad5 = flags.getInt("ad5");
				// Ads are fetched again when their cached info is missing even if the flag
				// matches, because the home page needs it.
				if (ad5 != local[0] || InfoKeeper.getData(InfoKeeper.REFERENCES_KEY_Ad5_info) == null) {
					HttpUtil.get(ConfigInfo.method_ad5, new Response() {
						@Override
						void onData(Object data) throws JSONException {
							final JSONArray ads = (JSONArray) data;
							final JSONArray files = new JSONArray();
							final JSONArray ad5Info = new JSONArray();
							// At most five ads are kept; ad i is saved as ad5_i.jpg, so the third
							// ad becomes ad5_2.jpg.
							for (int i = 0; i < ads.length() && i < 5; i++) {
								JSONObject ad = ads.getJSONObject(i);
								files.put(new JSONObject().put("name", "ad5_" + i + ".jpg").put("path", ad.getString("imageUrl")));
								ad5Info.put(new JSONObject().put("adUrl", CommonUtils.getString(ad, "adUrl")));
							}
							InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_Ad5_info, ad5Info.toString());
							// User info loads as soon as the ad links are stored, without waiting
							// for the image downloads.
							loadUserInfo();
							new IDownloadUtil() {
								@Override
								public void onDownloadDone() {
									// The ad flag is stored only after the images are downloaded,
									// so until then the next start still sees a mismatch and
									// fetches the ads again.
									InfoKeeper.setFlagsInfo(ad5, -1, -1, -1, -1, -1);
								}
							}.downloadToSdcard(files);
						}
					});
				} else {
					loadUserInfo();
				}
				// These three requests go out right after the ad request without waiting for it;
				// each fetches only when its own flag differs.
				refreshCache(flags.getInt("cargoType"), local, 1, ConfigInfo.method_cargoType,
						InfoKeeper.REFERENCES_KEY_GoodsType_info);
				refreshCache(flags.getInt("carType"), local, 2, ConfigInfo.method_carType,
						InfoKeeper.REFERENCES_KEY_TruckType_info);
				refreshCache(flags.getInt("provinceAndCity"), local, 3, ConfigInfo.method_provinceAndCity,
						InfoKeeper.REFERENCES_KEY_Cities_info);
				final int version = flags.getInt("version");
				if (version != local[4]) {
					HttpUtil.get(ConfigInfo.method_versionLatest, new Response() {
						@Override
						void onData(Object data) throws JSONException {
							JSONObject info = (JSONObject) data;
							// force is 1 only when the server's innerVersion is above this build's
							// versionCode and the server marks it forced, e.g. innerVersion 12,
							// installed 11, force true gives 1; installed 12 gives 0.
							int force = info.optInt("innerVersion") > CommonUtils.getAppVersion(MainActivity.this)
									&& info.optBoolean("force") ? 1 : 0;
							InfoKeeper.setFlagsInfo(-1, -1, -1, -1, version, force);
						}
					});
				}
			}
		});
	}

	/**
	 * 标记位flag与本地第index个不同时，取url的数据存到key，再记下标记位
	 */
	private void refreshCache(final int flag, int[] local, final int index, String url, final String key) {
		if (flag == local[index])
			return;
		HttpUtil.get(url, new Response() {
			@Override
			void onData(Object data) {
				InfoKeeper.setData(key, data.toString());
				// Only slot index carries the new flag, e.g. index 2 with flag 7 sends (-1, -1, 7,
				// -1, -1, -1), the same pattern as the other setFlagsInfo calls.
				int[] flags = { -1, -1, -1, -1, -1 };
				flags[index] = flag;
				InfoKeeper.setFlagsInfo(flags[0], flags[1], flags[2], flags[3], flags[4], -1);
			}
		});
	}

	private void loadUserInfo() {
		// The URL is the user-info path with the stored userId appended.
		HttpUtil.get(ConfigInfo.method_userinfo + InfoKeeper.getLoginInfo()[2], new Response() {
			@Override
			void onData(Object data) {
				userInfo = (JSONObject) data;
				InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_user_info, userInfo.toString());
				userType = userInfo.optInt("userType", -1);
				_canOp = true;
				// Only the first success starts push and shows the home page; later calls refresh
				// the My page only if its view exists.
				if (shouye_Fragment == null) {
					PushService.init(MainActivity.this, CommonUtils.getString(userInfo, "userId"));
					shouye_Fragment = new Shouye_Fragment();
					showFragment(shouye_Fragment, getString(R.string.app_name));
				} else if (my_Fragment != null && my_Fragment.getView() != null) {
					my_Fragment.refreshUserInfo();
				}
			}
		});
	}

	/**
	 * 我的页面创建后调用：重新加载用户信息后刷新我的页面
	 */
	public void refreshUserInfo() {
		loadUserInfo();
	}

	/**
	 * 升级为企业的申请记录，在用户信息的userUpgradeinfo中；没有时为""
	 */
	public void userUpgradeinfo() {
		// my_Fragment is used directly, so this may only be called once the My page has been
		// created.
		my_Fragment.refreshUserUpgradeinfo(CommonUtils.getString(userInfo, "userUpgradeinfo"));
	}

	public void refreshOrderNum() {
		String url;
		String id = CommonUtils.getString(userInfo, "userId");
		// Company and team accounts, admins included, are counted by their company id instead of
		// their own userId.
		if (userType == ConfigInfo.UserType_company || userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_company_admin || userType == ConfigInfo.UserType_team_admin) {
			url = ConfigInfo.method_getOrderNumCompany;
			id = CommonUtils.getString(userInfo, "belongCompanyId");
		} else if (isTruckSide()) {
			url = ConfigInfo.method_getOrderNumTruck;
		} else {
			url = ConfigInfo.method_getOrderNumGoods;
		}
		HttpUtil.get(url + id, new Response() {
			@Override
			void onData(Object data) throws JSONException {
				JSONObject nums = (JSONObject) data;
				int ordered = nums.getInt("orderedWaitConfirm");
				int confirmed = nums.getInt("confirmedWaitSign");
				int signed = nums.getInt("signedWaitPay");
				int success = nums.getInt("tradeSuccess");
				// The side is chosen by isTruckSide, so team accounts, though counted by company,
				// fill the t_ fields.
				if (isTruckSide()) {
					t_orderedWaitConfirm = ordered;
					t_confirmedWaitSign = confirmed;
					t_signedWaitPay = signed;
					t_tradeSuccess = success;
					if (orderTruck_Fragment != null && orderTruck_Fragment.getView() != null)
						orderTruck_Fragment.setOrderNums();
				} else {
					g_orderedWaitConfirm = ordered;
					g_confirmedWaitSign = confirmed;
					g_signedWaitPay = signed;
					g_tradeSuccess = success;
					if (orderGoods_Fragment != null && orderGoods_Fragment.getView() != null)
						orderGoods_Fragment.setOrderNums();
				}
				// The menu badge adds the three open states and leaves out tradeSuccess, e.g. 2 +
				// 1 + 0 gives 3.
				menu_Fragment.setM3MsgNum(ordered + confirmed + signed);
			}
		});
	}

	public void to_identification() {
		Intent intent = new Intent(this, IdentificationActivity.class);
		// The userId is passed along only when the user info carries a checkStatus.
		if (userInfo.optInt("checkStatus", -1) != -1) {
			intent.putExtra("userId", CommonUtils.getString(userInfo, "userId"));
		}
		startActivityForResult(intent, RequestCode_to_IdentificationActivity);
	}

	/**
	 * 列表为空或只读时：退出删除模式，不显示删除操作（首页的消息图标不变）
	 */
	public void nullMode() {
		if (current == shouye_Fragment)
			return;
		closeDeleteMode();
		topView.setRightShow("");
	}

	/**
	 * 退出删除模式（显示中的发布列表也退出），显示删除操作
	 */
	public void closeDeleteMode() {
		// On the home page the right button is the message icon, so it is left as it is.
		if (current == shouye_Fragment)
			return;
		if (_deleteMode) {
			publishFragmentDeleteMode(false);
		}
		_deleteMode = false;
		topView.setLeftShow("");
		// The right button shows the delete label only on a publish list and is blank elsewhere.
		topView.setRightShow(current == publishGoods_Fragment || current == publishTruck_Fragment ? "删除" : "");
	}

	private void publishFragmentDeleteMode(boolean deleteMode) {
		if (current == publishGoods_Fragment) {
			publishGoods_Fragment.setDeleteMode(deleteMode);
		} else if (current == publishTruck_Fragment) {
			publishTruck_Fragment.setDeleteMode(deleteMode);
		}
	}

	private boolean isTruckSide() {
		return userType == ConfigInfo.UserType_team || userType == ConfigInfo.UserType_truck || userType == ConfigInfo.UserType_team_admin;
	}

	private void showFragment(Fragment fragment, String title) {
		// nullMode runs while current still names the old page, so it takes that page out of
		// delete mode before the switch.
		nullMode();
		topView.setTitle(title);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (current != null) {
			ft.hide(current);
		}
		// Fragments are added to main_body once and afterwards only hidden and shown, so their
		// state lasts across menu switches.
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.add(R.id.main_body, fragment);
		}
		ft.commit();
		current = fragment;
		if (fragment == shouye_Fragment) {
			topView.setRightShow(R.drawable.message);
		} else {
			topView.setRightShow("");
		}
		// The red dot shows only on the home page and only while a pushed message is unread.
		topView.setRightDot(fragment == shouye_Fragment && _newMessage);
	}

	@Override
	public void onM1(Menu_Fragment menu_Fragment) {
		if (shouye_Fragment != null)
			showFragment(shouye_Fragment, getString(R.string.app_name));
	}

	@Override
	public void onM2(Menu_Fragment menu_Fragment) {
		if (userType == -1)
			return;
		if (isTruckSide()) {
			// refreshData is called only on a fragment that already existed; a new one is just
			// shown.
			boolean added = publishTruck_Fragment != null;
			if (!added)
				publishTruck_Fragment = new PublishTruck_Fragment();
			showFragment(publishTruck_Fragment, getString(R.string.main_publish_truck_source));
			if (added)
				publishTruck_Fragment.refreshData();
		} else {
			boolean added = publishGoods_Fragment != null;
			if (!added)
				publishGoods_Fragment = new PublishGoods_Fragment();
			showFragment(publishGoods_Fragment, getString(R.string.main_publish_goods_source));
			if (added)
				publishGoods_Fragment.refreshData();
		}
	}

	@Override
	public void onM3(Menu_Fragment menu_Fragment) {
		if (userType == -1)
			return;
		if (isTruckSide()) {
			boolean added = orderTruck_Fragment != null;
			if (!added)
				orderTruck_Fragment = new OrderTruck_Fragment();
			showFragment(orderTruck_Fragment, getString(R.string.foot_menu_m3_txt));
			if (added)
				orderTruck_Fragment.refreshData();
		} else {
			boolean added = orderGoods_Fragment != null;
			if (!added)
				orderGoods_Fragment = new OrderGoods_Fragment();
			showFragment(orderGoods_Fragment, getString(R.string.foot_menu_m3_txt));
			if (added)
				orderGoods_Fragment.refreshData();
		}
	}

	@Override
	public void onM4(Menu_Fragment menu_Fragment) {
		if (userType == -1)
			return;
		if (my_Fragment == null) {
			my_Fragment = new My_Fragment();
			showFragment(my_Fragment, getString(R.string.foot_menu_m4_txt));
		} else {
			showFragment(my_Fragment, getString(R.string.foot_menu_m4_txt));
			// Showing the My page again reloads user info, and loadUserInfo then refreshes the
			// page.
			refreshUserInfo();
		}
	}

	/**
	 * 退出登录或身份改变后重新登录
	 */
	private void relogin() {
		// Clears all four stored login fields, so toLogin in the new activity finds no userId and
		// opens the login screen.
		InfoKeeper.setLoginInfo("", "", "", "");
		restart();
	}

	private void restart() {
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	private void toOrders() {
		// Highlights the third menu item, then shows the orders page as if it had been tapped.
		menu_Fragment.M_x_Show(3);
		onM3(menu_Fragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCode_to_GuideActivity) {
			if (resultCode == RESULT_OK) {
				InfoKeeper.setNeedGuide(false);
				toLogin();
			} else {
				// Leaving the guide without RESULT_OK closes the main screen, as does cancelling
				// login or identity choice below.
				finish();
			}
			return;
		}
		if (requestCode == RequestCode_to_LoginActivity || requestCode == RequestCode_to_IdentityChooseActivity) {
			if (resultCode != RESULT_OK) {
				finish();
				return;
			}
			if (requestCode == RequestCode_to_LoginActivity) {
				// Only the login screen returns the account; identity choice reuses the _user kept
				// from the login before it.
				_user = data.getStringExtra("user");
			}
			loginInfo(data.getStringExtra("info"));
			return;
		}
		// All remaining request codes act only on RESULT_OK.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case RequestCode_to_IdentificationActivity:
		case 109: // UpdateToCompanyActivity、IdentityUpdateActivity
			// A "quit" extra forces a fresh login; any other result reloads user info.
			if (data != null && data.getBooleanExtra("quit", false)) {
				relogin();
			} else {
				refreshUserInfo();
			}
			break;
		case 111: // SetActivity
			if (data != null && data.getBooleanExtra("quit", false)) {
				relogin();
			}
			break;
		case 105: // PublishTruckActivity
			if (publishTruck_Fragment != null)
				publishTruck_Fragment.refreshData();
			break;
		case 116: // PublishGoodsActivity
			if (publishGoods_Fragment != null)
				publishGoods_Fragment.refreshData();
			break;
		case 112: // TruckSourceHallActivity
		case 113: // GoodsSourceHallActivity
		case 126: // PricedPeopleActivity
			if (data != null && data.getBooleanExtra("toIdentification", false)) {
				to_identification();
			} else if (data != null && data.getBooleanExtra("toOrder", false)) {
				toOrders();
			}
			break;
		case 121: // EvaluateActivity
		case 122: // PayActivity
		case 123: // OrderShowActivity
			// Goods order screens refresh the goods list and the truck ones below refresh the
			// truck list; both then recount the badge.
			if (orderGoods_Fragment != null)
				orderGoods_Fragment.refreshData();
			refreshOrderNum();
			break;
		case 124: // OrderShowActivity
		case 127: // EvaluateActivity
			if (orderTruck_Fragment != null)
				orderTruck_Fragment.refreshData();
			refreshOrderNum();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	/**
	 * 推送的公告加入首页滚动公告；推送的系统消息在首页消息图标上显示红点
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConfigInfo.Broadcast_TrottingHorseLamp.equals(intent.getAction())) {
				if (shouye_Fragment != null && shouye_Fragment.getView() != null)
					shouye_Fragment.addMarqueeShow(intent.getStringExtra("info"));
			} else {
				// The unread flag stays set until the message screen is opened from the home page;
				// the dot appears now only if home is the current page.
				_newMessage = true;
				topView.setRightDot(current == shouye_Fragment);
			}
		}
	};

	/**
	 * 接口返回：status为200时把data交给onData，否则显示错误
	 */
	private abstract class Response extends AsyncHttpResponseHandler {
		/**
		 * Receives the envelope's data field, a JSONObject or JSONArray depending on the endpoint;
		 * a JSONException thrown here is caught and logged in onSuccess.
		 */
		abstract void onData(Object data) throws JSONException;

		@Override
		public void onSuccess(String content) {
			System.out.println("MainActivity---->onSuccess---->" + content);
			try {
				JSONObject resObj = new JSONObject(content);
				// Any other status shows the server's msg through showErr and skips onData.
				if (resObj.getInt("status") == 200) {
					onData(resObj.get("data"));
				} else {
					CommonUtils.showErr(MainActivity.this, resObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			System.out.println("MainActivity---->onFailure---->" + error);
			// Network failures only show a toast; onData is not called.
			CommonUtils.showToast(MainActivity.this, getString(R.string.connect_failed));
		}
	}
}
