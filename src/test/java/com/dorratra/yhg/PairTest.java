/*
 * Checks the pairing and service screens under Robolectric against the test server. The pairing
 * tests publish goods or truck sources over REST, compute the expected matches from the hall
 * queries themselves, and then compare the pairing screens' counts and row ids with those. The
 * other tests drive list filters, a call confirmation, the map buttons and a swipe-to-delete list
 * purely through views and touch events. The helpers stand in for chooser screens by feeding their
 * results back to the screen that started them.
 */
package com.dorratra.yhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mapstub.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Auto-pairing (lines → goods, goods → trucks), the steam-cleaning points, the service map, PairGoods. */
public class PairTest extends AppTest {

	/**
	 * The common prefix of every REST path used here.
	 */
	private static final String REST = "/danger-restful/rest/";

	@Test
	public void carrierAddsLinesSeesMatchingGoodsAndDeletesOne() throws Exception {
		JSONObject owner = verified(signIn(4));
		publishGoods(owner, "山东省", "淄博市", "浙江省", "温州市");
		publishGoods(owner, "山东省", "淄博市", "浙江省", "温州市");
		publishGoods(owner, "山东省", "淄博市", "浙江省", "宁波市");
		publishGoods(owner, "浙江省", "温州市", "山东省", "济南市");
		// The list comes newest first, so index 3 is the oldest of the four, the first 淄博→温州
		// source.
		String revoked = ids(get("cargosource/list?userId=" + owner.get("userId"))).get(3); // the first 淄博→温州
		http("GET", REST + "cargosource/undo/" + revoked, null);
		// The expected counts come from the hall queries, not fixed numbers, so the pairing screen
		// has to agree with the hall, revoked source and all.
		List<String> toWenzhou = ids(get("cargosource/hall?cityFrom=" + enc("淄博市") + "&cityTo=" + enc("温州市")));
		int fromWenzhou = get("cargosource/hall?cityFrom=" + enc("温州市")).getJSONArray("rows").length();

		signIn(3);
		AutoPairGoodsActivity lines = Robolectric.buildActivity(AutoPairGoodsActivity.class).setup().get();
		ListView list = (ListView) lines.findViewById(R.id.auto_pair_goods_body_list);
		// each add reloads the list, which appends its reply to the rows: the next add waits for it
		addLine(lines, "山东省", "淄博市", "浙江省", "温州市");
		await(() -> list.getAdapter().getCount() == 3); // header, the line, footer
		addLine(lines, "浙江省", "温州市", "不限", "不限");
		await(() -> list.getAdapter().getCount() == 4);
		// newest first: 温州→不限 counts every live source from 温州, 淄博→温州 only those to 温州 (as the hall shows them)
		assertEquals("不限", row(list, 1, R.id.auto_pair_goods_item_to));
		assertEquals(fromWenzhou + "", row(list, 1, R.id.auto_pair_goods_item_num));
		assertEquals("淄博市", row(list, 2, R.id.auto_pair_goods_item_from));
		assertEquals(toWenzhou.size() + "", row(list, 2, R.id.auto_pair_goods_item_num));

		// Position 2 is the older line, 淄博→温州; its matches open in the goods hall.
		list.performItemClick(null, 2, 2);
		Intent paired = started(lines);
		GoodsSourceHallActivity hall = Robolectric.buildActivity(GoodsSourceHallActivity.class, paired).setup().get();
		ListView goods = (ListView) hall.findViewById(R.id.goods_source_list);
		// The two extra adapter rows are the header and the footer, so the real rows sit at
		// positions 1 to size.
		await(() -> goods.getAdapter().getCount() == toWenzhou.size() + 2);
		List<String> shown = new ArrayList<>();
		for (int i = 1; i <= toWenzhou.size(); i++) {
			shown.add(((JSONObject) goods.getAdapter().getItem(i)).getString("id"));
		}
		assertEquals(toWenzhou, shown);
		assertEquals("匹配到 " + toWenzhou.size() + " 条货源", ((TextView) hall.findViewById(R.id.top_view_title)).getText().toString());

		click(lines, R.id.top_view_right_img); // delete mode
		// In delete mode the tap selects row 1, the newest line, 温州→不限, so 淄博→温州 is left.
		list.performItemClick(null, 1, 1);
		click(lines, R.id.top_view_right_txt); // 确认
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("温州市", row(list, 1, R.id.auto_pair_goods_item_to));
	}

