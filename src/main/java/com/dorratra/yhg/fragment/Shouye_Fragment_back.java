/*
 * Builds the home screen: two alternative button panels chosen from the activity's user type, an
 * auto-advancing ad banner and a scrolling marquee. Button clicks open hall, pairing, management
 * or service screens through the host activity. The pairing buttons only open when the checkStatus
 * read from the activity's user info is the verified value; otherwise an identification prompt
 * appears. A Timer thread and delayed runnables only post messages to the handler, which moves the
 * pager or feeds the marquee on the thread that created it. onCreateView starts the timer and the
 * delayed work, and onDestroyView cancels the timer and clears every pending handler message.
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
import com.dorratra.yhg.GoodsSourceHallActivity;
import com.dorratra.yhg.MainActivity;
import com.dorratra.yhg.MyManagerActivity;
import com.dorratra.yhg.R;
import com.dorratra.yhg.ServiceActivity;
import com.dorratra.yhg.TruckSourceHallActivity;
import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;
import com.dorratra.yhg.view.MarqueeSetsView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class Shouye_Fragment_back extends Fragment {
	/**
	 * Banner timer delay and period in milliseconds: the first advance comes 5 s after start, then
	 * one every 5 s.
	 */
	private static final int interval = 5000;
	/**
	 * Upper bound on banner pages, matching the five dot views each banner_item page looks up;
	 * seven ads give five pages.
	 */
	private static final int pageMax = 5;
	/**
	 * Banner page count. initViewList overwrites it with the ad array length, so it stays 2 only
	 * when parsing that data throws a JSONException.
	 */
	private int pageNum = 2;
	
	private static final int Handler_Message_next = 201;
	private static final int Handler_Message_marqueeShow = 202;
	private static final int Handler_Message_addMarqueeShow = 203;
	MainActivity activity;
	LinearLayout personLinearLayout;
	RelativeLayout companyLinearLayout;
	MarqueeSetsView marqueeSetsView;
	
	LinearLayout goods_LinearLayout, truck_LinearLayout;
	LinearLayout pairGoods_LinearLayout, pairTruck_LinearLayout, manage_LinearLayout;
	LinearLayout service_LinearLayout;
	
	LinearLayout goods_company_LinearLayout, truck_company_LinearLayout;
	LinearLayout pairGoods_company_LinearLayout, pairTruck_company_LinearLayout;
	RelativeLayout service_company_RelativeLayout;
	
	private View[] viewList;
	View banner_View;
	ViewPager viewPager;
	private Timer _timer = null;
	/**
	 * User verification status read from the activity's user info in onCreateView; it stays -1 if
	 * that read throws.
	 */
	private int checkStatus = -1;
	
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_next: {
				// Moves one page right. Because getCount is effectively endless, this never
				// reaches an end, and position modulo pageNum picks the view.
				int index = viewPager.getCurrentItem();
				viewPager.setCurrentItem(index + 1);
			}
				break;
			case Handler_Message_marqueeShow:
				marqueeShow();
				break;
			case Handler_Message_addMarqueeShow:
				System.out.println("(String)msg.obj---->" +(String)msg.obj);
				// msg.obj carries the text queued by addMarqueeShow.
				marqueeSetsView.addPlay((String)msg.obj);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clicks are ignored while the host activity's _canOp flag is false.
			if(!activity._canOp)
				return;
			// This local shadows the field. startActivityForResult is called on the activity, so
			// results are delivered to the activity, not to this fragment.
			Activity activity = getActivity();
			switch (v.getId()) {
			case R.id.shouye_fragment_goods:
			// Person and company panels share one case per action, so each pair of ids opens the
			// same screen with the same request code.
			case R.id.shouye_fragment_company_goods: {
				Intent intentGoodsSource = new Intent(activity, GoodsSourceHallActivity.class);
				activity.startActivityForResult(intentGoodsSource, 113);
				break;
			}
			case R.id.shouye_fragment_truck: 
			case R.id.shouye_fragment_company_truck:{
				Intent intentTruckSource = new Intent(activity, TruckSourceHallActivity.class);
				activity.startActivityForResult(intentTruckSource, 112);
				break;
			}
			case R.id.shouye_fragment_pair_goods: 
			case R.id.shouye_fragment_company_pair_goods:{
				// Pairing screens open only for a verified checkStatus. Any other value, including
				// -1 after a failed read, shows the identification prompt instead.
				if(checkStatus == ConfigInfo.User_checkStatus_yes){
					Intent intentAutoPairGoods = new Intent(activity, AutoPairGoodsActivity.class);
					activity.startActivityForResult(intentAutoPairGoods, 114);
				}else {
					to_identification();
				}
				break;
			}
			case R.id.shouye_fragment_pair_truck: 
			case R.id.shouye_fragment_company_pair_truck:{
				if(checkStatus == ConfigInfo.User_checkStatus_yes){
				Intent intentAutoPairTruck = new Intent(activity, AutoPairTruckActivity.class);
				activity.startActivityForResult(intentAutoPairTruck, 115);
				}else {
					to_identification();
				}
				break;
				}
			case R.id.shouye_fragment_manage: {
				Intent intent_manager = new Intent(activity,MyManagerActivity.class);
				activity.startActivityForResult(intent_manager,117);
				
				break;
			}
			case R.id.shouye_fragment_service: 
			case R.id.shouye_fragment_company_service:{
				Intent intentService = new Intent(activity, ServiceActivity.class);
				activity.startActivityForResult(intentService, 118);
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Picks which panel and which person-panel buttons show for activity.userType. Truck users see
	 * goods pairing, goods users see truck pairing, and admins see management instead of both
	 * pairing buttons. Team and company users get the company panel, and any other type leaves the
	 * layout as inflated. INVISIBLE keeps the space of hidden views in the layout.
	 */
	private void flushUserType() {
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
		} else if (activity.userType == ConfigInfo.UserType_company_admin || activity.userType == ConfigInfo.UserType_team_admin) {
			companyLinearLayout.setVisibility(View.INVISIBLE);
			personLinearLayout.setVisibility(View.VISIBLE);
			pairGoods_LinearLayout.setVisibility(View.INVISIBLE);
			pairTruck_LinearLayout.setVisibility(View.INVISIBLE);
			manage_LinearLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a MainActivity; its userType, userInfo, _canOp and imageLoader are used
		// throughout.
		activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.shouye_fragment, container, false);
		personLinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_person);
		companyLinearLayout = (RelativeLayout) view.findViewById(R.id.shouye_fragment_company);
		
		//person
		goods_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_goods);
		goods_LinearLayout.setOnClickListener(myOnClickListener);
		truck_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_truck);
		truck_LinearLayout.setOnClickListener(myOnClickListener);
		pairGoods_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_pair_goods);
		pairGoods_LinearLayout.setOnClickListener(myOnClickListener);
		pairTruck_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_pair_truck);
		pairTruck_LinearLayout.setOnClickListener(myOnClickListener);
		service_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_service);
		service_LinearLayout.setOnClickListener(myOnClickListener);
		
		//company
		goods_company_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_company_goods);
		goods_company_LinearLayout.setOnClickListener(myOnClickListener);
		truck_company_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_company_truck);
		truck_company_LinearLayout.setOnClickListener(myOnClickListener);
		pairGoods_company_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_company_pair_goods);
		pairGoods_company_LinearLayout.setOnClickListener(myOnClickListener);
		pairTruck_company_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_company_pair_truck);
		pairTruck_company_LinearLayout.setOnClickListener(myOnClickListener);
		service_company_RelativeLayout = (RelativeLayout) view.findViewById(R.id.shouye_fragment_company_service);
		service_company_RelativeLayout.setOnClickListener(myOnClickListener);
		
		manage_LinearLayout = (LinearLayout) view.findViewById(R.id.shouye_fragment_manage);
		manage_LinearLayout.setOnClickListener(myOnClickListener);
		
		//banner
	    banner_View = view.findViewById(R.id.shouye_fragment_banner);
	    
		// Must run before the adapter is set, because the adapter reads viewList and pageNum.
		initViewList();
	    viewPager = (ViewPager) view.findViewById(R.id.shouye_fragment_viewPager);
	    viewPager.setAdapter(new BannerAdapter());
	    // Restarts the 5 s auto-advance; an earlier timer is cancelled first.
	    bannerAitoMoveStart();
		
		marqueeSetsView = (MarqueeSetsView) view.findViewById(R.id.shouye_fragment_marquee);
		// Starts the marquee one second after view creation, through the handler.
		handler.postDelayed(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(Handler_Message_marqueeShow);				
			}
		}, 1000);
		
		try {
			// A missing or non-integer key throws JSONException, leaving checkStatus at its prior
			// value.
			checkStatus = activity.userInfo.getInt("checkStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		flushUserType();
		
		activity.refreshOrderNum();
		
		return view;
	}
	/**
	 * Cancels any running timer before scheduling, so at most one auto-advance timer posts
	 * messages. The TimerTask runs on the Timer's own thread and only sends a message, leaving the
	 * pager change to the handler.
	 */
	private void bannerAitoMoveStart(){
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_timer = new Timer();
		_timer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(Handler_Message_next);
			}
		}, interval, interval);
	}
	/**
	 * Queues one marquee entry: after 1200 ms, 200 ms longer than the startup marqueeShow delay,
	 * the handler passes info to addPlay. onDestroyView drops calls still pending.
	 */
	public void addMarqueeShow(final String info) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Message message = handler.obtainMessage();
				message.what = Handler_Message_addMarqueeShow;
				message.obj = info;
				handler.sendMessage(message);
			}
		}, 1200);
		
	}
	private void marqueeShow() {
		JSONArray trottingHorseLamp = InfoKeeper.getTrottingHorseLamp();
		marqueeSetsView.startPlay(trottingHorseLamp);
	}
	/**
	 * Builds one view per banner page, with the page count being the Ad5Info array length capped
	 * at pageMax. Each page shows the first pageNum of its five dots and highlights dot i, so page
	 * 2 lights the third dot. Its picture loads from ad5_i.jpg under ConfigInfo.sd_path with no
	 * disk or memory caching, falling back to the yhg drawable for an empty URI.
	 */
	private void initViewList() {
		String data = InfoKeeper.getData("Ad5Info");
		try {
			JSONArray jsonArray = new JSONArray(data);
			pageNum = jsonArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (pageNum > pageMax)
			pageNum = pageMax;

		MainActivity activity = (MainActivity) getActivity();
		viewList = new View[pageNum];
		DisplayImageOptions displayImageOptions_ad5 =
				new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.yhg)
				.cacheOnDisk(false)
				.cacheInMemory(false)
				.build();
		for (int i = 0; i < pageNum; i++) {
			viewList[i] = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.banner_item, null);
			ImageView img = (ImageView)viewList[i].findViewById(R.id.banner_item_img);
			ImageView[] dotView = new ImageView[pageMax];
			dotView[0] = (ImageView)viewList[i].findViewById(R.id.banner_item_dot_0);
			dotView[1] = (ImageView)viewList[i].findViewById(R.id.banner_item_dot_1);
			dotView[2] = (ImageView)viewList[i].findViewById(R.id.banner_item_dot_2);
			dotView[3] = (ImageView)viewList[i].findViewById(R.id.banner_item_dot_3);
			dotView[4] = (ImageView)viewList[i].findViewById(R.id.banner_item_dot_4);
			// Dots beyond pageNum keep the visibility set in banner_item; with three pages only
			// dots 0 to 2 are forced visible.
			for(int j = 0;j < pageNum;j++)
				dotView[j].setVisibility(View.VISIBLE);

			// highlight the dot of the current page
			activity.imageLoader.displayImage("drawable://" + R.drawable.banner_item_focused, dotView[i], activity.displayImageOptions);
			activity.imageLoader.displayImage("file://" + ConfigInfo.sd_path + "ad5_" + i + ".jpg", img, displayImageOptions_ad5);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// onCreateView starts them again for a new view
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		// Drops pending marquee runnables and messages, together with any queued page-advance
		// message, so none touches the old view.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
	
	public class BannerAdapter extends PagerAdapter {
		
		// effectively endless paging; positions wrap around viewList
		@Override
		public int getCount() {
			return pageNum == 0 ? 0 : Integer.MAX_VALUE;// no ads, no pages
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// with few pages the view may still be shown at another position next to the current one
			int current = ((ViewPager) container).getCurrentItem();
			// Example with pageNum 2 and current item 5: destroying position 3 finds p = 5 with
			// the same index 1, so the view stays attached.
			for (int p = current - 1; p <= current + 1; p++) {
				if (p != position && p % pageNum == position % pageNum) {
					return;
				}
			}
			((ViewPager) container).removeView(viewList[position%pageNum]);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Positions map onto viewList by remainder: with three pages, position 7 uses view 1.
			View view = viewList[position % pageNum];
			if (view.getParent() != null) {// still attached for another position
				((ViewGroup) view.getParent()).removeView(view);
			}
			((ViewPager) container).addView(view);
			return view;
		}
	}
	/**
	 * Asks whether to start identification. The positive button dismisses and hands off to
	 * MainActivity.to_identification; the neutral button only dismisses.
	 */
	private void to_identification(){
		final MainActivity activity = (MainActivity) getActivity();
		String show = "身份信息认证通过后才能进行相关操作，您是否需要申请认证？";
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle("认证提醒")
		.setMessage(show)
		.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.to_identification();

			}
		}).setNeutralButton("暂不认证", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();
		
		
	}
}
