/*
 * Shows nearby services on a map: onCreate maps the incoming type to a search keyword, initView
 * wires the views, and search centres the map on the current location and marks every place found
 * within the radius. show keeps _index, the map's selected marker and the three text rows in step,
 * and both marker taps and addr_click go through it. _places is filled once by search and read by
 * every later call.
 */
package com.dorratra.yhg;

import com.dorratra.yhg.config.ConfigInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorratra.yhg.view.TopView;

import java.util.List;

import mapstub.MapView;
import mapstub.Places;

/**
 * 周边服务地图：ServiceActivity 传入的 "type"（ConfigInfo.Service_type_*）决定标题和搜索的类别，
 * 在地图上标出当前位置附近该类别的地点，下方显示选中的一个。点标记或下方地址栏切换地点。
 * The map view and the place search are the map SDK's; mapstub stands in for them here.
 */
public class MapActivity extends Activity {
	private static final int Search_radius = 5000;// 搜索半径（米）

	private TopView topView;
	private MapView mapView;
	private TextView indexTextView;
	private TextView showTextView;
	private TextView descTextView;

	private String _kind;// 搜索的类别
	private List<Places.Place> _places;
	private int _index = 0;// 当前显示的地点

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.map);

		// A missing type defaults to bank; any value not listed falls to the default, car repair.
		switch (getIntent().getIntExtra("type", ConfigInfo.Service_type_bank)) {
		case ConfigInfo.Service_type_bank:
			_kind = "银行";
			break;
		case ConfigInfo.Service_type_drugstore:
			_kind = "药店";
			break;
		case ConfigInfo.Service_type_gasStation:
			_kind = "加油站";
			break;
		case ConfigInfo.Service_type_hotel:
			_kind = "餐饮住宿";
			break;
		default:
			_kind = "汽修";
			break;
		}

		initView();
		search();
	}

	private void initView() {
		topView = (TopView) findViewById(R.id.map_top);
		topView.setTitle("附近" + _kind);
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mapView = (MapView) findViewById(R.id.bmapView);
		mapView.setOnMarkerClickListener(new MapView.OnMarkerClickListener() {
			@Override
			public void onMarkerClick(int index) {
				show(index);
			}
		});
		indexTextView = (TextView) findViewById(R.id.map_addr_index);
		showTextView = (TextView) findViewById(R.id.map_addr_show);
		descTextView = (TextView) findViewById(R.id.map_addr_desc);
	}

	/**
	 * 以当前位置为中心搜索附近的地点并标在地图上
	 */
	private void search() {
		double[] location = Places.myLocation();
		// location is read as latitude then longitude, the same order addMarker takes place.lat
		// and place.lng.
		mapView.setCenter(location[0], location[1]);
		_places = Places.nearby(_kind, location[0], location[1], Search_radius);
		// Markers are added in list order, and show treats the index from onMarkerClick as a
		// position in _places.
		for (Places.Place place : _places) {
			mapView.addMarker(place.lat, place.lng);
		}
		if (_places.isEmpty()) {
			indexTextView.setText("");
			// Integer division, so 5000 / 1000 prints as 5 kilometres.
			showTextView.setText("附近" + Search_radius / 1000 + "公里内没有找到" + _kind);
			descTextView.setText("");
		} else {
			show(0);
		}
	}

	/**
	 * 显示第index个地点
	 */
	private void show(int index) {
		_index = index;
		mapView.setSelected(index);
		Places.Place place = _places.get(index);
		indexTextView.setText((index + 1) + "/" + _places.size());
		showTextView.setText(place.name);
		// Under 1000 metres the distance prints in metres, otherwise in kilometres with one
		// decimal, e.g. 1530 gives "1.5公里".
		String distance = place.distance < 1000 ? place.distance + "米"
				: String.format("%.1f公里", place.distance / 1000.0);
		descTextView.setText(place.address + "  " + distance);
	}

	/**
	 * 点击地址栏，显示下一个地点
	 */
	public void addr_click(View view) {
		if (!_places.isEmpty()) {
			// Wraps from the last place back to the first, e.g. with five places index 4 goes to
			// 0.
			show((_index + 1) % _places.size());
		}
	}
}