	@Test
	public void aLineWithoutFromCityIsRefused() throws Exception {
		signIn(3);
		AddAutoPairGoodsActivity add = Robolectric.buildActivity(AddAutoPairGoodsActivity.class).setup().get();
		click(add, R.id.add_auto_pair_goods_ok);
		assertEquals("请选择出发地！", ShadowToast.getTextOfLatestToast());
		// The screen stays open after the refusal.
		assertFalse(add.isFinishing());
	}

	@Test
	public void goodsOwnerSeesTheTrucksMatchingItsSource() throws Exception {
		JSONObject carrier = verified(signIn(3));
		// Three sources go to named cities in 江苏省 and the fourth to 不限, so the city query for 苏州
		// must match both 苏州 sources and the 不限 one.
		for (String to : new String[] { "苏州市", "苏州市", "无锡市", "不限" }) {
			JSONObject t = new JSONObject().put("belongUserId", carrier.get("userId")).put("provinceFrom", "山东省")
					.put("cityFrom", "青岛市").put("districtFrom", "黄岛区").put("provinceTo", new JSONArray().put("江苏省"))
					.put("cityTo", new JSONArray().put(to)).put("districtTo", new JSONArray().put("不限"))
					.put("cargoTypeIds", ",3,").put("carTypeId", "1").put("beloadedCargoAbleTime", "2030-01-01")
					.put("carNum", "1");
			assertEquals(200, http("POST", REST + "carsource/save/v2", t).getInt("status"));
		}
		List<String> trucks = ids(get("carsource/getAll?cityFrom=" + enc("青岛市") + "&cityTo=" + enc("苏州市")));
		// the truck to 江苏省/不限 goes to 苏州 too
		assertTrue(trucks.contains(server.db.where("carsources", "belongUserId", carrier.get("userId")).get(3).get("id").toString()));

		JSONObject owner = verified(signIn(4));
		publishGoods(owner, "山东省", "青岛市", "江苏省", "苏州市");
		AutoPairTruckActivity mine = Robolectric.buildActivity(AutoPairTruckActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.auto_pair_truck_body_list);
		await(() -> list.getAdapter().getCount() == 3);
		// The single goods source pairs with exactly the trucks the hall query returned.
		assertEquals(trucks.size() + "", row(list, 1, R.id.auto_pair_truck_item_num));

		list.performItemClick(null, 1, 1);
		TruckSourceHallActivity hall = Robolectric.buildActivity(TruckSourceHallActivity.class, started(mine)).setup().get();
		ListView shown = (ListView) hall.findViewById(R.id.truck_source_list);
		await(() -> shown.getAdapter().getCount() == trucks.size() + 2);
		for (int i = 0; i < trucks.size(); i++) {
			// The hall must list the same ids in the same order, shifted by one for the header.
			assertEquals(trucks.get(i), ((JSONObject) shown.getAdapter().getItem(i + 1)).getString("id"));
		}
	}

