/*
 * Full-screen date picker with three linked wheels for year, month and day. It starts from the
 * "yyyy-MM-dd" value in the "time" extra, or from today, and keeps the selection in the year,
 * month and day fields. When the year or month wheel changes, flushView rebuilds the day wheel to
 * the new month length and clamps the day. OK returns year, 0-based month and day as result
 * extras; cancel returns RESULT_CANCELED.
 */
package com.dorratra.yhg.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorratra.yhg.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;

public class TimeActivity extends Activity{
	private WheelView yearWheelView;
	private WheelView monthWheelView;
	private WheelView dayWheelView;
	private TextView time_TextView;
	private int year;
	private int month;
	private int day;
	/**
	 * Last day the user picked on the day wheel; flushView uses it to restore that day after a
	 * shorter month has clamped it.
	 */
	private int oldDay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();   
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.time);
		initView();
	}

	private void initView() {
		time_TextView=(TextView) findViewById(R.id.time_show);
		Calendar calendar=Calendar.getInstance();
		Bundle bundle = this.getIntent().getExtras();
		if(bundle==null) {//没有传递参数
		}else{//有传递参数
			// A missing or empty "time" extra, or one that fails to parse, leaves the calendar at
			// the current date.
			if(bundle.containsKey("time")==true){//获取设置的时间
				String time=bundle.getString("time");
				if(!"".equals(time)){
					System.out.println("time_string---->"+time);
					try {
						SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
						calendar.setTime(format.parse(time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		year=calendar.get(Calendar.YEAR);
		month=calendar.get(Calendar.MONTH);//返回值比实际月份提前1，date中的月份是0~11
		day=calendar.get(Calendar.DAY_OF_MONTH);
		oldDay=day;
		// Sizes the first day wheel to the starting month, for example 29 for a leap-year
		// February.
		int maxDays=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//取当前的最大天数
		yearWheelView=(WheelView) findViewById(R.id.time_year);
		yearWheelView.setWheelBackground(R.color.content_yhg);
		yearWheelView.setWheelForeground(R.color.gray_33);
		yearWheelView.setShadowColor(0, 0, 0);
		yearWheelView.setViewAdapter(new YearAdapter(this));
		yearWheelView.setCurrentItem(year-YearAdapter.StartYear);//设置当前年份，年份从2000开始
		// Runs as the wheel turns; stores the new year, then resizes the day wheel, since
		// February's length depends on the year.
		yearWheelView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				year=newValue+YearAdapter.StartYear;
				flushView();
			}
		});
		//点某一项时间
		yearWheelView.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				year=itemIndex+YearAdapter.StartYear;
				wheel.setCurrentItem(itemIndex);
			}
		});
		monthWheelView=(WheelView) findViewById(R.id.time_month);
		monthWheelView.setWheelBackground(R.color.content_yhg);
		monthWheelView.setWheelForeground(R.color.gray_33);
		monthWheelView.setShadowColor(0, 0, 0);
		monthWheelView.setViewAdapter(new MonthAdapter(this));
		monthWheelView.setCurrentItem(month+MonthAdapter.StartMonth);//设置当前月份
		monthWheelView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				month=newValue+MonthAdapter.StartMonth;
				flushView();
			}
		});
		monthWheelView.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				month=itemIndex+MonthAdapter.StartMonth;
				wheel.setCurrentItem(itemIndex);
			}
		});
		dayWheelView=(WheelView) findViewById(R.id.time_day);
		dayWheelView.setWheelBackground(R.color.content_yhg);
		dayWheelView.setWheelForeground(R.color.gray_33);
		dayWheelView.setShadowColor(0, 0, 0);
		dayWheelView.setViewAdapter(new DayAdapter(this,maxDays));
		dayWheelView.setCurrentItem(day-DayAdapter.StartDay);//当前天
		// Only a change on the day wheel itself updates oldDay; flushView restores oldDay around
		// its own setCurrentItem call.
		dayWheelView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				day=newValue+DayAdapter.StartDay;
				oldDay=day;
				flushShow();
			}
		});
		dayWheelView.addClickingListener(new OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				day=itemIndex+DayAdapter.StartDay;
				wheel.setCurrentItem(itemIndex);
			}
		});
		flushShow();
	}
	private void flushView(){
		Calendar calendar=Calendar.getInstance();
		// Day 1 is used so that setting a short month cannot spill into the next month before
		// getActualMaximum reads the length.
		calendar.set(year, month, 1);
		int maxDays=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//取当前的最大天数
		// Worked case: with the 31st picked in January, switching to a 28-day February gives day
		// 28 while oldDay stays 31; switching on to March gives 28 < 31, so day returns to 31.
		if(day>maxDays){//日期变小了
			day=maxDays;
		}else if((day<oldDay)){//原来日期小，日期变大了
			day=(oldDay>maxDays)?maxDays:oldDay;
		}
		// Saves oldDay in case setCurrentItem fires the day wheel's listener, which would
		// overwrite it with the clamped day; restoring it keeps the user's own pick.
		int temp=oldDay;
		dayWheelView.setViewAdapter(new DayAdapter(this,maxDays));
		dayWheelView.setCurrentItem(day-DayAdapter.StartDay);//当前天
		flushShow();
		oldDay=temp;
	}
	private void flushShow(){
		time_TextView.setText(CommonUtils.timeShow(year, month, day));
	}
	/**
	 * The month extra is the 0-based Calendar value, so callers add 1 to display it.
	 */
	public void ok_click(View v){
		Intent intent=new Intent();
		intent.putExtra("year",year);
		intent.putExtra("month",month);
		intent.putExtra("day",day);
		setResult(RESULT_OK, intent);
		this.finish();
	}
	/**
	 * Returns no extras, so the caller keeps whatever date it had before.
	 */
	public void cancel_click(View v){
		setResult(RESULT_CANCELED);
		this.finish();
	}
}
