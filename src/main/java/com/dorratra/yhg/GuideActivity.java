/*
 * Full-screen four-page guide built from the layouts guide_1 to guide_4 and paged by a ViewPager
 * over views inflated once in onCreate. The button on the last page finishes with RESULT_OK, and
 * the back key needs two presses within two seconds to finish.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dorratra.yhg.common.CommonUtils;

public class GuideActivity extends Activity {
    private View[] viewList;
    /**
     * Sizes both viewList and the adapter's getCount, so adding a page means raising this value
     * and inflating one more layout.
     */
    private final static int pageNum = 4;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means there has
     * been none yet.
     */
    private long exitTime = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	//全屏
		
		setContentView(R.layout.guide);    
		ViewPager viewPager = (ViewPager) findViewById(R.id.guide_viewpager);

		viewList = new View[pageNum];
		
		viewList[0] = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.guide_1, null);
		viewList[1] = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.guide_2, null);
		viewList[2] = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.guide_3, null);
		viewList[3] = LayoutInflater.from(this.getApplicationContext()).inflate(
				R.layout.guide_4, null);
	
		// The confirm button sits on the fourth page, and only this path sets RESULT_OK; finishing
		// through the back key sets no result.
		View guide_4_ok = viewList[3].findViewById(R.id.guide_4_ok);
		guide_4_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	//确定
				setResult(RESULT_OK);
				finish();
			}
		});
		
		viewPager.setAdapter(new MyAdapter());//创建适配器
		// The page listener is registered but reacts to no event.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	//引导页适配器
    public class MyAdapter extends PagerAdapter  {

		@Override
		// 引导页的数量
		public int getCount() {
			
			return pageNum;
		}

		@Override
		// 判断显示的是否是同一个页面，将两个参数相比较返回即可
		public boolean isViewFromObject(View view, Object object) {
			
			// instantiateItem returns the page view itself as the key object, so comparing
			// identities is enough.
			return view==object;
		}
		
		@Override
		//页面被销毁时，从容器中移除
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are kept in viewList rather than recreated, so removing the view here is all
			// that lets instantiateItem add it again later.
			container.removeView(viewList[position]);
		}
		
		@Override
		//将要显示的页面加入到ViewGroup中，然后作为返回值返回
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList[position]);
			return viewList[position];
		}
	}    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // For example, a press at 10000 ms with exitTime 0 shows the toast and stores 10000; a
            // second press at 11500 falls within 2000 ms and finishes, while one at 12500 shows
            // the toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                CommonUtils.showToast(this, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
            	finish();
            }
            // Returning true consumes the back event, so the default back handling does not also
            // finish the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
