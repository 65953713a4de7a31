/*
 * Shows four hard-coded route entries in a list with swipe menus. The activity owns the JSONArray
 * data, and PairGoodsAdapter draws it. When a row's image is tapped, the adapter calls
 * stateChange, which flips that entry's boolean state and redraws. Swiping a row reveals one grey
 * delete item that removes the entry and gives the new array to the adapter; tapping a row only
 * shows a toast with its position.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.view.swipemenulistview.SwipeMenu;
import com.dorratra.yhg.view.swipemenulistview.SwipeMenuCreator;
import com.dorratra.yhg.view.swipemenulistview.SwipeMenuItem;
import com.dorratra.yhg.view.swipemenulistview.SwipeMenuListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairGoodsActivity extends Activity {
	
	private SwipeMenuListView mListView;
	private PairGoodsAdapter mAdapter;
	/**
	 * Must stay the same array the adapter shows, because both delete and stateChange look rows up
	 * in it by list position.
	 */
	private JSONArray data;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair_goods);
        
        mListView = (SwipeMenuListView) findViewById(R.id.pair_goods_list);
        data = init_ph();
		mAdapter = new PairGoodsAdapter(this, data);
		mListView.setAdapter(mAdapter);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Adds exactly one item to the menu, so index 0 in the click listener below is the
            // delete action.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0xC9, 0xCE)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        mListView.setMenuCreator(creator);

        // step 2. listener item click event
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                case 0:
                    // delete
                	data = CommonUtils.removeJSONArrayItem(data, position);
            		mAdapter.refreshData(data);
                    break;
                }
            }
        });

        // item click
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Toast.makeText(getApplicationContext(), position + " onItemClick", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Turns dp into pixels using the screen density; for example, 90 dp at density 2.0 gives 180
     * px, cut down to an int.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
    
	/**
	 * Builds the fixed sample rows, each with a name and state true; if a put throws, an empty
	 * array is returned in their place.
	 */
	private JSONArray init_ph() {
		JSONArray array;
		try {
			array = new JSONArray();
			
			JSONObject json1 = new JSONObject();
			json1.put("name", "ii-->杭州");
			json1.put("state", true);
			array.put(json1);
			
			JSONObject json2 = new JSONObject();
			json2.put("name", "wuxi-->杭");
			json2.put("state", true);
			array.put(json2);
			
			JSONObject json3 = new JSONObject();
			json3.put("name", "wuxi-->杭州");
			json3.put("state", true);
			array.put(json3);
			
			JSONObject json4 = new JSONObject();
			json4.put("name", "wuxi-->changzhou");
			json4.put("state", true);
			array.put(json4);
			
		} catch (JSONException e) {
			e.printStackTrace();
			array = new JSONArray();
		}
		return array;
	}
	
	/**
	 * Called from the adapter's image click with the row's position. It flips the stored state, so
	 * true becomes false, and then redraws so the image changes. A position out of range or a
	 * missing state is only logged.
	 */
	public void stateChange(int position){
		try {
			JSONObject jsonObject = data.getJSONObject(position);
			jsonObject.put("state", !jsonObject.getBoolean("state"));
			mAdapter.refreshData(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
