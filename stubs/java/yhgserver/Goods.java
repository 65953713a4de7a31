package yhgserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement server module: goods sources and quotes. A goods owner publishes sources
 * (cargosource/save), lists its own (cargosource/list), revokes (cargosource/undo/{id}) and deletes
 * them (cargosource/del/{ids}); carriers browse the hall (cargosource/hall), report calls
 * (sourceCalledRecords/saveCargoSource) and quote once per source (quote/isquote, quote/save); a
 * carrier's quoted goods (quote/list) and who quoted on a source (quote/operator).
 * <p>
 * The app sends a save's destinations as parallel arrays provinceTo/cityTo/districtTo (up to five)
 * and its dates as "yyyy-MM-dd", while every reader (hall, lists, details, copy) reads one
 * destination per row as single strings and the dates as epoch ms. So a save stores one source per
 * destination, each a whole source of its own (found by its destination in the hall, quoted and
 * ordered on its own), with the dates as epoch ms.
 * <p>
 * Tables: "cargosources" {id, belongUserId, provinceFrom, cityFrom, districtFrom, provinceTo,
 * cityTo, districtTo, cargoTypeId (an id, or null for none), carTypeId, cargoName, proportion,
 * weightTon, freight ("" for none), loadCargoAbleTime, arriveTime (epoch ms), payType, isRepeal
 * (1 revoked), isOrdered (1 ordered: set by the orders module), quotationNum, createTime};
 * "quotes" {id, quoteUserId, cargoSourceId, quote, createTime}; "cargoCalls" {id, callUserId,
 * cargoSourceId, callMobile, createTime}. A source as the app reads it also carries its publisher's
 * contactPerson, contactMobile, userType, belongCompanyId, logoSmallShow and faceUrlSmallShow.
 */
public class Goods {

