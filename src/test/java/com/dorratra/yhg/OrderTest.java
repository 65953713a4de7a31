/*
 * Drives the order lifecycle end to end through the real screens under Robolectric, against the
 * test server's REST endpoints and database that the base class provides. Each test first
 * publishes fixtures over REST, then builds the screens, clicks through them, and checks the
 * toasts, the screens' results and the server's stored rows. keep(...) is called before each
 * stretch of steps taken as that user, so the call order decides who acts. Order rows are read
 * back by status: 10 right after creation, 20 after the carrier confirms, 30 after signing, 40
 * after payment, and 60 once cancelled.
 */
package com.dorratra.yhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.fragment.OrderTruck_Fragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders: placed from a quote or a truck source, confirmed, signed, paid, rated, cancelled. */
public class OrderTest extends AppTest {
	/**
	 * Both users are signed in and verified afresh before every test, the carrier first and then
	 * the owner.
	 */
	private JSONObject owner, carrier;

	@Before
	public void users() throws Exception {
		// The cargo and truck type lists are copied from the server's data into InfoKeeper, and
		// the guide is turned off, so the screens have their type lists without a guide in the
		// way.
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_GoodsType_info, server.data.getJSONArray("cargoTypes").toString());
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_TruckType_info, server.data.getJSONArray("carTypes").toString());
		InfoKeeper.setNeedGuide(false);
		carrier = verified(signIn(3));
		owner = verified(signIn(4));
	}

	@Test
	public void ownerOrdersFromAQuoteAndFromATruckSourceAndTheCarrierSeesBoth() throws Exception {
		// The quote is saved as the carrier; the rest of this block acts as the owner.
		JSONObject source = source();
		keep(carrier);
		rest("quote/save", new JSONObject().put("quoteUserId", carrier.get("userId"))
				.put("cargoSourceId", source.get("id")).put("quote", 120));
		keep(owner);
		// PricedPeopleActivity's order button
		Activity priced = Robolectric.buildActivity(PricedPeopleActivity.class,
				new Intent().putExtra("goodsInfo", source.toString())).setup().get();
		ListView people = (ListView) priced.findViewById(R.id.priced_people_list);
		// The quoted list has one real row at adapter position 1, because position 0 is a header.
		await(() -> rowCount(people) == 1);
		people.getAdapter().getView(1, null, people).findViewById(R.id.priced_people_item_order).performClick();
		// The order button only starts OrderingActivity, so the test builds that screen from the
		// intent it was started with.
		OrderingActivity fromQuote = Robolectric.buildActivity(OrderingActivity.class, started(priced)).setup().get();
		assertTrue(text(fromQuote, R.id.ordering_body_goodsInfo_price_txt).startsWith("120"));
		click(fromQuote, R.id.ordering_ok);
		assertEquals("下单成功。", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(fromQuote).getResultCode());
		// After the order the stored goods source is flagged as ordered.
		assertEquals(1, server.db.find("cargosources", source.get("id")).getInt("isOrdered"));

		// TruckSourceShowGoodsActivity's 下单 from the hall's truck sources: one published by type, one with a truck
		JSONObject car = passedTruck(carrier, "罐式车");
		JSONArray hall = hallSources(car);
		for (int i = 0; i < 2; i++) {
			// The hall lists newest first, so index 0 is the source published by type and index 1
			// the one with the truck. The orders are placed in that order.
			orderFromTruck(hall.getJSONObject(i));
		}
		List<JSONObject> orders = server.db.where("orders", "cargoUserId", owner.get("userId"));
		// Order 0 came from the quote, so orders 1 and 2 are the two truck-source orders, in the
		// order they were placed.
		JSONObject byType = orders.get(1), withTruck = orders.get(2);
		assertEquals("15000", byType.getString("orderAmount"));
		// The chooser sent month 4, day 2, and the stored date is 2030-05-02, so the month travels
		// zero-based.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2030-05-02").getTime(), byType.getLong("loadDate"));
		assertEquals(carrier.getString("userId"), byType.getString("carUserId"));
		assertEquals("", byType.getString("carId"));
		assertEquals(carrier.getString("userId"), withTruck.getString("carUserId"));
		assertEquals(car.getString("id"), withTruck.getString("carId"));
		assertEquals(car.getString("licensePlateHead"), withTruck.getString("licensePlateHead"));
		assertEquals("25", withTruck.getString("carWeightTon"));
		assertEquals("30", withTruck.getString("carSpaceStere"));

		keep(carrier);
		MainActivity main = carrierOrders();
		assertEquals("已下单", text(main, R.id.order_truck_fragment_tab_xiadan_txt));
		// The badge counts all three orders the owner placed with this carrier.
		assertEquals("3", text(main, R.id.order_truck_fragment_tab_xiadan_dot));
	}

	@Test
	public void carrierConfirmsOwnerSignsAndPaysBothRateAndTheOrderIsDone() throws Exception {
		order();
		keep(carrier);
		MainActivity main = carrierOrders();
		ListView list = (ListView) main.findViewById(R.id.order_truck_fragment_list);
		// the row is tapped while a refresh is on its way
		pullDown((OrderTruck_Fragment) main.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof OrderTruck_Fragment).findFirst().get());
		// Position 1 is the first real row; position 0 is the list header.
		list.performItemClick(null, 1, 1);
		Intent show = shadowOf(main).getNextStartedActivityForResult().intent;
		OrderShowActivity confirm = Robolectric.buildActivity(OrderShowActivity.class, show).setup().get();
		choose(confirm, R.id.order_show_body_truck_op, new Intent().putExtra("truck",
				"{\"id\":7,\"licensePlateHead\":\"苏A12345\",\"carTypeName\":\"罐式车\",\"weightTon\":\"30\",\"spaceStere\":\"40\"}"));
		choose(confirm, R.id.order_show_body_driver_op, new Intent().putExtra("info", "{\"realName\":\"王师傅\",\"mobile\":\"13700000001\"}"));
		click(confirm, R.id.order_show_confirm);
		assertEquals("订单信息确认成功。", toast());

		keep(owner);
		OrderShowActivity sign = showAsOwner(20);
		assertEquals("王师傅", text(sign, R.id.order_show_body_driver_name_txt));
		click(sign, R.id.order_show_sign);
		// Signing asks for confirmation first, and only the dialog's positive button sends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("签收成功。", toast());
		OrderShowActivity pay = showAsOwner(30);
		click(pay, R.id.order_show_pay);
		PayActivity payment = Robolectric.buildActivity(PayActivity.class, started(pay)).setup().get();
		click(payment, R.id.pay_body_type_weixin);
		// The WeChat option is refused with a toast, and the test then goes on with cash.
		assertEquals("微信支付暂不开通！", ShadowToast.getTextOfLatestToast());
		click(payment, R.id.pay_body_type_cash);
		click(payment, R.id.pay_ok);
		assertEquals("支付成功。", toast());
		OrderShowActivity done = showAsOwner(40);
		click(done, R.id.order_show_evaluate);
		rate(started(done), "4", "准时送到，很专业");

		keep(carrier);
		click(main, R.id.order_truck_fragment_tab_wancheng);
		// The carrier waits until the done tab has one row and the activity's unrated count reads
		// 1.
		await(() -> rowCount(list) == 1 && main.t_tradeSuccess == 1);
		assertEquals("1", text(main, R.id.order_truck_fragment_tab_wancheng_dot));
		list.getAdapter().getView(1, null, list).findViewById(R.id.order_truck_item_op).performClick();
		rate(shadowOf(main).getNextStartedActivityForResult().intent, "5", "");
		// The rating screen was built on its own, so its result is handed to the main screen by
		// hand; that triggers the reload that clears the count.
		main.onActivityResult(127, Activity.RESULT_OK, null);
		await(() -> main.t_tradeSuccess == 0);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.order_truck_fragment_tab_wancheng_dot).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.order_truck_fragment_tab_xiadan_dot).getVisibility());
		assertEquals(1, rows("car", carrier, 40).length());
		JSONObject finished = rows("car", carrier, 40).getJSONObject(0);
		assertEquals(2, server.db.where("comments", "orderId", finished.get("id")).size());
		// Both sides have now rated the order, so a second rating from the carrier is refused with
		// a message.
		assertEquals("您已经评论过对方了", http("POST", "/danger-restful/rest/comment/saveOrderComment", new JSONObject()
				.put("commentUserId", carrier.get("userId")).put("beCommentedUserId", owner.get("userId"))
				.put("orderNum", finished.get("id")).put("starLevel", 5).put("type", "car")).getString("msg"));
	}

	@Test
	public void ownerCancelsAnUnconfirmedOrder() throws Exception {
		JSONObject source = source();
		// The carrier has not confirmed yet, so this order stays at status 10.
		order().put("cargoSourceId", source.get("id"));
		keep(owner);
		OrderShowActivity show = showAsOwner(10);
		// With no truck chosen yet, the truck section is hidden.
		assertEquals(View.GONE, show.findViewById(R.id.order_show_body_truckLayout).getVisibility());
		click(show, R.id.order_show_cancel);
		assertEquals("取消订单成功。", toast());
		// Status 0 asks for the owner's orders without narrowing the status, and its first row
		// must be the cancelled one.
		JSONObject cancelled = rows("cargo", owner, 0).getJSONObject(0);
		assertEquals(60, cancelled.getInt("orderStatus"));
		assertEquals(0, rows("car", carrier, 10).length());
		// Cancelling frees the goods source again, so it can be ordered anew.
		assertEquals(0, server.db.find("cargosources", source.get("id")).getInt("isOrdered"));
	}

	@Test
	public void aRatingWithNoStarOrADriverPhoneOfTheWrongFormIsRefused() throws Exception {
		order();
		keep(carrier);
		JSONObject row = rows("car", carrier, 10).getJSONObject(0);
		OrderShowActivity show = Robolectric.buildActivity(OrderShowActivity.class,
				new Intent().putExtra("info", row.toString()).putExtra("myType", "truck")).setup().get();
		choose(show, R.id.order_show_body_truck_op, new Intent().putExtra("truck", "{\"id\":7}"));
		((EditText) show.findViewById(R.id.order_show_body_driver_name_txt)).setText("王师傅");
		((EditText) show.findViewById(R.id.order_show_body_driver_phone_txt)).setText("1370000");
		// A phone of 7 digits with no chosen driver is refused on the screen and never reaches the
		// server.
		click(show, R.id.order_show_confirm);
		assertEquals("请正确输入司机手机，或者选择一名司机！", ShadowToast.getTextOfLatestToast());
		// the server keeps the order where it is: no sign before confirm, no rating before done
		JSONObject ids = new JSONObject().put("orderId", row.get("id")).put("cargoUserId", owner.get("userId"))
				.put("carUserId", carrier.get("userId"));
		// The status is still 10, so signing before confirmation comes back as 500, and so does a
		// confirmation with the short phone.
		assertEquals(500, http("POST", "/danger-restful/rest/order/sign", ids).getInt("status"));
		assertEquals(500, http("POST", "/danger-restful/rest/order/confirm", new JSONObject(ids.toString())
				.put("carId", "7").put("driverName", "王师傅").put("driverMobile", "1370000")).getInt("status"));

		EvaluateActivity rate = Robolectric.buildActivity(EvaluateActivity.class, new Intent()
				.putExtra("userId", owner.getString("userId")).putExtra("type", "car")
				.putExtra("orderId", row.getString("id"))).setup().get();
		// The screen has finished loading the rated user once it shows the owner's mobile.
		await(() -> text(rate, R.id.evaluate_info_desc).equals(owner.getString("mobile")));
		click(rate, R.id.evaluate_ok);
		assertEquals("您还没有评分！", ShadowToast.getTextOfLatestToast());
		rate.findViewById(R.id.evaluate_evaluate_img_3).performClick();
		click(rate, R.id.evaluate_ok);
		// A star is now set, but the order is not done, so the server refuses the rating.
		assertEquals("订单完成后才能评论！", toast());
	}

	// ************************************************** the jobs' steps

	private static JSONObject rest(String path, JSONObject body) throws Exception {
		// Any non-null body makes the call a POST; null means a GET with the parameters in the
		// path.
		JSONObject reply = http(body == null ? "GET" : "POST", "/danger-restful/rest/" + path, body);
		// A status other than 200 fails the test, with the whole reply as its message. The method
		// returns the reply's data object, or null when there is none.
		assertEquals(reply.toString(), 200, reply.getInt("status"));
		return reply.optJSONObject("data");
	}

	/** The owner's published goods source, as the owner's list gives it. */
	private JSONObject source() throws Exception {
		// The dates and route are fixed, so the hall lists and filters in these tests see the same
		// source each time.
		rest("cargosource/save", new JSONObject().put("belongUserId", owner.get("userId")).put("provinceFrom", "江苏省")
				.put("cityFrom", "南京市").put("districtFrom", "玄武区").put("provinceTo", "浙江省").put("cityTo", "杭州市")
				.put("districtTo", "西湖区").put("carTypeId", "1").put("proportion", "1:1").put("cargoName", "甲醇")
				.put("cargoTypeId", "3").put("weightTon", "30").put("loadCargoAbleTime", "2030-05-01")
				.put("arriveTime", "2030-05-03"));
		// The first row of the owner's list is read back, so the returned object carries the id
		// the server gave it.
		return rest("cargosource/list?userId=" + owner.get("userId"), null).getJSONArray("rows").getJSONObject(0);
	}

	/**
	 * The carrier's truck sources, published as PublishTruckActivity sends them, with the car and then
	 * by the car's type; as the hall lists them, newest first.
	 */
	private JSONArray hallSources(JSONObject car) throws Exception {
		// The second pass puts a null carId, which org.json drops from the object, so that source
		// is published by car type alone. The truck-bound source is saved first.
		for (String carId : new String[] { car.getString("id"), null }) {
			rest("carsource/save/v2", new JSONObject().put("belongUserId", carrier.get("userId")).put("provinceFrom", "江苏省")
					.put("cityFrom", "南京市").put("districtFrom", "玄武区").put("provinceTo", new JSONArray().put("浙江省"))
					.put("cityTo", new JSONArray().put("杭州市")).put("districtTo", new JSONArray().put("西湖区"))
					.put("cargoTypeIds", ",3,").put("carTypeId", car.get("carTypeId")).put("carId", carId)
					.put("beloadedCargoAbleTime", "2030-05-01").put("freight", "160").put("carNum", "1"));
		}
		JSONArray rows = rest("carsource/getAll?page=1", null).getJSONArray("rows");
		// Row 1, the older of the two sources, must belong to the carrier, which guards the index
		// order the caller relies on.
		assertEquals(carrier.get("userId").toString(), rows.getJSONObject(1).get("belongUserId").toString());
		return rows;
	}

	/** Orders from the truck source through OrderingActivity, filled by hand through the choosers. */
	private static void orderFromTruck(JSONObject truckInfo) throws Exception {
		OrderingActivity fromTruck = Robolectric.buildActivity(OrderingActivity.class,
				new Intent().putExtra("truckInfo", truckInfo.toString())).setup().get();
		choose(fromTruck, R.id.ordering_body_origin, new Intent().putExtra("province", "江苏省").putExtra("city", "南京市"));
		choose(fromTruck, R.id.ordering_body_destination, new Intent().putExtra("province", "浙江省").putExtra("city", "杭州市"));
		choose(fromTruck, R.id.ordering_body_goodsInfo_type, new Intent().putExtra("type", "{\"id\":3,\"name\":\"易燃液体\"}"));
		// The months are zero-based, as noted above, so this is 2030-05-02.
		Intent day = new Intent().putExtra("year", 2030).putExtra("month", 4).putExtra("day", 2);
		choose(fromTruck, R.id.ordering_body_goodsInfo_start, day);
		// This reuses the intent after the start date has been fed back, so the unload date
		// becomes 2030-05-04.
		choose(fromTruck, R.id.ordering_body_goodsInfo_unload, day.putExtra("day", 4));
		((EditText) fromTruck.findViewById(R.id.ordering_body_goodsInfo_goods_txt)).setText("柴油");
		((EditText) fromTruck.findViewById(R.id.ordering_body_goodsInfo_weight_txt)).setText("25");
		((EditText) fromTruck.findViewById(R.id.ordering_body_goodsInfo_price_txt)).setText("15000");
		click(fromTruck, R.id.ordering_ok);
		// Under the default price type, 15000 fails the price check. The next click switches the
		// type, and the same amount is then accepted.
		assertEquals("请正确输入运价！", ShadowToast.getTextOfLatestToast());
		click(fromTruck, R.id.ordering_body_goodsInfo_price_type); // 全车价: up to 200000
		click(fromTruck, R.id.ordering_ok);
		assertEquals("下单成功。", toast());
	}

	/** An unconfirmed order of the owner's with the carrier. */
	private JSONObject order() throws Exception {
		rest("order/create", new JSONObject().put("cargoUserId", owner.get("userId")).put("carUserId", carrier.get("userId"))
				.put("provinceFrom", "江苏省").put("cityFrom", "南京市").put("provinceTo", "浙江省").put("cityTo", "杭州市")
				.put("loadDate", "2030-05-01").put("arrivalDate", "2030-05-03").put("cargoName", "甲醇").put("cargoTypeId", 3)
				.put("freight", "5000").put("freightType", 2).put("cargoWeightTon", "30").put("proportion", "1:1")
				.put("carrierMobile", carrier.get("mobile")).put("clientMobile", owner.get("mobile")));
		// The first stored order of the owner is returned straight from the server database, not
		// from the REST list.
		return server.db.where("orders", "cargoUserId", owner.get("userId")).get(0);
	}

	private static JSONArray rows(String side, JSONObject user, int status) throws Exception {
		// Lists one page of orders for one side ("car" or "cargo") of one user, filtered by
		// status.
		return rest("order/getOrders/" + side + "/" + user.get("userId") + "?page=1&status=" + status, null)
				.getJSONArray("rows");
	}

	/** The owner's order of that status, opened as OrderGoods_Fragment opens it. */
	private OrderShowActivity showAsOwner(int status) throws Exception {
		// The order is opened from the first row of that status, so a test that asks for a status
		// with no rows fails here.
		return Robolectric.buildActivity(OrderShowActivity.class, new Intent().putExtra("myType", "goods")
				.putExtra("info", rows("cargo", owner, status).getJSONObject(0).toString())).setup().get();
	}

	/** The carrier's main screen on its orders tab, once the list and badges are in. */
	private static MainActivity carrierOrders() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen must report it is ready before its orders tab is clicked.
		await(() -> main._canOp);
		click(main, R.id.menu_fragment_m3);
		// The tab is ready only once the list exists and is visible and the placed-orders badge
		// shows.
		await(() -> main.findViewById(R.id.order_truck_fragment_list) != null
				&& main.findViewById(R.id.order_truck_fragment_list).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.order_truck_fragment_tab_xiadan_dot).getVisibility() == View.VISIBLE);
		return main;
	}

	/** Taps a chooser and feeds its result back. */
	private static void choose(Activity activity, int id, Intent result) {
		click(activity, id);
		// Whatever the screen started for a result is taken as the chooser; if nothing was
		// started, the assertion fails.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertNotNull(chooser);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
	}

	private static void rate(Intent intent, String stars, String words) throws Exception {
		EvaluateActivity rate = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
		// The star buttons are found by their tag, which is the star count as text.
		rate.getWindow().getDecorView().findViewWithTag(stars).performClick();
		((EditText) rate.findViewById(R.id.evaluate_text)).setText(words);
		click(rate, R.id.evaluate_ok);
		assertEquals("评论成功。", toast());
		// A successful rating closes the screen.
		assertTrue(rate.isFinishing());
	}

	private static int rowCount(ListView list) {
		// Leaves only the data rows: an adapter of 3 with one header and one footer gives 1.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

}