	@Test
	public void steamPointsFilterByProvinceAndCityAndCallTheContact() throws Exception {
		ZhengGuanDianActivity zgd = Robolectric.buildActivity(ZhengGuanDianActivity.class).setup().get();
		ListView list = (ListView) zgd.findViewById(R.id.zhengguandian_body_list);
		// 12 is ten rows plus the header and the footer. The province filter below leaves 4 rows,
		// and the city filter leaves 2.
		await(() -> list.getAdapter().getCount() == 12); // first page of 10

		click(zgd, R.id.zhengguandian_top_province);
		choose(zgd, "山东省");
		await(() -> list.getAdapter().getCount() == 6);
		click(zgd, R.id.zhengguandian_top_city);
		choose(zgd, "淄博市");
		await(() -> list.getAdapter().getCount() == 4);
		for (int i = 1; i <= 2; i++) {
			assertTrue(row(list, i, R.id.zhengguandian_item_addr).startsWith("山东省淄博市"));
		}

		View first = list.getAdapter().getView(1, null, list);
		String phone = ((TextView) first.findViewById(R.id.zhengguandian_item_phone)).getText().toString();
		first.findViewById(R.id.zhengguandian_item_phone_img).performClick();
		// The call needs the dialog's confirmation, and the main looper is run until idle before
		// the started intent is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = started(zgd);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());
	}

	@Test
	public void eachServiceMapButtonOpensItsMapWithPlacesNearby() throws Exception {
		ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		int[] buttons = { R.id.service_bank, R.id.service_drugstore, R.id.service_gas, R.id.service_hotel, R.id.service_repair };
		String[] titles = { "附近银行", "附近药店", "附近加油站", "附近餐饮住宿", "附近汽修" };
		for (int i = 0; i < buttons.length; i++) {
			click(service, buttons[i]);
			MapActivity map = Robolectric.buildActivity(MapActivity.class, started(service)).setup().get();
			assertEquals(titles[i], ((TextView) map.findViewById(R.id.top_view_title)).getText().toString());
			// Each map must hold at least one marker, and its index label starts at 1 of the
			// marker count.
			int n = ((MapView) map.findViewById(R.id.bmapView)).getMarkerCount();
			assertTrue(n > 0);
			assertEquals("1/" + n, ((TextView) map.findViewById(R.id.map_addr_index)).getText().toString());
			String first = ((TextView) map.findViewById(R.id.map_addr_show)).getText().toString();
			click(map, R.id.map_addr_showLayout);
			// Tapping the address shows a different place only when there is more than one marker.
			assertEquals(n > 1, !first.equals(((TextView) map.findViewById(R.id.map_addr_show)).getText().toString()));
		}
		click(service, R.id.service_kuaibao);
		KuaibaoActivity kuaibao = Robolectric.buildActivity(KuaibaoActivity.class, started(service)).setup().get();
		assertEquals("快报", ((TextView) kuaibao.findViewById(R.id.top_view_title)).getText().toString());
	}

