package yhgserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement server module: the truck side. A carrier's trucks with their photos and the
 * operator's review (cars/saveCars, queryCarsListForApp, queryCars/{id}, updateCars,
 * deleteCars/{id}, carsListForPublish/{userId}, POST /admin/review kind "truck"); truck sources
 * (carsource/save/v2, getMyCarSourceList, repeal/{id}, del/{ids}, getAll) and their calls
 * (sourceCalledRecords/saveCarSource); a carrier's drivers (driver/list, addDriver, del/{ids}); a
 * company's admins (companyAdmin/getAll/{companyId}, sendAuthCode, save/v2,
 * delete/{companyId}/{ids}).
 * <p>
 * Tables: "cars" {id, userId, licensePlateHead, licensePlateTail, carLength, carTypeId, weightTon,
 * spaceStere, carHeadImage, carTailImage, carLicenseHeadtailImage, roadTransportPermitsImage (kept
 * file names) and each +Small, checkStatus (2 pending, 1 passed, 0 refused), checkReason,
 * createTime}; "carsources" {id, belongUserId, provinceFrom, cityFrom, districtFrom, provinceTo,
 * cityTo, districtTo, cargoTypeIds (",3,7,"), carTypeId, carId (the chosen truck; "" when published
 * by type), beloadedCargoAbleTime (epoch ms), freight (when given), carNum, isRepeal (0/1), createTime}; "carSourceCalls" {id, callUserId, carSourceId,
 * callMobile, createTime}; "drivers" {id, userId (the carrier), realName, mobile, createTime}. A
 * company admin is a "users" row of type 6 (company) or 7 (team) with the company's
 * belongCompanyId and companyAdmin=true, so Account's SMS sign-in logs it in.
 * <p>
 * The app sends up to five destinations as parallel arrays, but every reader of a truck source
 * (both lists, the detail screens, copy and show) reads one destination as single strings; so a
 * save stores one row per destination, each a whole truck source, and the hall finds it by any of
 * them. Rows are listed newest first.
 */
public class Truck {

	private static final String[] PHOTOS = { "carHeadImage", "carTailImage", "carLicenseHeadtailImage",
			"roadTransportPermitsImage" };
	/** What a truck source gives of its chosen truck (empty for a source published by type). */
	private static final String[] CAR = { "licensePlateHead", "licensePlateTail", "weightTon", "spaceStere", "carLength" };
	private static final String PLATE = "[\\u4e00-\\u9fa5][A-Z]-[A-Z0-9]{4}[A-Z0-9挂]";
	private static final String MOBILE = "1[3-9]\\d{9}";
	private static final String ANY = "不限";

