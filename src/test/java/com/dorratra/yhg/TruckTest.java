/*
 * These Robolectric tests drive the truck-side screens against the replacement server that AppTest
 * provides. Each test signs in a user of one type, walks the screens by clicking views and typing
 * text, and answers each screen the code starts with a result fed through the shadow's
 * receiveResult. It then checks either the rows the server stored in server.db or what a list's
 * adapter holds. The helpers rows, all, first and row read a list through its unwrapped adapter,
 * place and back build and deliver picker results, and addTruck fills a whole truck form.
 */
package com.dorratra.yhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The truck side: trucks and their review, truck sources, the hall, drivers and company admins. */
public class TruckTest extends AppTest {

	/**
	 * Runs before each test. The truck and cargo type lists from the server's data go into
	 * InfoKeeper for the screens to read, and the guide is switched off so MainActivity does not
	 * start it.
	 */
	@Before
	public void types() throws Exception {
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_TruckType_info, server.data.getJSONArray("carTypes").toString());
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_GoodsType_info, server.data.getJSONArray("cargoTypes").toString());
		InfoKeeper.setNeedGuide(false);
	}

	@Test
	public void trucksAreAddedReviewedAndResubmitted() throws Exception {
		// Signs in as user type 3, the type StartTest shows landing as a truck owner.
		JSONObject owner = verified(signIn(3));
		addTruck(plate(), "20", "厢式车");
		addTruck(plate(), "30", "罐式车");
		MyTruckActivity my = Robolectric.buildActivity(MyTruckActivity.class).setup().get();
		ListView list = my.findViewById(R.id.my_truck_body_list);
		// rows() gives -1 until an adapter is set, so this wait cannot pass on a list that has not
		// loaded yet.
		await(() -> rows(list) == 2);
		List<JSONObject> cars = server.db.where("cars", "userId", owner.get("userId"));
		// Reviews through the server's admin endpoint: the first truck passes, and the second is
		// refused with a reason that the edit screen shows later.
		http("POST", "/admin/review", new JSONObject().put("kind", "truck").put("id", cars.get(0).get("id")).put("pass", true));
		http("POST", "/admin/review", new JSONObject().put("kind", "truck").put("id", cars.get(1).get("id"))
				.put("pass", false).put("reason", "行驶证不清晰"));

		click(my, R.id.my_truck_tab_no);
		await(() -> rows(list) == 1);
		// Item positions count any header view the list has, while rows() and row() use the
		// unwrapped adapter's indices, so position 1 here opens the only refused truck.
		list.performItemClick(null, 1, 0);
		AddTruckActivity show = Robolectric.buildActivity(AddTruckActivity.class, started(my)).setup().get();
		TextView err = show.findViewById(R.id.add_truck_err);
		await(() -> "行驶证不清晰".equals(err.getText().toString()));
		text(show, R.id.add_truck_body_weight_txt, "31.5");
		click(show, R.id.add_truck_ok);
		confirm();
		await(show::isFinishing);
		// After the resubmit the refused truck reads checkStatus 2 with the new weight 31.5. The
		// passed truck stays at 1.
		assertEquals(2, cars.get(1).getInt("checkStatus"));
		assertEquals("31.5", cars.get(1).getString("weightTon"));
		assertEquals(1, cars.get(0).getInt("checkStatus"));
		// the passed truck's photo, tapped before its details have come, has nothing to show yet
		click(my, R.id.my_truck_tab_ok);
		await(() -> all(list, "checkStatus", "1"));
		list.performItemClick(null, 1, 0);
		// Only create() is called, so the screen is not started or resumed before its photo is
		// tapped.
		click(Robolectric.buildActivity(AddTruckActivity.class, started(my)).create().get(), R.id.add_truck_body_truckPhoto_head_img);
	}

	@Test
	public void truckSourceIsPublishedCopiedAndRevoked() throws Exception {
		JSONObject owner = verified(signIn(3));
		JSONObject truck = passedTruck(owner, "栏板车");
		PublishTruckActivity pub = Robolectric.buildActivity(PublishTruckActivity.class).setup().get();
		click(pub, R.id.publish_truck_body_origin);
		back(pub, place("江苏省", "南京市", "玄武区"));
		click(pub, R.id.publish_truck_body_destination);
		back(pub, place("浙江省", "杭州市", "西湖区"));
		// Tapping the destination's icon clears the chosen destination, which is why saving right
		// after is refused with the toast for a missing destination.
		click(pub, R.id.publish_truck_body_destination_img);
		click(pub, R.id.publish_truck_ok);
		assertEquals("请选择到达地址！", toastNow());
		click(pub, R.id.publish_truck_body_destination);
		back(pub, place("浙江省", "杭州市", "西湖区"));
		click(pub, R.id.publish_truck_body_destination_add);
		// A second destination is added. Together with the first, it makes the save store two
		// sources, one for each destination.
		back(pub, place("上海市", "上海市", "黄浦区"));
		assertEquals(View.VISIBLE, pub.findViewById(R.id.publish_truck_body_destination_2).getVisibility());

		click(pub, R.id.publish_truck_body_truckInfo_truck);
		Intent toChoose = started(pub);
		TruckChooseActivity choose = Robolectric.buildActivity(TruckChooseActivity.class, toChoose).setup().get();
		ListView trucks = choose.findViewById(R.id.truck_choose_list);
		await(() -> trucks.getAdapter() != null && trucks.getAdapter().getCount() == 1);
		trucks.performItemClick(null, 0, 0);
		click(choose, R.id.top_view_right_txt);
		shadowOf(pub).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		click(pub, R.id.publish_truck_body_truckInfo_type);
		// The cargo types come back as a JSON array of id and name. Their ids 3 and 7 are stored
		// as ",3,7,".
		back(pub, new Intent().putExtra("types", "[{\"id\":3,\"name\":\"易燃液体\"},{\"id\":7,\"name\":\"腐蚀品\"}]"));
		click(pub, R.id.publish_truck_body_truckInfo_time);
		// The month extra counts from 0, as java.util.Calendar does. Year 2030, month 4 and day 20
		// give 2030-05-20, which is checked at the end of this block.
		back(pub, new Intent().putExtra("year", 2030).putExtra("month", 4).putExtra("day", 20));
		text(pub, R.id.publish_truck_body_truckInfo_price_txt, "12000");
		click(pub, R.id.publish_truck_ok);
		// A price of 12000 is refused with this toast, while 350 passes.
		assertEquals("请正确输入意向运价！", toastNow());
		text(pub, R.id.publish_truck_body_truckInfo_price_txt, "350");
		text(pub, R.id.publish_truck_body_truckInfo_num_txt, "2");
		click(pub, R.id.publish_truck_ok);
		await(pub::isFinishing);

		List<JSONObject> sources = server.db.where("carsources", "belongUserId", owner.get("userId"));
		assertEquals(2, sources.size());
		assertEquals("西湖区", sources.get(0).getString("districtTo"));
		assertEquals("黄浦区", sources.get(1).getString("districtTo"));
		assertEquals(",3,7,", sources.get(0).getString("cargoTypeIds"));
		assertEquals("3", sources.get(0).getString("carTypeId"));
		assertEquals(truck.getString("id"), sources.get(0).getString("carId"));
		// ymd turns the expected date into the milliseconds the server stores for the loading
		// time.
		assertEquals(ymd("2030-05-20"), sources.get(0).getLong("beloadedCargoAbleTime"));

		// the owner's list: copy the newest, then revoke it
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> main._canOp);
		click(main, R.id.menu_fragment_m2);
		await(() -> main.findViewById(R.id.publish_truck_fragment_list) != null);
		ListView mine = main.findViewById(R.id.publish_truck_fragment_list);
		await(() -> rows(mine) == 3); // two sources and the adapter's hidden last row
		// The edit button on data row 0, the newest source, opens a publish screen filled from it.
		// Saving that copy adds a third source.
		row(mine, 0).findViewById(R.id.publish_truck_source_item_edit).performClick();
		PublishTruckActivity copy = Robolectric.buildActivity(PublishTruckActivity.class, started(main)).setup().get();
		assertTrue(((TextView) copy.findViewById(R.id.publish_truck_body_destination_txt)).getText().toString().contains("黄浦区"));
		click(copy, R.id.publish_truck_ok);
		await(copy::isFinishing);
		assertEquals(3, server.db.where("carsources", "belongUserId", owner.get("userId")).size());

		row(mine, 0).findViewById(R.id.publish_truck_source_item_remove).performClick();
		confirm();
		await(() -> sources.get(1).optInt("isRepeal") == 1 && rows(mine) == 4); // the list reloaded: the copy is in

		// delete one, then the rest: out of delete mode 发布 shows again and a row opens
		click(main, R.id.top_view_right_txt);
		// The top bar's right text first turns on delete mode. This tap ticks one row, and the
		// next tap deletes it after the dialog is confirmed. Four rows, three sources plus the
		// hidden one, become 3.
		mine.performItemClick(null, 1, 0);
		click(main, R.id.top_view_right_txt);
		confirm();
		await(() -> rows(mine) == 3 && "删除".equals(text(main, R.id.top_view_right_txt)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.publish_truck_fragment_ok).getVisibility());
		mine.performItemClick(null, 1, 0);
		// Out of delete mode, tapping a row opens the source for viewing, with opType "show".
		assertEquals("show", started(main).getStringExtra("opType"));
		click(main, R.id.top_view_right_txt);
		mine.performItemClick(null, 1, 0);
		mine.performItemClick(null, 2, 0);
		click(main, R.id.top_view_right_txt);
		confirm();
		await(() -> main.findViewById(R.id.publish_truck_fragment_null).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.publish_truck_fragment_ok).getVisibility());
	}

	@Test
	public void goodsOwnerFindsTruckInHallAndCalls() throws Exception {
		JSONObject owner = verified(signIn(3));
		String district = "鼓楼区";
		http("POST", "/danger-restful/rest/carsource/save/v2", new JSONObject().put("belongUserId", owner.get("userId"))
				.put("provinceFrom", "福建省").put("cityFrom", "福州市").put("districtFrom", district)
				.put("provinceTo", new JSONArray().put("广东省")).put("cityTo", new JSONArray().put("广州市"))
				.put("districtTo", new JSONArray().put("天河区")).put("cargoTypeIds", ",1,").put("carTypeId", "6")
				.put("beloadedCargoAbleTime", "2030-01-02").put("carNum", "1"));
		// The first save is the source the filters must end on. Its id is compared with the hall's
		// only row at the end.
		JSONObject source = server.db.where("carsources", "belongUserId", owner.get("userId")).get(0);
		// other trucks of the owner, from 厦门, and from 福州 to 广州 and 上海 of another type: each filter step lists fewer rows
		http("POST", "/danger-restful/rest/carsource/save/v2", new JSONObject().put("belongUserId", owner.get("userId"))
				.put("provinceFrom", "福建省").put("cityFrom", "厦门市").put("districtFrom", "思明区")
				.put("provinceTo", new JSONArray().put("广东省")).put("cityTo", new JSONArray().put("广州市"))
				.put("districtTo", new JSONArray().put("天河区")).put("cargoTypeIds", ",1,").put("carTypeId", "6")
				.put("beloadedCargoAbleTime", "2030-01-02").put("carNum", "1"));
		http("POST", "/danger-restful/rest/carsource/save/v2", new JSONObject().put("belongUserId", owner.get("userId"))
				.put("provinceFrom", "福建省").put("cityFrom", "福州市").put("districtFrom", district)
				.put("provinceTo", new JSONArray().put("广东省").put("上海市")).put("cityTo", new JSONArray().put("广州市").put("上海市"))
				.put("districtTo", new JSONArray().put("天河区").put("黄浦区")).put("cargoTypeIds", ",1,").put("carTypeId", "5")
				.put("beloadedCargoAbleTime", "2030-01-02").put("carNum", "1"));

		verified(signIn(4));
		TruckSourceHallActivity hall = Robolectric.buildActivity(TruckSourceHallActivity.class).setup().get();
		ListView list = hall.findViewById(R.id.truck_source_list);
		// The page may also hold sources from other tests, so only a lower bound is checked here.
		await(() -> rows(list) >= 4); // the unfiltered first page, before the filters are set
		// each filter's list is awaited (by its row count) before the next is set, so no earlier reply lands after it
		click(hall, R.id.truck_source_top_from_txt);
		back(hall, place("福建省", "福州市", district));
		// Three rows come from 福州: the first save, plus the third save counted as two rows, one
		// for each of its destinations.
		await(() -> rows(list) == 3 && all(list, "cityFrom", "福州市"));
		click(hall, R.id.truck_source_top_to_txt);
		back(hall, place("广东省", "广州市", "不限"));
		// A district of "不限" keeps every district of 广州. That leaves the first save and the third
		// save's row to 广州, so 2 rows.
		await(() -> rows(list) == 2 && all(list, "cityTo", "广州市") && all(list, "cityFrom", "福州市"));
		click(hall, R.id.truck_source_top_trucktype_txt);
		back(hall, new Intent().putExtra("info", "{\"id\":\"6\",\"name\":\"集装箱车\"}"));
		// Filtering on type 6 drops the third save's row, which is type 5, leaving only the first
		// source.
		await(() -> rows(list) == 1 && all(list, "carTypeId", "6") && first(list).equals(source.get("id").toString()));
		assertTrue(all(list, "cityFrom", "福州市") && all(list, "cityTo", "广州市"));

		// The phone button asks before calling. After the confirm, the screen starts ACTION_CALL
		// on the owner's number, and the server records the call against the source.
		row(list, 0).findViewById(R.id.truck_source_item_phone).performClick();
		confirm();
		Intent call = started(hall);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + owner.getString("mobile"), call.getDataString());
		await(() -> !server.db.where("carSourceCalls", "carSourceId", source.get("id")).isEmpty());

		list.performItemClick(null, 1, 0);
		assertEquals(TruckSourceShowGoodsActivity.class.getName(), started(hall).getComponent().getClassName());
	}

	@Test
	public void driversAreAddedAndSeveralDeleted() throws Exception {
		verified(signIn(3));
		MyDriverActivity my = Robolectric.buildActivity(MyDriverActivity.class).setup().get();
		ListView list = my.findViewById(R.id.my_driver_body_list);
		String[] names = { "张三", "李四", "王五" };
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			int n = i + 1;
			click(my, R.id.my_driver_add);
			Intent add = started(my);
			AddDriverActivity a = Robolectric.buildActivity(AddDriverActivity.class, add).setup().get();
			text(a, R.id.add_driver_name_txt, name);
			text(a, R.id.add_driver_phone_txt, newMobile());
			click(a, R.id.add_driver_ok);
			await(a::isFinishing);
			// The add screen's result carries no data. RESULT_OK alone makes the list reload, and
			// the next line waits for it to show one more row.
			shadowOf(my).receiveResult(add, Activity.RESULT_OK, null);
			await(() -> rows(list) == n);
		}
		// The pull-down refresh is still under way while deleteTwo ticks rows, so three drivers
		// must end as one.
		pullDown(my);
		deleteTwo(my, list);
		await(() -> rows(list) == 1);
	}

	@Test
	public void companyAdminsAreAddedSignInAndSeveralDeleted() throws Exception {
		String mobile = newMobile();
		// Creates the company straight through the server's admin endpoint. Its data is then kept
		// as the signed-in user before the admins screen opens.
		JSONObject company = http("POST", "/admin/enterprise", new JSONObject().put("userName", "co" + mobile).put("pwd", "123456")
				.put("mobile", mobile).put("userType", 1).put("companyName", "南京危运" + mobile)).getJSONObject("data");
		keep(company);
		MyManagerActivity my = Robolectric.buildActivity(MyManagerActivity.class).setup().get();
		ListView list = my.findViewById(R.id.my_manager_body_list);
		String admin = null;
		String[] names = { "赵一", "钱二", "孙三" };
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			int n = i + 1;
			click(my, R.id.my_manager_add);
			Intent add = started(my);
			AddManagerActivity a = Robolectric.buildActivity(AddManagerActivity.class, add).setup().get();
			admin = newMobile();
			text(a, R.id.add_manager_name_txt, name);
			text(a, R.id.add_manager_phone_txt, admin);
			click(a, R.id.add_manager_code);
			// the code's reply comes in before the code is typed (a late one would be taken as the save's)
			assertEquals("验证码发送成功，请注意查收。", toast());
			text(a, R.id.add_manager_pwd_txt, server.lastCode(admin));
			click(a, R.id.add_manager_ok);
			await(a::isFinishing);
			shadowOf(my).receiveResult(add, Activity.RESULT_OK, null);
			await(() -> rows(list) == n);
		}

		// the newest admin signs in by SMS as the company's admin
		http("GET", "/danger-sso/user/sendAuthCode?mobile=" + admin, null);
		JSONObject user = http("POST", "/danger-sso/user/checkAuthCode",
				new JSONObject().put("mobile", admin).put("authCode", server.lastCode(admin))).getJSONObject("data");
		// An admin added this way signs in as user type 6 and carries the company's
		// belongCompanyId.
		assertEquals(6, user.getInt("userType"));
		assertEquals(company.getString("belongCompanyId"), user.getString("belongCompanyId"));

		// rows are ticked while a refresh is on its way
		pullDown(my);
		deleteTwo(my, list);
		await(() -> rows(list) == 1);
	}

	@Test
	public void badPlatePhoneOrDriverNameIsRefused() throws Exception {
		verified(signIn(3));
		AddTruckActivity t = Robolectric.buildActivity(AddTruckActivity.class).setup().get();
		// "A12345" is typed as the plate and is refused with this toast before any request is
		// made.
		text(t, R.id.add_truck_body_haopai_pre_txt, "A12345");
		click(t, R.id.add_truck_ok);
		assertEquals("请正确输入车头车牌号！", toastNow());

		AddDriverActivity d = Robolectric.buildActivity(AddDriverActivity.class).setup().get();
		// "Tom" fails the name rule from the toast (2 to 4 Chinese characters). The 10-digit
		// "2391234567" then fails as a phone number.
		text(d, R.id.add_driver_name_txt, "Tom");
		text(d, R.id.add_driver_phone_txt, newMobile());
		click(d, R.id.add_driver_ok);
		assertEquals("请正确输入司机姓名（2至4个汉字）！", toastNow());
		text(d, R.id.add_driver_name_txt, "张三");
		text(d, R.id.add_driver_phone_txt, "2391234567");
		click(d, R.id.add_driver_ok);
		assertEquals("请正确输入司机的手机号码！", toastNow());
		assertTrue(!d.isFinishing());
	}

	// ************************************************** helpers

	/** Adds a truck through AddTruckActivity: plate, weight, space, type and four photos. */
	private static void addTruck(String plate, String weight, String type) throws Exception {
		AddTruckActivity a = Robolectric.buildActivity(AddTruckActivity.class).setup().get();
		// The plate is typed without its dash. The check below reads it back with the dash, so the
		// field puts the dash back itself.
		text(a, R.id.add_truck_body_haopai_pre_txt, plate.replace("-", ""));
		text(a, R.id.add_truck_body_weight_txt, weight);
		text(a, R.id.add_truck_body_space_txt, "40");
		click(a, R.id.add_truck_body_choosetruck);
		// The truck type result carries an empty id and the type's name as given.
		back(a, new Intent().putExtra("info", "{\"id\":\"\",\"name\":\"" + type + "\"}"));
		String[] photos = { "head", "bottom", "drive", "road" };
		int[] views = { R.id.add_truck_body_truckPhoto_head_img, R.id.add_truck_body_truckPhoto_bottom_img,
				R.id.add_truck_body_truckPhoto_drive_img, R.id.add_truck_body_truckPhoto_road_img };
		for (int i = 0; i < 4; i++) {
			// Each photo is a blank 40 by 30 JPEG written where the photo screen leaves its file.
			// The result then names Type_getPhoto as the source.
			File f = new File(ConfigInfo.sd_path + "add_truck_" + photos[i] + ".jpg");
			f.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
			click(a, views[i]);
			back(a, new Intent().putExtra("type", GetPhotoActivity.Type_getPhoto));
		}
		int[] states = { R.id.add_truck_body_truckPhoto_head_state, R.id.add_truck_body_truckPhoto_bottom_state,
				R.id.add_truck_body_truckPhoto_drive_state, R.id.add_truck_body_truckPhoto_road_state };
		for (int state : states) {
			// Waits until every photo's state view is GONE before saving.
			await(() -> a.findViewById(state).getVisibility() == View.GONE);
		}
		assertEquals(plate, ((EditText) a.findViewById(R.id.add_truck_body_haopai_pre_txt)).getText().toString());
		click(a, R.id.add_truck_ok);
		await(a::isFinishing);
	}

	/** Delete mode from the top bar's icon, two rows ticked, confirmed. */
	private static void deleteTwo(Activity my, ListView list) {
		// In these lists the icon turns on delete mode and the text performs the delete. Positions
		// 1 and 2 tick the first two data rows.
		click(my, R.id.top_view_right_img);
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 2, 0);
		click(my, R.id.top_view_right_txt);
		confirm();
	}

	/** The latest dialog's positive button; its listener runs from the main looper. */
	private static Intent place(String province, String city, String district) {
		// Builds the result an area picker returns: province, city and district extras.
		return new Intent().putExtra("province", province).putExtra("city", city).putExtra("district", district);
	}

	/** Feeds a result to the child the activity started last. */
	private static void back(Activity activity, Intent data) {
		// started(activity) is the intent the activity started last. The result goes back to the
		// activity itself as the answer to that intent.
		shadowOf(activity).receiveResult(started(activity), Activity.RESULT_OK, data);
	}


	private static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		// Lists with a header view wrap their adapter. Unwrapping it makes counts and items match
		// the data rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static int rows(ListView list) {
		ListAdapter a = adapter(list);
		// Returns -1 without an adapter, so no wait for an exact count can match a list that has
		// not loaded.
		return a == null ? -1 : a.getCount();
	}

	/** True when the list has rows and every row's key has that value. */
	private static boolean all(ListView list, String key, String value) throws Exception {
		// The row count is read again on each pass, so rows added during the loop are checked too.
		for (int i = 0; i < rows(list); i++) {
			if (!value.equals(((JSONObject) adapter(list).getItem(i)).getString(key))) {
				return false;
			}
		}
		// An empty list gives false, so a wait using all() does not pass before the rows arrive.
		return rows(list) > 0;
	}

	private static String first(ListView list) throws Exception {
		// The id of data row 0, as text, so it compares equal to the server row's id whatever its
		// JSON type.
		return ((JSONObject) adapter(list).getItem(0)).get("id").toString();
	}

	/** The row view the list's adapter draws for data row i, with its listeners. */
	private static View row(ListView list, int i) {
		// Passing null as the convert view makes the adapter build a fresh row with its click
		// listeners, which the tests then tap directly.
		return adapter(list).getView(i, null, list);
	}


	private static long ymd(String ymd) throws Exception {
		// Parses in the default time zone at midnight, giving milliseconds since the epoch.
		return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(ymd).getTime();
	}
}
