/*
 * Drives the goods-owner and carrier screens under Robolectric against AppTest's replacement
 * server. Each test signs in through the base class, publishes or reads goods sources through the
 * real activities, and then checks the server's rows with direct HTTP calls. Robolectric does not
 * launch an activity that another one starts. So the tests build each started screen from its
 * captured Intent and hand results back with receiveResult, doing every chooser round trip by hand
 * and in order. The @Before step keeps the cargo and truck type lists in InfoKeeper before any
 * screen reads them, and name() gives each test goods names that other tests' sources on the
 * shared server cannot match.
 */
package com.dorratra.yhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.common.TimeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The goods side: publishing goods sources, the owner's list, the hall, calls and quotes. */
public class GoodsTest extends AppTest {
	/**
	 * Prefix of the app's REST endpoints; the server's admin and sign-on paths lie outside it.
	 */
	private static final String REST = "/danger-restful/rest/";
	/**
	 * Shared by every test in the run, so the suffixes from name() keep growing across tests and
	 * never repeat.
	 */
	private static int names;

	@Before
	public void types() throws Exception {
		// the cargo and car types MainActivity keeps at start
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_GoodsType_info, http("GET", REST + "sys/cargoType", null).getJSONArray("data").toString());
		// The truck type names that the list rows and choosers show below, such as the one
		// asserted for source A, come from the server's type lists.
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_TruckType_info, http("GET", REST + "sys/carType", null).getJSONArray("data").toString());
	}

	@Test
	public void ownerPublishesSeesCopiesRevokesAndDeletes() throws Exception {
		// Publishing is done as a checked owner: verified() marks the user passed both in the
		// server's table and in the kept login.
		JSONObject owner = verified(signIn(4));
		String a = name("硫酸"), b = name("液氯");
		// A gets goods type 3 and truck type 1; B passes an empty type id, which publish() turns
		// into an empty "type" extra, so B has no goods type.
		publish(new String[] { "江苏省", "南京市", "玄武区" }, new String[] { "浙江省", "杭州市", "西湖区" }, a, "3", "1", "2030-05-01", "2030-05-03");
		publish(new String[] { "山东省", "青岛市", "市南区" }, new String[] { "上海市", "上海市", "黄浦区" }, b, "", "2", "2030-06-10", "2030-06-12");

		// Without this MainActivity would show its guide instead of the tabs.
		InfoKeeper.setNeedGuide(false);
		// the banner list MainActivity keeps once the ads are downloaded (the home page reads it)
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_Ad5_info, "[{\"adUrl\":\"\"},{\"adUrl\":\"\"}]");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The kept login is a goods owner (type 4); waiting on it ensures MainActivity has read
		// the login before the tab is clicked.
		await(() -> main.userType == 4);
		click(main, R.id.menu_fragment_m2);
		await(() -> main.findViewById(R.id.publish_goods_fragment_list) != null);
		ListView list = (ListView) main.findViewById(R.id.publish_goods_fragment_list);
		// The ListView wraps its adapter with header views. rows indexes only the sources, while
		// performItemClick positions count the header, so ListView position n is row n - 1.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		await(() -> rows.getCount() == 3); // two sources and the hidden last row
		// Rows come newest first: B, published second, is row 0 and A is row 1.
		assertEquals(b, text(rows.getView(0, null, list), R.id.publish_goods_source_item_goods));
		assertEquals("罐式车", text(rows.getView(1, null, list), R.id.publish_goods_source_item_truckType));

		// copy A: the form comes prefilled and publishes a third source
		rows.getView(1, null, list).findViewById(R.id.publish_goods_source_item_edit).performClick();
		// The edit button on A's row starts the form with opType "copy"; started() takes that
		// Intent so the form can be built from it.
		Intent copy = started(main);
		assertEquals("copy", copy.getStringExtra("opType"));
		PublishGoodsActivity form = Robolectric.buildActivity(PublishGoodsActivity.class, copy).setup().get();
		assertEquals(a, ((EditText) form.findViewById(R.id.publish_goods_body_goodsInfo_name_txt)).getText().toString());
		assertEquals("2030-05-01", text(form, R.id.publish_goods_body_goodsInfo_time_txt));
		click(form, R.id.publish_goods_ok);
		await(form::isFinishing);
		// The owner's list reloads only when it gets the form's result; without this hand-off the
		// count would stay at 3.
		shadowOf(main).receiveResult(copy, Activity.RESULT_OK, null);
		// Four rows: the copy, B and A, plus the hidden last row.
		await(() -> rows.getCount() == 4);

		// revoke the copy (newest, row 0)
		rows.getView(0, null, list).findViewById(R.id.publish_goods_source_item_remove).performClick();
		// Taps the positive button of the revoke dialog; revoking keeps the row and only marks it.
		confirm();
		// The revoked copy stays as row 0 and shows its state label once the server's reply is in.
		await(() -> rows.getView(0, null, list).findViewById(R.id.publish_goods_source_item_state).getVisibility() == View.VISIBLE);

		// delete B (row 1) in delete mode
		click(main, R.id.top_view_right_txt);
		// The first right-button click enters delete mode; ListView position 2 is row 1, i.e. B,
		// which this marks. The second click asks to delete the marked rows.
		list.performItemClick(null, 2, 0);
		click(main, R.id.top_view_right_txt);
		confirm();
		// Three rows remain (copy, A, hidden row), and the right button's text returns to its
		// delete-mode entry label.
		await(() -> rows.getCount() == 3 && "删除".equals(text(main, R.id.top_view_right_txt)));
		// out of delete mode: 发布 shows again and a row opens
		assertEquals(View.VISIBLE, main.findViewById(R.id.publish_goods_fragment_ok).getVisibility());
		// Outside delete mode, position 1 (the copy, row 0) opens the source for viewing rather
		// than marking it.
		list.performItemClick(null, 1, 0);
		assertEquals("show", started(main).getStringExtra("opType"));

		// The server's own list for the owner shows that deletion removed B while revocation kept
		// the copy.
		JSONArray mine = http("GET", REST + "cargosource/list?page=1&userId=" + owner.get("userId"), null).getJSONObject("data").getJSONArray("rows");
		// Two rows, newest first: the revoked copy with isRepeal 1, then A.
		assertEquals(2, mine.length());
		assertEquals(1, mine.getJSONObject(0).getInt("isRepeal"));
		assertEquals(a, mine.getJSONObject(1).getString("cargoName"));
		// only A is left in the hall: the revoked copy and the deleted B are not
		assertEquals(1, hall("cityFrom=" + enc("南京市"), a));
		// B's origin province filter finds nothing, because deleted sources leave the hall.
		assertEquals(0, hall("provinceFrom=" + enc("山东省"), b));

		// delete the rest: the empty list shows 发布
		click(main, R.id.top_view_right_txt);
		// Positions 1 and 2 mark rows 0 and 1, the copy and A, so both go in one delete.
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 2, 0);
		click(main, R.id.top_view_right_txt);
		confirm();
		// With no sources left the fragment shows its empty view.
		await(() -> main.findViewById(R.id.publish_goods_fragment_null).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.publish_goods_fragment_ok).getVisibility());
	}

	/**
	 * Each chooser is opened from the form, given a pick and a confirm, and its real result is
	 * handed back with returnTo, so the form's display of chooser results is tested end to end.
	 */
	@Test
	public void choosersReturnWhatTheFormReads() throws Exception {
		verified(signIn(4));
		PublishGoodsActivity form = Robolectric.buildActivity(PublishGoodsActivity.class).setup().get();

		AddressChooseActivity address = open(AddressChooseActivity.class, form, R.id.publish_goods_body_origin);
		// OK with no province chosen is refused with a toast and the chooser stays open.
		assertEquals("请选择“所属省”！", toastAfter(() -> click(address, R.id.address_choose_ok)));
		// Matches by item text, so the chooser's adapter items must be the plain name Strings.
		choose(address, R.id.address_choose_list_province, "浙江省");
		choose(address, R.id.address_choose_list_city, "宁波市");
		choose(address, R.id.address_choose_list_district, "鄞州区");
		click(address, R.id.address_choose_ok);
		returnTo(form, address);
		// Only checks that the chosen city appears in the origin field's text.
		assertTrue(text(form, R.id.publish_goods_body_origin_txt).contains("宁波市"));

		GoodsTypeChooseActivity type = open(GoodsTypeChooseActivity.class, form, R.id.publish_goods_body_goodsInfo_type);
		// Picks by position, so the asserted type name depends on the order of the list the
		// chooser shows.
		choose(type, R.id.goods_type_choose_list, 2);
		click(type, R.id.top_view_right_txt);
		returnTo(form, type);
		assertEquals("易燃液体", text(form, R.id.publish_goods_body_goodsInfo_type_txt));

		TruckTypeChooseActivity truck = open(TruckTypeChooseActivity.class, form, R.id.publish_goods_body_truckInfo_type);
		choose(truck, R.id.truck_type_choose_list, 3);
		// The confirm button is found by its text, through the window's view tree.
		button(truck, "确定").performClick();
		returnTo(form, truck);
		assertEquals("平板车", text(form, R.id.publish_goods_body_truckInfo_type_txt));

		ScaleChooseActivity scale = open(ScaleChooseActivity.class, form, R.id.publish_goods_body_goodsInfo_scale);
		// The scale chooser uses the same list id as the truck chooser.
		choose(scale, R.id.truck_type_choose_list, 5);
		button(scale, "确定").performClick();
		returnTo(form, scale);
		assertEquals("1:1.2", text(form, R.id.publish_goods_body_goodsInfo_scale_txt));
	}

	@Test
	public void carrierFindsTheSourceCallsAndQuotes() throws Exception {
		JSONObject owner = verified(signIn(4));
		String goods = name("甲醇"), other = name("乙醇");
		// goods and other share an origin city but differ in truck type (4 and 3), so the truck
		// filter below must drop other and keep goods.
		publish(new String[] { "浙江省", "温州市", "鹿城区" }, new String[] { "江苏省", "苏州市", "姑苏区" }, goods, "3", "4", "2030-07-01", "2030-07-02");
		publish(new String[] { "浙江省", "温州市", "龙湾区" }, new String[] { "江苏省", "无锡市", "滨湖区" }, other, "3", "3", "2030-07-01", "2030-07-02");
		// one from elsewhere, so the unfiltered list differs from the filtered one and each step waits for its own
		publish(new String[] { "浙江省", "杭州市", "西湖区" }, new String[] { "江苏省", "无锡市", "滨湖区" }, name("丙酮"), "3", "4", "2030-07-01", "2030-07-02");
		// signIn replaces the kept login, so the hall and the screens after it act as the carrier.
		JSONObject carrier = verified(signIn(3));

		GoodsSourceHallActivity hall = Robolectric.buildActivity(GoodsSourceHallActivity.class).setup().get();
		ListView list = (ListView) hall.findViewById(R.id.goods_source_list);
		GoodsSourceAdapter rows = (GoodsSourceAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		await(() -> rows.getCount() > 0); // each filter waits for the list before it, as a user does
		Intent from = pick(hall, R.id.goods_source_top_from_txt);
		// After this result, the await needs both same-city sources present and every row from
		// that city. allFrom alone would also hold on an empty list or on stale data.
		shadowOf(hall).receiveResult(from, Activity.RESULT_OK, address("浙江省", "温州市", "不限"));
		await(() -> index(rows, goods) >= 0 && index(rows, other) >= 0 && allFrom(rows, "温州市"));
		Intent truck = pick(hall, R.id.goods_source_top_trucktype_txt);
		// Truck type 4 matches goods only.
		shadowOf(hall).receiveResult(truck, Activity.RESULT_OK, new Intent().putExtra("info", "{\"id\":\"4\",\"name\":\"平板车\"}"));
		await(() -> index(rows, other) < 0);
		assertTrue(index(rows, goods) >= 0);

		// Adds 1 for the header, since index() returns an adapter row.
		list.performItemClick(null, index(rows, goods) + 1, 0);
		GoodsSourceShowTruckActivity show = Robolectric.buildActivity(GoodsSourceShowTruckActivity.class, started(hall)).setup().get();
		assertEquals(goods, text(show, R.id.goods_source_show_truck_body_goodsInfo_goods_txt));
		assertEquals("2030-07-01", text(show, R.id.goods_source_show_truck_body_truckInfo_start_txt));
		// The source's server id, used to find the call record it leaves.
		String sourceId = rows.getItem(index(rows, goods)).getString("id");

		click(show, R.id.goods_source_show_truck_ask);
		confirm();
		// Confirming the ask dialog starts a phone call to the owner's number.
		Intent call = started(show);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + owner.getString("mobile"), call.getDataString());
		// The call is also posted to the server and stored under the source id; the await covers
		// the network round trip.
		await(() -> !server.db.where("cargoCalls", "cargoSourceId", sourceId).isEmpty());

		click(show, R.id.goods_source_show_truck_baojia);
		Intent ask = started(show);
		PriceActivity price = Robolectric.buildActivity(PriceActivity.class, ask).setup().get();
		((EditText) price.findViewById(R.id.price_price)).setText("1200");
		click(price, R.id.price_ok);
		// PriceActivity's own result Intent is handed to the detail screen, which then sends the
		// quote and toasts.
		assertEquals("报价成功。", toastAfter(() -> shadowOf(show).receiveResult(ask, Activity.RESULT_OK, shadowOf(price).getResultIntent())));

		// once only: the detail shows it quoted
		GoodsSourceShowTruckActivity again = Robolectric.buildActivity(GoodsSourceShowTruckActivity.class,
				new Intent().putExtra("info", rows.getItem(index(rows, goods)).toString())).setup().get();
		// A fresh detail screen asks the server whether this carrier has quoted, and marks its
		// button once the reply arrives.
		await(() -> "已报价".equals(text(again, R.id.goods_source_show_truck_baojia)));
		// A second quote is refused on the client with a toast.
		assertEquals("您已经对该货源报过价了。", toastAfter(() -> click(again, R.id.goods_source_show_truck_baojia)));

		PricedGoodsActivity quoted = Robolectric.buildActivity(PricedGoodsActivity.class).setup().get();
		ListView qList = (ListView) quoted.findViewById(R.id.priced_goods_list);
		Adapter qRows = ((HeaderViewListAdapter) qList.getAdapter()).getWrappedAdapter();
		// The carrier's quoted list holds only this quote.
		await(() -> qRows.getCount() == 1);
		assertEquals("¥1200", text(qRows.getView(0, null, qList), R.id.priced_goods_item_price));
		assertEquals(goods, text(qRows.getView(0, null, qList), R.id.priced_goods_item_goods));

		// Switches the kept login back to the owner for the owner-side screens.
		keep(owner);
		// The owner's list is newest first and goods was published first of three, so it is at
		// index 2.
		JSONObject row = http("GET", REST + "cargosource/list?page=1&userId=" + owner.get("userId"), null).getJSONObject("data")
				.getJSONArray("rows").getJSONObject(2);
		assertEquals(1, row.getInt("quotationNum"));
		PricedPeopleActivity people = Robolectric.buildActivity(PricedPeopleActivity.class,
				new Intent().putExtra("goodsInfo", row.toString())).setup().get();
		ListView pList = (ListView) people.findViewById(R.id.priced_people_list);
		Adapter pRows = ((HeaderViewListAdapter) pList.getAdapter()).getWrappedAdapter();
		await(() -> pRows.getCount() == 1);
		assertEquals("¥1200", text(pRows.getView(0, null, pList), R.id.priced_people_item_price));
		// Both ids go through toString, so a numeric id and a string id still compare equal.
		assertEquals(carrier.get("userId").toString(), ((JSONObject) pRows.getItem(0)).get("quoteUserId").toString());
	}

	@Test
	public void emptyGoodsNameAndPriceOverTheLimitAreRefused() throws Exception {
		verified(signIn(4));
		PublishGoodsActivity form = Robolectric.buildActivity(PublishGoodsActivity.class).setup().get();
		// Origin and destination are set by feeding results straight in, without building the
		// choosers.
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_origin), Activity.RESULT_OK, address("北京市", "北京市", "东城区"));
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_destination_add), Activity.RESULT_OK, address("上海市", "上海市", "徐汇区"));
		// An empty goods name is refused before anything is sent.
		assertEquals("请输入货物名称！", toastAfter(() -> click(form, R.id.publish_goods_ok)));
		// This click drops the chosen destination, so the next OK fails on the missing destination
		// instead.
		click(form, R.id.publish_goods_body_destination_img);
		assertEquals("请选择到达地址！", toastAfter(() -> click(form, R.id.publish_goods_ok)));
		// Both refusals leave the form open.
		assertFalse(form.isFinishing());

		PriceActivity price = Robolectric.buildActivity(PriceActivity.class).setup().get();
		((EditText) price.findViewById(R.id.price_price)).setText("10000.5");
		// 10000.5 is just over the ten-thousand limit and is refused, and the screen stays open.
		assertEquals("您的报价不能超过一万元/吨!", toastAfter(() -> click(price, R.id.price_ok)));
		assertFalse(price.isFinishing());
	}

	/**
	 * Calls the save endpoint directly to check how the server splits a multi-destination source
	 * and what it stores.
	 */
	@Test
	public void eachDestinationBecomesASourceWithDatesInMilliseconds() throws Exception {
		JSONObject owner = verified(signIn(4));
		// The two destination arrays, index by index, give two destinations; org.json accepts the
		// single-quoted and unquoted keys.
		JSONObject body = new JSONObject("{provinceFrom:'北京市',cityFrom:'北京市',districtFrom:'海淀区',provinceTo:['上海市','山东省'],"
				+ "cityTo:['上海市','济南市'],districtTo:['黄浦区','历下区'],carTypeId:'1',cargoName:'丙酮',proportion:'1:1',"
				+ "loadCargoAbleTime:'2030-08-01',arriveTime:'2030-08-05',payType:2}").put("belongUserId", owner.get("userId"));
		assertEquals(200, http("POST", REST + "cargosource/save", body).getInt("status"));
		JSONArray rows = http("GET", REST + "cargosource/list?userId=" + owner.get("userId"), null).getJSONObject("data").getJSONArray("rows");
		// One row per destination.
		assertEquals(2, rows.length());
		// The row for the second destination is listed first.
		assertEquals("济南市", rows.getJSONObject(0).getString("cityTo"));
		assertEquals("上海市", rows.getJSONObject(1).getString("cityTo"));
		// The server stores the date as epoch milliseconds. It runs in this JVM, so parsing with
		// the default time zone gives the same midnight.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2030-08-01").getTime(), rows.getJSONObject(0).getLong("loadCargoAbleTime"));
		// No goods type was sent, so the field is null.
		assertTrue(rows.getJSONObject(0).isNull("cargoTypeId"));
	}

	// ************************************************** helpers

	private static String name(String base) {
		// The counter keeps names unique in the run; the nanoTime digits vary them between runs.
		// Example: the 3rd call at a nanoTime ending in 456 gives base + "3456".
		return base + (++names) + System.nanoTime() % 1000;
	}

	/** Publishes through the form, feeding back the choosers' results as they return them. */
	private static void publish(String[] from, String[] to, String goods, String typeId, String carTypeId, String load, String arrive)
			throws Exception {
		// Each chooser's result is fed to the form against the exact Intent the form started, then
		// the form is submitted and must finish with RESULT_OK.
		PublishGoodsActivity form = Robolectric.buildActivity(PublishGoodsActivity.class).setup().get();
		// receiveResult matches the given Intent to the one the form started, so it must be the
		// Intent that pick() captured.
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_origin), Activity.RESULT_OK, address(from));
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_destination_add), Activity.RESULT_OK, address(to));
		((EditText) form.findViewById(R.id.publish_goods_body_goodsInfo_name_txt)).setText(goods);
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_goodsInfo_type), Activity.RESULT_OK,
				new Intent().putExtra("type", "".equals(typeId) ? "" : "{\"id\":" + typeId + ",\"name\":\"x\"}"));
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_truckInfo_type), Activity.RESULT_OK,
				new Intent().putExtra("info", "{\"id\":" + carTypeId + ",\"name\":\"x\"}"));
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_goodsInfo_time), Activity.RESULT_OK, date(load));
		shadowOf(form).receiveResult(pick(form, R.id.publish_goods_body_goodsInfo_time_arrive), Activity.RESULT_OK, date(arrive));
		click(form, R.id.publish_goods_body_other_money_week);
		click(form, R.id.publish_goods_ok);
		// Saving goes over the network, so the form finishes only once the reply is in.
		await(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	/**
	 * started() removes the next started Intent, so each pick consumes one; the click must start
	 * something or the assertion fails.
	 */
	private static Intent pick(Activity activity, int id) {
		click(activity, id);
		Intent i = started(activity);
		assertTrue(i != null);
		return i;
	}

	/**
	 * Fails if the click starts a screen other than the expected chooser class.
	 */
	private static <T extends Activity> T open(Class<T> c, Activity from, int id) {
		Intent i = pick(from, id);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Gives the chooser's result to the form that started it. */
	private static void returnTo(Activity form, Activity chooser) {
		// The chooser must already have finished with its result set.
		assertTrue(chooser.isFinishing());
		// chooser.getIntent() is the Intent the form started, which lets receiveResult find the
		// form's request.
		shadowOf(form).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/**
	 * Takes province, city and district in that order; needs at least three values.
	 */
	private static Intent address(String... pcd) {
		return new Intent().putExtra("province", pcd[0]).putExtra("city", pcd[1]).putExtra("district", pcd[2]);
	}

	/**
	 * Splits year, month and day and stores the month zero-based: "2030-05-01" gives year 2030,
	 * month 4, day 1.
	 */
	private static Intent date(String ymd) {
		String[] p = ymd.split("-");
		return new Intent().putExtra("year", Integer.parseInt(p[0])).putExtra("month", Integer.parseInt(p[1]) - 1)
				.putExtra("day", Integer.parseInt(p[2]));
	}

	/**
	 * Clicks the first item equal to the text, passing the position as the id; throws if no item
	 * matches.
	 */
	private static void choose(Activity activity, int listId, String item) {
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(item + " not listed");
	}

	private static void choose(Activity activity, int listId, int position) {
		((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
	}

	/**
	 * Searches the whole window, including views outside the content layout.
	 */
	private static Button button(Activity activity, String text) {
		return find((ViewGroup) activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first in child order, so the first matching Button found wins; null when none matches.
	 */
	private static Button find(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
				return (Button) v;
			}
			if (v instanceof ViewGroup && find((ViewGroup) v, text) != null) {
				return find((ViewGroup) v, text);
			}
		}
		return null;
	}

	/**
	 * Resetting before the action ensures the wait sees only a toast the action caused, not one
	 * left from earlier.
	 */
	private static String toastAfter(Runnable action) throws Exception {
		org.robolectric.shadows.ShadowToast.reset();
		action.run();
		await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}


	/**
	 * Row-level counterpart of AppTest.text, for views from the list adapters.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * First row whose cargoName equals the goods, or -1.
	 */
	private static int index(GoodsSourceAdapter rows, String goods) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (goods.equals(rows.getItem(i).optString("cargoName"))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True for an empty list, so callers pair it with a check that rows exist.
	 */
	private static boolean allFrom(GoodsSourceAdapter rows, String city) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (!city.equals(rows.getItem(i).optString("cityFrom"))) {
				return false;
			}
		}
		return true;
	}

	/** How many rows of the hall's first page, filtered by the query, are the goods. */
	private static int hall(String query, String goods) throws Exception {
		// Reads only the first page of the hall, filtered by the query.
		JSONArray rows = http("GET", REST + "cargosource/hall?page=1&" + query, null).getJSONObject("data").getJSONArray("rows");
		int n = 0;
		for (int i = 0; i < rows.length(); i++) {
			n += goods.equals(rows.getJSONObject(i).getString("cargoName")) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Encodes the query value as UTF-8 for the URL.
	 */
	private static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}
}