	static void install(Server s) {
		// ************************************************** trucks
		s.rest.post("cars/saveCars", req -> {
			s.db.need("users", req.need("userId"), "用户不存在！");
			JSONObject car = new JSONObject();
			car.put("userId", req.need("userId"));
			carFields(s, req, car, null);
			car.put("checkStatus", 2);
			car.put("checkReason", "");
			s.db.insert("cars", car);
			return null;
		});
		s.rest.post("cars/updateCars", req -> {
			JSONObject car = s.db.need("cars", req.need("id"), "车辆不存在！");
			if (car.optInt("checkStatus") != 0) {
				throw new Refusal("只有未通过审核的车辆可以修改！");
			}
			carFields(s, req, car, car.get("id"));
			car.put("checkStatus", 2);
			car.put("checkReason", "");
			return null;
		});
		s.rest.get("cars/queryCars/", req -> carView(s, req, s.db.need("cars", req.suffix, "车辆不存在！")));
		s.rest.get("cars/deleteCars/", req -> {
			s.db.need("cars", req.suffix, "车辆不存在！");
			s.db.delete("cars", req.suffix);
			return null;
		});
		s.rest.get("cars/queryCarsListForApp", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject car : Db.newest(s.db.where("cars", "userId", req.need("userId")))) {
				if (String.valueOf(car.optInt("checkStatus")).equals(req.need("checkStatus"))) {
					rows.add(carView(s, req, car));
				}
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.get("cars/carsListForPublish/", req -> {
			JSONArray ret = new JSONArray();
			for (JSONObject car : Db.newest(s.db.where("cars", "userId", req.suffix))) {
				if (car.optInt("checkStatus") == 1) {
					ret.put(carView(s, req, car));
				}
			}
			return ret;
		});
		s.review("truck", (req, id, pass, reason) -> {
			JSONObject car = s.db.need("cars", id, "车辆不存在！");
			if (car.optInt("checkStatus") != 2) {
				throw new Refusal("该车辆不在待审核状态");
			}
			car.put("checkStatus", pass ? 1 : 0);
			car.put("checkReason", pass || reason == null ? "" : reason);
			String plate = car.optString("licensePlateHead");
			Identity.message(s, car.get("userId"), pass ? "您的车辆" + plate + "已审核通过。"
					: "您的车辆" + plate + "审核未通过：" + car.getString("checkReason"));
		});

		// ************************************************** truck sources
		s.rest.post("carsource/save/v2", req -> {
			JSONObject user = s.db.need("users", req.need("belongUserId"), "用户不存在！");
			if (user.optInt("checkStatus") != 1) {
				throw new Refusal("身份信息认证通过后才能发布车源！");
			}
			JSONArray provinces = req.body.optJSONArray("provinceTo");
			JSONArray cities = req.body.optJSONArray("cityTo");
			JSONArray districts = req.body.optJSONArray("districtTo");
			if (provinces == null || provinces.length() == 0 || cities == null || districts == null
					|| cities.length() != provinces.length() || districts.length() != provinces.length()) {
				throw new Refusal("请选择到达地址！");
			}
			type(s, "cargoTypes", req.need("cargoTypeIds"));
			type(s, "carTypes", req.need("carTypeId"));
			long time = Db.date(req.need("beloadedCargoAbleTime"));
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject row = new JSONObject();
				row.put("belongUserId", user.get("id"));
				row.put("provinceFrom", req.need("provinceFrom"));
				row.put("cityFrom", req.need("cityFrom"));
				row.put("districtFrom", text(req.param("districtFrom")));
				row.put("provinceTo", provinces.getString(i));
				row.put("cityTo", cities.getString(i));
				row.put("districtTo", districts.getString(i));
				row.put("cargoTypeIds", req.param("cargoTypeIds"));
				row.put("carTypeId", req.param("carTypeId"));
				row.put("carId", text(req.param("carId")));
				row.put("beloadedCargoAbleTime", time);
				if (req.param("freight") != null) {
					row.put("freight", req.param("freight"));
				}
				row.put("carNum", text(req.param("carNum")));
				row.put("isRepeal", 0);
				s.db.insert("carsources", row);
			}
			return null;
		});
		s.rest.get("carsource/getMyCarSourceList", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject t : Db.newest(s.db.where("carsources", "belongUserId", req.need("userId")))) {
				rows.add(sourceView(s, req, t));
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.get("carsource/repeal/", req -> {
			JSONObject t = s.db.need("carsources", req.suffix, "车源不存在！");
			if (t.optInt("isRepeal") == 1) {
				throw new Refusal("该车源已撤销！");
			}
			t.put("isRepeal", 1);
			return null;
		});
		s.rest.get("carsource/del/", req -> {
			for (String id : req.suffix.split(",")) {
				s.db.delete("carsources", id);
			}
			return null;
		});
		s.rest.get("carsource/getAll", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject t : Db.newest(s.db.table("carsources"))) {
				if (t.optInt("isRepeal") == 0 && t.optInt("isOrdered") == 0
						&& match(req, t, "provinceFrom", "cityFrom", "districtFrom")
						&& match(req, t, "provinceTo", "cityTo", "districtTo") && match(req, t, "carTypeId")) {
					rows.add(sourceView(s, req, t));
				}
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.post("sourceCalledRecords/saveCarSource",
				req -> Goods.saveCall(s, req, "carsources", "carSourceId", "carSourceCalls", "车源不存在！"));

		// ************************************************** drivers
		s.rest.get("driver/list", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject d : Db.newest(s.db.where("drivers", "userId", req.need("userId")))) {
				rows.add(person(d));
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.post("driver/addDriver", req -> {
			// id: the carrier adding the driver (the app sends the current userId under "id")
			String userId = req.need("id");
			s.db.need("users", userId, "用户不存在！");
			String mobile = mobile(req);
			String realName = req.need("realName");
			for (JSONObject d : s.db.where("drivers", "userId", userId)) {
				if (mobile.equals(d.optString("mobile"))) {
					throw new Refusal("该手机号的司机已添加！");
				}
			}
			JSONObject d = new JSONObject();
			d.put("userId", userId);
			d.put("realName", realName);
			d.put("mobile", mobile);
			s.db.insert("drivers", d);
			return null;
		});
		s.rest.get("driver/del/", req -> {
			for (String id : req.suffix.split(",")) {
				s.db.delete("drivers", id);
			}
			return null;
		});

		// ************************************************** company admins
		s.rest.get("companyAdmin/getAll/", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject u : Db.newest(s.db.where("users", "belongCompanyId", req.suffix))) {
				if (u.optBoolean("companyAdmin")) {
					rows.add(person(u));
				}
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.get("companyAdmin/sendAuthCode", req -> {
			s.db.need("companies", req.need("belongCompanyId"), "企业不存在！");
			s.sendCode(newMobile(s, req));
			return null;
		});
		s.rest.post("companyAdmin/save/v2", req -> {
			JSONObject company = s.db.need("companies", req.need("belongCompanyId"), "企业不存在！");
			String mobile = newMobile(s, req);
			String realName = req.need("realName");
			s.takeCode(mobile, req.need("checkCode"));
			JSONObject user = new JSONObject();
			user.put("userType", company.optInt("userType") == 1 ? 6 : 7);
			user.put("mobile", mobile);
			user.put("realName", realName);
			user.put("checkStatus", 1);
			user.put("belongCompanyId", company.get("id"));
			user.put("companyAdmin", true);
			s.db.insert("users", user);
			return null;
		});
		s.rest.get("companyAdmin/delete/", req -> {
			String[] parts = req.suffix.split("/", 2);
			if (parts.length < 2) {
				throw new Refusal("缺少参数：ids");
			}
			for (String id : parts[1].split(",")) {
				JSONObject u = s.db.find("users", id);
				if (u != null && u.optBoolean("companyAdmin") && parts[0].equals(u.optString("belongCompanyId"))) {
					s.db.delete("users", id);
				}
			}
			return null;
		});
	}

	/** Checks and copies what cars/saveCars and cars/updateCars send; self is the truck being changed. */
	private static void carFields(Server s, Req req, JSONObject car, Object self) throws Exception {
		String head = req.need("licensePlateHead");
		String tail = text(req.param("licensePlateTail"));
		if (!head.matches(PLATE) || !("".equals(tail) || tail.matches(PLATE))) {
			throw new Refusal("车牌号格式不正确！");
		}
		for (JSONObject other : s.db.where("cars", "licensePlateHead", head)) {
			if (!String.valueOf(other.get("id")).equals(String.valueOf(self))) {
				throw new Refusal("该车牌号的车辆已添加！");
			}
		}
		type(s, "carTypes", req.need("carTypeId"));
		String len = text(req.param("carLength"));
		if (!"".equals(len)) {
			number(len, "车长");
		}
		car.put("licensePlateHead", head);
		car.put("licensePlateTail", tail);
		car.put("carLength", len);
		car.put("carTypeId", req.param("carTypeId"));
		car.put("weightTon", number(req.need("weightTon"), "载重"));
		car.put("spaceStere", number(req.need("spaceStere"), "承货空间"));
		for (String k : PHOTOS) {
			car.put(k, req.need(k));
			car.put(k + "Small", req.need(k + "Small"));
		}
	}

	/** A truck as the app reads it: the row, its type's name and each photo as a full address. */
	private static JSONObject carView(Server s, Req req, JSONObject car) throws Exception {
		JSONObject v = new JSONObject(car.toString());
		v.put("carTypeName", typeName(s, car.optString("carTypeId")));
		for (String k : PHOTOS) {
			v.put(k + "Url", Server.fileUrl(req, car.optString(k)));
			v.put(k + "SmallUrl", Server.fileUrl(req, car.optString(k + "Small")));
		}
		return v;
	}

	/**
	 * A truck source as the lists read it: the row with its publisher's contact and pictures, and
	 * its truck's plates and sizes.
	 */
	static JSONObject sourceView(Server s, Req req, JSONObject t) throws Exception {
		JSONObject r = new JSONObject(t.toString());
		JSONObject user = s.db.find("users", t.optString("belongUserId"));
		JSONObject u = user == null ? new JSONObject() : Account.userView(s, req, user);
		String person = u.optString("realName");
		r.put("contactPerson", "".equals(person) ? u.optString("companyName") : person);
		r.put("contactMobile", u.optString("mobile"));
		r.put("userType", u.optInt("userType"));
		r.put("belongCompanyId", u.optString("belongCompanyId"));
		r.put("faceUrlSmallShow", u.optString("faceUrlSmallShow"));
		r.put("companyLogoSmallShow", u.optString("logoSmallShow"));
		JSONObject car = s.db.find("cars", t.optString("carId"));
		for (String k : CAR) {
			r.put(k, car == null ? "" : car.optString(k));
		}
		return r;
	}

	/** A driver or an admin as the lists read them. */
	private static JSONObject person(JSONObject row) throws Exception {
		JSONObject v = new JSONObject();
		v.put("id", row.get("id"));
		v.put("realName", row.optString("realName"));
		v.put("mobile", row.optString("mobile"));
		return v;
	}

	/**
	 * Each level the hall sends must equal the row's; a level not sent (or "不限") matches all, and so
	 * does a row's level "不限" with all below it (a truck to 江苏省/不限 goes to any city there).
	 */
	private static boolean match(Req req, JSONObject row, String... keys) {
		for (String k : keys) {
			if (ANY.equals(row.optString(k))) {
				return true;
			}
			String want = req.param(k);
			if (want != null && !"".equals(want) && !ANY.equals(want) && !want.equals(row.optString(k))) {
				return false;
			}
		}
		return true;
	}

	/** The ids (one, or a ",a,b," list) must all be in the reference list. */
	private static void type(Server s, String list, String ids) throws Exception {
		JSONArray types = s.data.getJSONArray(list);
		for (String id : ids.split(",")) {
			if (!"".equals(id) && "".equals(typeName(types, id))) {
				throw new Refusal("没有这种类型：" + id);
			}
		}
	}

	private static String typeName(Server s, String id) throws Exception {
		return typeName(s.data.getJSONArray("carTypes"), id);
	}

	private static String typeName(JSONArray types, String id) throws Exception {
		for (int i = 0; i < types.length(); i++) {
			if (types.getJSONObject(i).optString("id").equals(id)) {
				return types.getJSONObject(i).getString("name");
			}
		}
		return "";
	}

	/** A positive number of at most two decimals and below 1000, kept as the text sent. */
	private static String number(String n, String what) throws Refusal {
		if (!n.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(n) <= 0 || Double.parseDouble(n) >= 1000) {
			throw new Refusal(what + "格式不正确！");
		}
		return n;
	}

	private static String mobile(Req req) throws Refusal {
		String mobile = req.need("mobile");
		if (!mobile.matches(MOBILE)) {
			throw new Refusal("手机号码格式不正确！");
		}
		return mobile;
	}

	/** An admin's number: well formed and not signed up yet (it becomes the admin's login). */
	private static String newMobile(Server s, Req req) throws Refusal {
		String mobile = mobile(req);
		if (s.db.first("users", "mobile", mobile) != null) {
			throw new Refusal("该手机号已注册，不能添加为管理员！");
		}
		return mobile;
	}

	private static String text(String v) {
		return v == null ? "" : v.trim();
	}

}
