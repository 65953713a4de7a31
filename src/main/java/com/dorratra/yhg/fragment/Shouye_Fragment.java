/*
 * Drives the home screen: a rotating ad banner, a scrolling announcement strip, and a set of entry
 * tiles whose visible panel depends on the host MainActivity's user type. onCreateView binds every
 * tile to one shared click listener, reads the stored ad list to size the banner, starts a Timer
 * that every 5 seconds asks mHandler to advance the ViewPager, and schedules the first
 * announcement load one second later. The Timer thread and the delayed runnables never touch views
 * directly; they only send messages that mHandler applies on its own thread. onDestroyView cancels
 * the timer and drops all pending messages, and the next onCreateView starts them again.
 */
package com.dorratra.yhg.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorratra.yhg.AutoPairGoodsActivity;
import com.dorratra.yhg.AutoPairTruckActivity;
import com.dorratra.yhg.BannerShowActivity;
import com.dorratra.yhg.GoodsSourceHallActivity;
import com.dorratra.yhg.MainActivity;
import com.dorratra.yhg.MyManagerActivity;
import com.dorratra.yhg.R;
import com.dorratra.yhg.ServiceActivity;
import com.dorratra.yhg.TruckSourceHallActivity;
import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;
import com.dorratra.yhg.view.MarqueeSetsView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shouye_Fragment extends Fragment {

	// 轮播控件的所有个数
	private int pageNum = 2;
	// 轮播控件的最大个数
	private static final int pageMax = 5;

	// 与默认的两页对应：广告信息读不出时两页都不可点
	private String[] adUrls = { "", "" };

	//轮播控件每5秒移动一次
	private Timer bannerTimer = null;
	// 轮播控件的移动间隔时间
	private static final int interval = 5000;

	// handler发送消息，表示轮播图片移动一个位置
	private static final int Handler_Message_next = 201;

	// handler发送消息，表示显示滚动公告
	private static final int Handler_Message_marqueeShow = 202;

	// handler发送消息，表示新增滚动公告
	private static final int Handler_Message_addMarqueeShow = 203;

	MainActivity activity;
	RelativeLayout companyLinearLayout;
	LinearLayout personLinearLayout;

	LinearLayout goods_LinearLayout;
	LinearLayout truck_LinearLayout;
	LinearLayout pairGoods_LinearLayout;
	LinearLayout pairTruck_LinearLayout;
	LinearLayout service_LinearLayout;
	LinearLayout goods_company_LinearLayout;

	LinearLayout truck_company_LinearLayout;
	LinearLayout pairGoods_company_LinearLayout;
	LinearLayout pairTruck_company_LinearLayout;
	RelativeLayout service_company_RelativeLayout;

	LinearLayout manage_LinearLayout;

	ViewPager viewPager;

	View banner_View;

	MarqueeSetsView marqueeSetsView;

	// 关闭广告图片缓存
	DisplayImageOptions displayImageOptions_ad5;

	/**
	 * Stays -1 when the stored user info has no integer "checkStatus"; the pairing tiles compare
	 * it with User_checkStatus_yes before opening their pages.
	 */
	private int checkStatus = -1;

	// 刷新用户类型
	private void flushUserType() {
		// Team and company users only switch to the company panel. In the personal panel, truck
		// users see the goods-pairing tile and goods users the truck-pairing tile, while admins
		// get the manage tile instead of both. Any other user type leaves visibility as the layout
		// inflated it.
		if (activity.userType == ConfigInfo.UserType_truck) {
			companyLinearLayout.setVisibility(View.INVISIBLE);
			personLinearLayout.setVisibility(View.VISIBLE);
			pairTruck_LinearLayout.setVisibility(View.INVISIBLE);
			manage_LinearLayout.setVisibility(View.INVISIBLE);
			pairGoods_LinearLayout.setVisibility(View.VISIBLE);
		} else if (activity.userType == ConfigInfo.UserType_goods) {
			companyLinearLayout.setVisibility(View.INVISIBLE);
			personLinearLayout.setVisibility(View.VISIBLE);
			pairGoods_LinearLayout.setVisibility(View.INVISIBLE);
			manage_LinearLayout.setVisibility(View.INVISIBLE);
			pairTruck_LinearLayout.setVisibility(View.VISIBLE);
		} else if (activity.userType == ConfigInfo.UserType_team) {
			personLinearLayout.setVisibility(View.INVISIBLE);
			companyLinearLayout.setVisibility(View.VISIBLE);
		} else if (activity.userType == ConfigInfo.UserType_company) {
			personLinearLayout.setVisibility(View.INVISIBLE);
			companyLinearLayout.setVisibility(View.VISIBLE);
		} else if (activity.userType == ConfigInfo.UserType_company_admin
				|| activity.userType == ConfigInfo.UserType_team_admin) {
			companyLinearLayout.setVisibility(View.INVISIBLE);
			personLinearLayout.setVisibility(View.VISIBLE);
			pairGoods_LinearLayout.setVisibility(View.INVISIBLE);
			pairTruck_LinearLayout.setVisibility(View.INVISIBLE);
			manage_LinearLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		// Assigned first because later steps and the click listener read userType, userInfo,
		// imageLoader and _canOp from it.
		activity = (MainActivity) getActivity();

		// Memory and disk caching are off, so each display reads the current ad5_N.jpg file again;
		// an empty URI shows the yhg drawable.
		displayImageOptions_ad5 = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.yhg).cacheOnDisk(false)
		.cacheInMemory(false). 
		build();

		View view = inflater.inflate(R.layout.shouye_fragment, container, false);
		personLinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_person);
		companyLinearLayout = (RelativeLayout) view
		.findViewById(R.id.shouye_fragment_company);

		goods_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_goods);
		goods_LinearLayout.setOnClickListener(myOnClickListener);

		truck_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_truck);
		truck_LinearLayout.setOnClickListener(myOnClickListener);

		pairGoods_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_pair_goods);
		pairGoods_LinearLayout.setOnClickListener(myOnClickListener);

		pairTruck_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_pair_truck);
		pairTruck_LinearLayout.setOnClickListener(myOnClickListener);

		service_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_service);
		service_LinearLayout.setOnClickListener(myOnClickListener);

		goods_company_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_company_goods);
		goods_company_LinearLayout.setOnClickListener(myOnClickListener);

		truck_company_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_company_truck);
		truck_company_LinearLayout.setOnClickListener(myOnClickListener);

		pairGoods_company_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_company_pair_goods);
		pairGoods_company_LinearLayout.setOnClickListener(myOnClickListener);

		pairTruck_company_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_company_pair_truck);
		pairTruck_company_LinearLayout.setOnClickListener(myOnClickListener);

		service_company_RelativeLayout = (RelativeLayout) view
		.findViewById(R.id.shouye_fragment_company_service);
		service_company_RelativeLayout.setOnClickListener(myOnClickListener);

		manage_LinearLayout = (LinearLayout) view
		.findViewById(R.id.shouye_fragment_manage);
		manage_LinearLayout.setOnClickListener(myOnClickListener);

		banner_View = view.findViewById(R.id.shouye_fragment_banner);

		// Must run before setAdapter, because getCount and instantiateItem read pageNum and
		// adUrls.
		initViewList();

		viewPager = (ViewPager) view.findViewById(R.id.shouye_fragment_viewPager);
		viewPager.setAdapter(new BannerAdapter());
		bannerAitoMoveStart();

		marqueeSetsView = (MarqueeSetsView) view
		.findViewById(R.id.shouye_fragment_marquee);
		// 启动加载滚动公告
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Goes through the handler so the load runs on the handler's thread; if the view
				// is destroyed within the second, onDestroyView removes this runnable.
				mHandler.sendEmptyMessage(Handler_Message_marqueeShow);
			}
		}, 1000);

		try {
			// getInt throws if the key is missing or not numeric, leaving checkStatus at -1.
			checkStatus = activity.userInfo.getInt("checkStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		flushUserType();

		activity.refreshOrderNum();

		return view;
	}

	/**
	 * 开始启动轮播控件，定时为5秒
	 */
	private void bannerAitoMoveStart() {

		// Cancelling an earlier timer keeps repeated calls from stacking timers that would advance
		// the pager twice per period.
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		bannerTimer = new Timer();
		// The first tick comes after 5000 ms and then every 5000 ms on the Timer's own thread,
		// which is why it only posts a message.
		bannerTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// 发送handler消息，图片轮播移动一个
				mHandler.sendEmptyMessage(Handler_Message_next);
			}
		}, interval, interval);
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Handler_Message_next:
				// 当前页
				int currentItem = viewPager.getCurrentItem();
				// Always moves forward; with the near-endless count from getCount no wrap back to
				// 0 is needed.
				viewPager.setCurrentItem(currentItem + 1);
				break;

			case Handler_Message_marqueeShow:
				marqueeShow();
				break;

			case Handler_Message_addMarqueeShow:
				System.out.println("(String)msg.obj---->" + ((String) msg.obj));
				// msg.obj is the String that addMarqueeShow packed into the message.
				marqueeSetsView.addPlay((String) msg.obj);
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Delays 1200 ms and then posts the text as a message. If it is called at the same moment as
	 * onCreateView, the addition therefore lands after the 1000 ms initial startPlay.
	 */
	public void addMarqueeShow(final String info) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Message message = mHandler.obtainMessage();
				message.what = Handler_Message_addMarqueeShow;
				message.obj = info;
				mHandler.sendMessage(message);
			}
		}, 1200);
	}

	// 跑马灯显示
	private void marqueeShow() {
		// 首页滚动公告
		JSONArray trottingHorseLamp = InfoKeeper.getTrottingHorseLamp();
		// Replaces the strip's content with the announcement array kept by InfoKeeper.
		marqueeSetsView.startPlay(trottingHorseLamp);
	}

	/**
	 * Expects "Ad5Info" to be a JSON array of objects with an "adUrl" field. For example, 7
	 * entries give pageNum 5 and five URLs, taken from entries 0 to 4. An empty array gives
	 * pageNum 0, which disables the banner. Unparseable text keeps the defaults of two pages with
	 * empty URLs.
	 */
	private void initViewList() {
		String Ad5Info = InfoKeeper.getData("Ad5Info");
		System.out.println("REFERENCES_KEY_Ad5_info---->" + Ad5Info);
		try {
			JSONArray jsonArray = new JSONArray(Ad5Info);
		
			pageNum = jsonArray.length();
			// 最多显示pageMax个
			if (pageNum > pageMax) {
				pageNum = pageMax;
			}
			
			// Sized to the capped count, so adUrls[index] stays in range for any index = position
			// % pageNum.
			adUrls = new String[pageNum];
			JSONObject jsonObject;
			for (int i = 0; i < pageNum; i++) {
				jsonObject = jsonArray.getJSONObject(i);
				adUrls[i] = CommonUtils.getString(jsonObject, "adUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		
	}

	@Override
	public void onDestroyView() {
		// onCreateView starts them again for a new view
		if (bannerTimer != null) {
			bannerTimer.cancel();
			bannerTimer = null;
		}
		// A null token removes every pending runnable and message, including queued timer ticks,
		// the delayed marquee start and any pending addMarqueeShow posts.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	// 轮播控件的viewPager设置
	// 每页包含一张广告图片和表示当前索引的圆点
	public class BannerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The pager reports an effectively endless count so auto-scroll only ever moves
			// forward; the real page is position % pageNum in instantiateItem. No ads, no pages.
			return pageNum == 0 ? 0 : Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key.
			return view == object;
		}

		/**
		 * Pages are not removed here; instantiateItem trims the container instead.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Once the pager holds more than 7 pages, it drops the oldest-added child before
			// adding the new one, so it never holds more than 8.
			if (container.getChildCount() > 7) {
				container.removeViewAt(0);
			}

			// 1，对应一个中间图片的布局
			View view = LayoutInflater.from(activity.getApplicationContext())
			.inflate(R.layout.banner_item, null);

			final ImageView img = (ImageView) view
			.findViewById(R.id.banner_item_img);

			ImageView dotImgs[] = new ImageView[Shouye_Fragment.pageMax];

			dotImgs[0] = (ImageView) view.findViewById(R.id.banner_item_dot_0);
			dotImgs[1] = (ImageView) view.findViewById(R.id.banner_item_dot_1);
			dotImgs[2] = (ImageView) view.findViewById(R.id.banner_item_dot_2);
			dotImgs[3] = (ImageView) view.findViewById(R.id.banner_item_dot_3);
			dotImgs[4] = (ImageView) view.findViewById(R.id.banner_item_dot_4);

			// Only the first pageNum dots are made visible, so the number of dots shown equals the
			// number of ads.
			for (int i = 0; i < Shouye_Fragment.this.pageNum; i++) {
				dotImgs[i].setVisibility(View.VISIBLE);
			}

			// Maps the endless position to a real ad. With pageNum 3, position 7 gives 7 % 3 = 1,
			// so the second dot is highlighted and ad5_1.jpg is shown. pageNum is never 0 here,
			// because getCount then reports no pages.
			int index = position % Shouye_Fragment.this.pageNum;

			// Draws the focused image on the dot for this page, marking which ad is showing.
			activity.imageLoader.displayImage("drawable://" + R.drawable.banner_item_focused,
			dotImgs[index], activity.displayImageOptions);

			// Ad images are read from local files named by index under ConfigInfo.sd_path.
			activity.imageLoader.displayImage("file://" + ConfigInfo.sd_path
					+ "ad5_" + index + ".jpg", img,
					displayImageOptions_ad5);

			// An empty URL gets no click listener, so that page cannot be tapped.
			if (!"".equals(adUrls[index])) {
				final int indexFinal=index;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the ad's URL, passed to BannerShowActivity as the "url" extra.
						final Intent intent=new Intent(activity,BannerShowActivity.class);
						intent.putExtra("url", adUrls[indexFinal]);
						activity.startActivity(intent);
					}
				});
			}

			((ViewPager) container).addView(view);

			return view;
		}

	}

	/**
	 * Personal and company tiles with the same role open the same page. Clicks are ignored while
	 * the host's _canOp is false. Each page is started from the host activity, so its result
	 * returns to the host's onActivityResult with request code 112 to 118, not to this fragment.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (activity._canOp) {
				Activity hostActivity = getActivity();
				switch (v.getId()) {
				case R.id.shouye_fragment_goods:
				case R.id.shouye_fragment_company_goods:
					Intent intentGoodsSource = new Intent(hostActivity, GoodsSourceHallActivity.class);
					hostActivity.startActivityForResult(intentGoodsSource,
							113);
					break;

				case R.id.shouye_fragment_truck:
				case R.id.shouye_fragment_company_truck:
					Intent intentTruckSource = new Intent(hostActivity, TruckSourceHallActivity.class);
					hostActivity.startActivityForResult(intentTruckSource,
							112);
					break;

				case R.id.shouye_fragment_pair_goods:
				case R.id.shouye_fragment_company_pair_goods:
					// Unverified users get the verification prompt instead of the pairing page;
					// the truck-pairing case below follows the same rule.
					if (checkStatus == ConfigInfo.User_checkStatus_yes) {
						Intent intentAutoPairGoods = new Intent(hostActivity,
								AutoPairGoodsActivity.class);
						hostActivity.startActivityForResult(intentAutoPairGoods,
								114);
					} else {
						to_identification();
					}
					break;

				case R.id.shouye_fragment_pair_truck:
				case R.id.shouye_fragment_company_pair_truck:
					if (checkStatus == ConfigInfo.User_checkStatus_yes) {
						Intent intentAutoPairTruck = new Intent(hostActivity,
								AutoPairTruckActivity.class);
						hostActivity.startActivityForResult(intentAutoPairTruck,
								115);
					} else {
						to_identification();
					}
					break;

				case R.id.shouye_fragment_manage:
					Intent intent_manager = new Intent(hostActivity,
							MyManagerActivity.class);
					hostActivity.startActivityForResult(intent_manager,
							117);
					break;

				case R.id.shouye_fragment_service:
				case R.id.shouye_fragment_company_service:
					Intent intentService = new Intent(hostActivity,
							ServiceActivity.class);
					hostActivity.startActivityForResult(intentService,
							118);
					break;
				default:
					break;
				}
			}
		}
	};

	// 身份认证提醒
	private void to_identification() {
		// Reads the host again from getActivity; this local shadows the field inside the dialog
		// callbacks.
		final MainActivity activity = (MainActivity) getActivity();
		String show = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		// "去认证" hands off to MainActivity.to_identification, while "暂不认证" only closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("认证提醒")
		.setMessage(show)
		.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {// 响应事件
				dialog.dismiss();
				activity.to_identification();
			}
		}).setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {// 响应事件
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}

}