	static void install(Server s) {
		s.rest.post("cargosource/save", req -> {
			JSONObject user = s.db.need("users", req.need("belongUserId"), "用户不存在！");
			if (user.optInt("checkStatus") != 1) {
				throw new Refusal("身份信息认证通过后才能发布货源！");
			}
			String cargoName = req.need("cargoName");
			if (cargoName.length() > 10) {
				throw new Refusal("货物名称不能超过10个字！");
			}
			JSONArray provinceTo = list(req, "provinceTo");
			JSONArray cityTo = list(req, "cityTo");
			JSONArray districtTo = list(req, "districtTo");
			if (provinceTo.length() == 0 || provinceTo.length() > 5 || cityTo.length() != provinceTo.length()
					|| districtTo.length() != provinceTo.length()) {
				throw new Refusal("请选择到达地址！");
			}
			JSONObject base = new JSONObject();
			base.put("belongUserId", user.get("id"));
			for (String k : new String[] { "provinceFrom", "cityFrom", "districtFrom", "carTypeId", "proportion" }) {
				base.put(k, req.need(k));
			}
			base.put("cargoName", cargoName);
			String cargoTypeId = req.param("cargoTypeId");
			base.put("cargoTypeId", cargoTypeId == null || "".equals(cargoTypeId) ? JSONObject.NULL : cargoTypeId);
			base.put("weightTon", req.param("weightTon") == null ? "" : req.param("weightTon"));
			String freight = req.param("freight") == null ? "" : req.param("freight");
			if (!"".equals(freight) && Double.parseDouble(freight) > 10000) {
				throw new Refusal("意向运价不能超过10000元/吨！");
			}
			base.put("freight", freight);
			base.put("loadCargoAbleTime", Db.date(req.need("loadCargoAbleTime")));
			base.put("arriveTime", Db.date(req.need("arriveTime")));
			base.put("payType", req.intParam("payType", 3));
			base.put("isRepeal", 0);
			base.put("isOrdered", 0);
			base.put("quotationNum", 0);
			for (int i = 0; i < provinceTo.length(); i++) {
				JSONObject row = new JSONObject(base.toString());
				row.put("provinceTo", provinceTo.getString(i));
				row.put("cityTo", cityTo.getString(i));
				row.put("districtTo", districtTo.getString(i));
				s.db.insert("cargosources", row);
			}
			return null;
		});

		// the user's own sources, newest first; ChooseGoodsActivity filters by isRepeal and isOrdered
		s.rest.get("cargosource/list", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject row : Db.newest(s.db.where("cargosources", "belongUserId", req.need("userId")))) {
				if (same(row, req, "isRepeal") && same(row, req, "isOrdered")) {
					rows.add(view(s, req, row));
				}
			}
			return Db.page(rows, req.param("page"));
		});

		// live sources (not revoked, not ordered; deleted ones are gone), by the levels given and the truck type
		s.rest.get("cargosource/hall", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject row : Db.newest(s.db.table("cargosources"))) {
				if (row.optInt("isRepeal") == 0 && row.optInt("isOrdered") == 0 && same(row, req, "provinceFrom")
						&& same(row, req, "cityFrom") && same(row, req, "districtFrom") && same(row, req, "provinceTo")
						&& same(row, req, "cityTo") && same(row, req, "districtTo") && same(row, req, "carTypeId")) {
					rows.add(view(s, req, row));
				}
			}
			return Db.page(rows, req.param("page"));
		});

		s.rest.get("cargosource/undo/", req -> {
			s.db.need("cargosources", req.suffix, "货源不存在！").put("isRepeal", 1);
			return null;
		});

		s.rest.get("cargosource/del/", req -> {
			for (String id : req.suffix.split(",")) {
				s.db.delete("cargosources", id.trim());
			}
			return null;
		});

		s.rest.post("sourceCalledRecords/saveCargoSource",
				req -> saveCall(s, req, "cargosources", "cargoSourceId", "cargoCalls", "货源不存在！"));

		s.rest.get("quote/isquote", req -> new JSONObject().put("isQuote",
				quoteOf(s, req.need("quoteUserId"), req.need("cargoSourceId")) != null));

		s.rest.post("quote/save", req -> {
			JSONObject user = s.db.need("users", req.need("quoteUserId"), "用户不存在！");
			JSONObject source = s.db.need("cargosources", req.need("cargoSourceId"), "该货源已删除！");
			if (source.optInt("isRepeal") != 0 || source.optInt("isOrdered") != 0) {
				throw new Refusal("该货源已撤销或已成交，不能报价！");
			}
			if (quoteOf(s, user.get("id"), source.get("id")) != null) {
				throw new Refusal("您已经对该货源报过价了。");
			}
			double quote = req.body.optDouble("quote", Double.NaN);
			if (!(quote > 0 && quote <= 10000)) {
				throw new Refusal("报价须大于零且不超过一万元/吨！");
			}
			JSONObject row = new JSONObject();
			row.put("quoteUserId", user.get("id"));
			row.put("cargoSourceId", source.get("id"));
			row.put("quote", quote);
			s.db.insert("quotes", row);
			source.put("quotationNum", source.optInt("quotationNum") + 1);
			return null;
		});

		// the goods the carrier quoted on: each source as the hall shows it, plus the quote
		s.rest.get("quote/list", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject q : Db.newest(s.db.where("quotes", "quoteUserId", req.need("userId")))) {
				JSONObject source = s.db.find("cargosources", q.get("cargoSourceId"));
				if (source != null) {
					rows.add(view(s, req, source).put("quote", q.get("quote")));
				}
			}
			return Db.page(rows, req.param("page"));
		});

		// who quoted on the source: the quote with its carrier (OrderingActivity reads it as priceInfo)
		s.rest.get("quote/operator", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject q : Db.newest(s.db.where("quotes", "cargoSourceId", req.need("id")))) {
				JSONObject user = s.db.find("users", q.get("quoteUserId"));
				if (user == null) {
					continue;
				}
				JSONObject u = Account.userView(s, req, user);
				JSONObject row = new JSONObject(q.toString());
				for (String k : new String[] { "realName", "companyName", "logoSmallShow", "faceUrlSmallShow", "userType",
						"mobile", "province", "city", "district", "address" }) {
					row.put(k, u.get(k));
				}
				row.put("idcard", user.optString("idcard"));
				row.put("quoteCompanyId", u.get("belongCompanyId"));
				rows.add(row);
			}
			return Db.page(rows, req.param("page"));
		});
	}

	/**
	 * Records a call to a source's contact (goods or truck): callUserId, the source's id under idKey,
	 * and callMobile, in the table calls.
	 */
	static Object saveCall(Server s, Req req, String sources, String idKey, String calls, String missing)
			throws Exception {
		s.db.need("users", req.need("callUserId"), "用户不存在！");
		s.db.need(sources, req.need(idKey), missing);
		JSONObject row = new JSONObject();
		for (String k : new String[] { "callUserId", idKey, "callMobile" }) {
			row.put(k, req.need(k));
		}
		s.db.insert(calls, row);
		return null;
	}

	/** A source as the app reads it: the stored row plus its publisher's contact and pictures. */
	static JSONObject view(Server s, Req req, JSONObject row) throws Exception {
		JSONObject v = new JSONObject(row.toString());
		JSONObject user = s.db.find("users", row.get("belongUserId"));
		if (user != null) {
			JSONObject u = Account.userView(s, req, user);
			String person = u.getString("realName");
			v.put("contactPerson", "".equals(person) ? u.getString("companyName") : person);
			v.put("contactMobile", u.get("mobile"));
			for (String k : new String[] { "userType", "belongCompanyId", "logoSmallShow", "faceUrlSmallShow" }) {
				v.put(k, u.get(k));
			}
		}
		return v;
	}

	/** A parallel-array field of the save as an array (a single string counts as one entry). */
	private static JSONArray list(Req req, String name) throws Refusal {
		JSONArray a = req.body.optJSONArray(name);
		return a != null ? a : new JSONArray().put(req.need(name));
	}

	/** True when the filter is not given ("" or absent) or the row's field has that value. */
	private static boolean same(JSONObject row, Req req, String key) {
		String want = req.param(key);
		return want == null || "".equals(want) || want.equals(String.valueOf(row.opt(key)));
	}

	private static JSONObject quoteOf(Server s, Object userId, Object sourceId) {
		for (JSONObject q : s.db.where("quotes", "quoteUserId", userId)) {
			if (String.valueOf(q.opt("cargoSourceId")).equals(String.valueOf(sourceId))) {
				return q;
			}
		}
		return null;
	}
}