	@Test
	public void pairGoodsSwipeDeletesALineAndTheIconTogglesIt() throws Exception {
		PairGoodsActivity pair = Robolectric.buildActivity(PairGoodsActivity.class).setup().get();
		ListView list = (ListView) pair.findViewById(R.id.pair_goods_list);
		// Waits until four rows are laid out as child views, since the swipe is aimed at the
		// second of them.
		await(() -> list.getChildCount() == 4);
		View second = list.getChildAt(1);
		float y = second.getTop() + second.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (float[] e : new float[][] { { MotionEvent.ACTION_DOWN, 0.9f }, { MotionEvent.ACTION_MOVE, 0.5f },
				{ MotionEvent.ACTION_UP, 0.2f } }) { // a swipe to the left
			// All three events share one down time and run at the vertical middle of the second
			// row, x going from 90% to 20% of the list's width, which opens that row's menu.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1] * list.getWidth(), y, 0));
		}
		ViewGroup menu = (ViewGroup) ((ViewGroup) second).getChildAt(1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.getChildAt(0).performClick(); // 删除
		await(() -> list.getChildCount() == 3);
		ListAdapter rows = list.getAdapter();
		// After the delete, the row that was third is now at position 1.
		assertEquals("wuxi-->杭州", ((JSONObject) rows.getItem(1)).getString("name"));

		View icon = list.getChildAt(0).findViewById(R.id.pair_goods_item_img);
		icon.performClick();
		// The icon click flips the row's state to false at once; the drawable change only shows
		// after the row is redrawn, hence the wait.
		assertFalse(((JSONObject) rows.getItem(0)).getBoolean("state"));
		await(() -> shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.pair_goods_item_img))
				.getDrawable()).getCreatedFromResId() == R.drawable.add_img_base);
	}

	// ************************************************** helpers

	/** Adds a line through AddAutoPairGoodsActivity, the address picker's results fed back, and returns to the list. */
	private static void addLine(AutoPairGoodsActivity lines, String p1, String c1, String p2, String c2) throws Exception {
		click(lines, R.id.auto_pair_goods_add);
		Intent toAdd = started(lines);
		AddAutoPairGoodsActivity add = Robolectric.buildActivity(AddAutoPairGoodsActivity.class, toAdd).setup().get();
		((View) add.findViewById(R.id.add_auto_pair_goods_from_txt).getParent()).performClick();
		picked(add, p1, c1);
		click(add, R.id.add_auto_pair_goods_to);
		picked(add, p2, c2);
		click(add, R.id.add_auto_pair_goods_ok);
		// The add screen closes by itself on success, and its result is then handed back to the
		// list by hand, which makes the list reload.
		await(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		shadowOf(lines).receiveResult(toAdd, Activity.RESULT_OK, null);
	}

	private static void picked(Activity a, String province, String city) {
		Intent chooser = started(a);
		// The screen must have started the address chooser. Its result always carries the district
		// 不限.
		assertEquals(AddressChooseActivity.class.getName(), chooser.getComponent().getClassName());
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra("province", province).putExtra("city", city).putExtra("district", "不限"));
	}

	/** Picks the name in the AddressSingleChooseActivity the screen started and feeds its result back. */
	private static void choose(Activity a, String name) {
		Intent toChoose = started(a);
		AddressSingleChooseActivity chooser = Robolectric.buildActivity(AddressSingleChooseActivity.class, toChoose).setup().get();
		ListView names = (ListView) chooser.findViewById(R.id.address_single_choose_list);
		for (int i = 0; i < names.getAdapter().getCount(); i++) {
			// Every row equal to the name is clicked, then the chooser's own result code and
			// intent are handed back unchanged.
			if (name.equals(names.getAdapter().getItem(i))) {
				names.performItemClick(null, i, i);
			}
		}
		click(chooser, R.id.address_single_choose_ok);
		shadowOf(a).receiveResult(toChoose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	private static String row(ListView list, int position, int id) {
		// A fresh row view is built from the adapter at that position, so the row need not be on
		// screen.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void publishGoods(JSONObject owner, String provinceFrom, String cityFrom, String provinceTo, String cityTo)
			throws Exception {
		JSONObject g = new JSONObject().put("belongUserId", owner.get("userId")).put("provinceFrom", provinceFrom)
				.put("cityFrom", cityFrom).put("districtFrom", "不限").put("provinceTo", new JSONArray().put(provinceTo))
				.put("cityTo", new JSONArray().put(cityTo)).put("districtTo", new JSONArray().put("不限"))
				.put("carTypeId", "1").put("proportion", "1:1").put("cargoName", "甲醇")
				.put("loadCargoAbleTime", "2030-01-01").put("arriveTime", "2030-01-03").put("payType", 1);
		assertEquals(200, http("POST", REST + "cargosource/save", g).getInt("status"));
	}

	private static JSONObject get(String call) throws Exception {
		// Unlike the REST calls checked elsewhere, the status is not checked here; only the data
		// object is returned.
		return http("GET", REST + call, null).getJSONObject("data");
	}

	private static List<String> ids(JSONObject page) throws Exception {
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < page.getJSONArray("rows").length(); i++) {
			// Keeps the ids in the order the rows came, so callers can compare listings position
			// by position.
			ret.add(page.getJSONArray("rows").getJSONObject(i).getString("id"));
		}
		return ret;
	}

	private static String enc(String s) {
		// Encodes city names as UTF-8 for use in query strings.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
