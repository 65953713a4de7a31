/*
 * Lets the user pick a scale ratio from a fixed list and returns it to the caller. onCreate builds
 * nine entries from 1:0.7 to 1:1.5, then adds an unrestricted entry with an empty id when the
 * "canNull" extra is true. It preselects the entry whose name equals the "scale" extra. Taps edit
 * _selected, which is handed to ScaleAdapter for redraw, and ok_click turns the selected entries
 * into the "info" result extra.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScaleChooseActivity extends Activity {
	// 是否允许多选
	private boolean _multiSelect = false;
	/**
	 * Read from the extras before the list is built, because it decides whether the extra entry is
	 * appended last.
	 */
	private boolean canNull = false;
	// 所有被选中的状态
	private boolean[] _selected;

	private JSONArray _data = new JSONArray();
	private ScaleAdapter scaleAdapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.truck_type_choose);
		// Attaches the click listener before scaleAdapter exists. Taps only arrive after onCreate
		// returns, when the adapter has been set.
		initView();
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("canNull")) {
			canNull = extras.getBoolean("canNull");
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", "1");
			jsonObject.put("name", "1:0.7");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "2");
			jsonObject.put("name", "1:0.8");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "3");
			jsonObject.put("name", "1:0.9");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "4");
			jsonObject.put("name", "1:1");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "5");
			jsonObject.put("name", "1:1.1");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "6");
			jsonObject.put("name", "1:1.2");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "7");
			jsonObject.put("name", "1:1.3");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "8");
			jsonObject.put("name", "1:1.4");
			_data.put(jsonObject);

			jsonObject = new JSONObject();
			jsonObject.put("id", "9");
			jsonObject.put("name", "1:1.5");
			_data.put(jsonObject);
			
			if (canNull) {
				jsonObject = new JSONObject();
				jsonObject.put("id", "");
				jsonObject.put("name", "不限");
				_data.put(jsonObject);
			}
			// Sized after the optional entry is added so indexes line up with _data. The adapter
			// keeps its own all-false array until setSelected hands it this one.
			initSelected();
			scaleAdapter = new ScaleAdapter(this, _data);
			listView.setAdapter(scaleAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (extras != null && extras.containsKey("scale")) {
			String scale = extras.getString("scale");
			// A null or empty scale leaves nothing preselected. Otherwise only the first name
			// match is marked; for example, "1:1" marks index 3.
			if (scale == null || "".equals(scale)) {

			} else {
				for (int i = 0; i < _data.length(); i++) {
					try {
						JSONObject jsonObject = _data.getJSONObject(i);
						String name = jsonObject.getString("name");
						if (name.equals(scale)) {
							_selected[i] = true;
							scaleAdapter.setSelected(_selected);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void initSelected() {
		_selected = new boolean[_data.length()];
		for (int i = 0; i < _selected.length; i++) {
			_selected[i] = false;
		}
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.truck_type_choose_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// With _multiSelect false, as it starts, each tap clears every flag and then flips
				// the tapped one, so that row always ends selected. Tapping the chosen row again
				// keeps it chosen. In multi mode a tap toggles only that row.
				if (!_multiSelect) {
					initSelected();
				}
				_selected[position] = !_selected[position];
				scaleAdapter.setSelected(_selected);
			}
		});
	}

	public void ok_click(View view) {
		Intent data = new Intent();
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 0; i < _data.length(); i++) {
				if (_selected[i]) {
					JSONObject jsonObject = _data.getJSONObject(i);
					jsonArray.put(jsonObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With nothing selected, the button does nothing and the screen stays open.
		if (jsonArray.length() < 1) {

		} else {
			if (_multiSelect) {
				data.putExtra("info", jsonArray.toString());
			} else {
				// Single mode returns the first selected object as JSON text, such as the entry
				// with id "4" and name "1:1". Multi mode returns the whole array of selected
				// entries.
				try {
					data.putExtra("info", jsonArray.getJSONObject(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}

	public void cancel_click(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
