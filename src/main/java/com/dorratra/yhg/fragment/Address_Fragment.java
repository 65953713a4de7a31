/*
 * Shows three linked lists for province, city and district, and keeps the chosen value of each in
 * a field, with "不限" standing for no choice. Picking a province reloads the city and district
 * lists from AddressUtils and resets both to "不限". Picking a city does the same for districts, so
 * a lower level is always loaded from the levels above it. The text view is rebuilt after each
 * pick, and the OK button passes the three values to the host activity if it implements
 * OnAddressListener. flushAddress replays a saved choice by reloading everything and selecting
 * matching rows level by level.
 */
package com.dorratra.yhg.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratra.yhg.R;
import com.dorratra.yhg.common.AddressUtils;

import java.util.ArrayList;
import java.util.List;

public class Address_Fragment extends Fragment {

	public interface OnAddressListener {
		public void onAddress(String province, String city, String district);
	}

	private ListView listView_province;
	private ListView listView_city;
	private ListView listView_district;
	private Button ok_Button;
	private TextView addr_TextView;

	/**
	 * These defaults apply to the no-argument constructor. onCreate overwrites them from the
	 * arguments when any were set.
	 */
	private String province = "不限";
	private String city = "不限";
	private String district = "不限";

	private List<String> provinceList = new ArrayList<String>();
	private List<String> cityList = new ArrayList<String>();
	private List<String> districtList = new ArrayList<String>();

	private AddressAdapter addressAdapter_province;
	private AddressAdapter addressAdapter_city;
	private AddressAdapter addressAdapter_district;

	public Address_Fragment() {

	}

	public Address_Fragment(String province, String city, String district) {
		this.province = province;
		this.city = city;
		this.district = district;
		// 系统重建本页时用默认构造函数，这三项从参数中恢复
		Bundle args = new Bundle();
		args.putString("province", province);
		args.putString("city", city);
		args.putString("district", district);
		setArguments(args);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Activity mActivity = getActivity();

			switch (v.getId()) {
			case R.id.address_fragment_ok:
				// If the host does not implement the interface, it gets no callback and the click
				// does nothing.
				if (mActivity instanceof OnAddressListener) {
					((OnAddressListener) mActivity).onAddress(province,
							city, district);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View a_view = inflater.inflate(R.layout.address_fragment, container,
				false);

		addr_TextView = (TextView) a_view
				.findViewById(R.id.address_fragment_show);

		ok_Button = (Button) a_view.findViewById(R.id.address_fragment_ok);
		ok_Button.setOnClickListener(myOnClickListener);

		listView_province = (ListView) a_view
				.findViewById(R.id.address_fragment_list_province);
		listView_province
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						province_Selected(position);
					}
				});
		listView_city = (ListView) a_view
				.findViewById(R.id.address_fragment_list_city);
		listView_city
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						city_Selected(position);
					}
				});
		listView_district = (ListView) a_view
				.findViewById(R.id.address_fragment_list_district);
		listView_district
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						district_Selected(position);
					}
				});

		// Rebuilds all three lists and re-selects the values held in the fields, which came from
		// the constructor or the arguments.
		flushAddress(province, city, district);

		return a_view;
	}

	/**
	 * The field is set before refresh_city because the city query reads it. refresh_show runs last
	 * so it sees city and district already reset.
	 */
	private void province_Selected(int position) {
		province = provinceList.get(position);
		// Null keeps the adapter's list and only moves the highlight to the tapped row.
		addressAdapter_province.refreshData(null, position);
		refresh_city();
		refresh_show();
	}

	private void city_Selected(int position) {
		city = cityList.get(position);
		addressAdapter_city.refreshData(null, position);
		refresh_district();
		refresh_show();
	}

	private void district_Selected(int position) {
		district = districtList.get(position);
		addressAdapter_district.refreshData(null, position);
		refresh_show();
	}

	/**
	 * Each level gets a new adapter built with hasAll true, so its first row starts highlighted.
	 * The city and district queries run with "不限" as the parent values.
	 */
	private void refresh_province() {
		province = "不限";
		provinceList = AddressUtils.getProvinceList();
		addressAdapter_province = new AddressAdapter(getActivity(),
				provinceList, true);
		listView_province.setAdapter(addressAdapter_province);

		city = "不限";
		cityList = AddressUtils.getCityList(province);
		addressAdapter_city = new AddressAdapter(getActivity(), cityList, true);
		listView_city.setAdapter(addressAdapter_city);

		district = "不限";
		districtList = AddressUtils.getDistrictList(province, city);
		addressAdapter_district = new AddressAdapter(getActivity(),
				districtList, true);
		listView_district.setAdapter(addressAdapter_district);
	}

	private void refresh_city() {
		city = "不限";
		cityList = AddressUtils.getCityList(province);
		addressAdapter_city = new AddressAdapter(getActivity(), cityList, true);
		listView_city.setAdapter(addressAdapter_city);

		district = "不限";
		districtList = AddressUtils.getDistrictList(province, city);
		addressAdapter_district = new AddressAdapter(getActivity(),
				districtList, true);
		listView_district.setAdapter(addressAdapter_district);
	}

	private void refresh_district() {
		district = "不限";
		districtList = AddressUtils.getDistrictList(province, city);
		addressAdapter_district = new AddressAdapter(getActivity(),
				districtList, true);
		listView_district.setAdapter(addressAdapter_district);
	}

	/**
	 * A level is shown only when every level above it is chosen. With province P, city "不限" and
	 * district D, the text is just "P"; with P, C and D it is "P C D".
	 */
	private void refresh_show() {
		String txtStr = "不限";
		if ("不限".equals(province)) {

		} else {
			txtStr = province;

			if ("不限".equals(city)) {
			} else {
				txtStr += " " + city;

				if ("不限".equals(district)) {

				} else {
					txtStr += " " + district;
				}
			}

		}

		addr_TextView.setText(txtStr);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// getString yields null for a missing key. A null value matches no row in flushAddress, so
		// that level stays "不限".
		if (getArguments() != null) {
			province = getArguments().getString("province");
			city = getArguments().getString("city");
			district = getArguments().getString("district");
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Handler_Message_flushAddress:
				flushAddress(province, city, district);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	private static final int Handler_Message_flushAddress = 201;

	private void flushAddress(String province, String city, String district) {

		// This resets all three fields to "不限", but the parameters still hold the wanted values,
		// so the loops below compare against the parameters and not the fields.
		refresh_province();

		for (int i = 0; i < provinceList.size(); i++) {
			String pv = provinceList.get(i);

			// Selecting a province reloads cityList, so the inner loop must run after this call;
			// the same holds for city_Selected and districtList.
			if (pv.equals(province)) {
				province_Selected(i);

				for (int ii = 0; ii < cityList.size(); ii++) {
					String ct = cityList.get(ii);

					if (ct.equals(city)) {
						city_Selected(ii);

						for (int iii = 0; iii < districtList.size(); iii++) {
							String dt = districtList.get(iii);

							if (dt.equals(district)) {

								district_Selected(iii);
								break;
							}
						}
						// The breaks stop at the first match at each level. A value that is not
						// found leaves that level and the ones below it at "不限".
						break;
					}
				}

				break;
			}
		}
	}
}
