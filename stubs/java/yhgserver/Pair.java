package yhgserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement server module: auto-pairing and the steam-cleaning points. A carrier's lines
 * (autopickcargo/list, save, del/{ids}) with the count of live goods sources each matches, and
 * those sources (autopickcargo/cargolist); a goods owner's sources with the count of matching truck
 * sources (carsource/getSimpleCargoSourceList) and those trucks (carsource/getAutoCarSourceList);
 * the steam-cleaning points by province and city (common/steamPotPlace, from stubs/data.json's
 * "steamPotPlaces").
 * <p>
 * Tables: "autopickcargo" {id, publishUserId, fromCity, toCity ("不限" = any), createTime}. Read
 * here: the goods module's "cargosources" (belongUserId, cityFrom, cityTo, isRepeal, isOrdered) and
 * the truck module's "carsources" (belongUserId, cityFrom, provinceTo, cityTo ("不限" = any city of
 * provinceTo), isRepeal, isOrdered); a source
 * is live while it is neither repealed nor ordered. Rows come back in those modules' shapes
 * (cargosource/hall's, carsource/getAll's). Rows are listed newest first.
 */
public class Pair {

	private static final String ANY = "不限";

	static void install(Server s) throws Exception {
		s.rest.get("autopickcargo/list", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject line : Db.newest(s.db.where("autopickcargo", "publishUserId", req.need("publishUserId")))) {
				JSONObject r = new JSONObject(line.toString());
				r.put("pickNum", goodsFor(s, line).size());
				rows.add(r);
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.post("autopickcargo/save", req -> {
			s.db.need("users", req.need("publishUserId"), "用户不存在！");
			JSONObject line = new JSONObject();
			line.put("publishUserId", req.need("publishUserId"));
			line.put("fromCity", req.need("fromCity"));
			line.put("toCity", req.param("toCity") == null || "".equals(req.param("toCity")) ? ANY : req.param("toCity"));
			s.db.insert("autopickcargo", line);
			return null;
		});
		s.rest.get("autopickcargo/del/", req -> {
			for (String id : req.suffix.split(",")) {
				s.db.delete("autopickcargo", id.trim());
			}
			return null;
		});
		s.rest.get("autopickcargo/cargolist", req -> {
			JSONObject line = s.db.need("autopickcargo", req.need("id"), "该线路不存在！");
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject g : goodsFor(s, line)) {
				rows.add(Goods.view(s, req, g));
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.get("carsource/getSimpleCargoSourceList", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject g : Db.newest(s.db.where("cargosources", "belongUserId", req.need("userId")))) {
				if (live(g)) {
					JSONObject r = Goods.view(s, req, g);
					r.put("totalCarSources", trucksFor(s, g.optString("cityFrom"), g.optString("cityTo")).size());
					rows.add(r);
				}
			}
			return Db.page(rows, req.param("page"));
		});
		s.rest.get("carsource/getAutoCarSourceList", req -> {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject t : trucksFor(s, req.need("cityFrom"), req.need("cityTo"))) {
				rows.add(Truck.sourceView(s, req, t));
			}
			return Db.page(rows, req.param("page"));
		});
		JSONArray places = s.data.getJSONArray("steamPotPlaces");
		s.rest.get("common/steamPotPlace", req -> {
			String province = req.param("province");
			String city = req.param("city");
			List<JSONObject> rows = new ArrayList<>();
			for (int i = 0; i < places.length(); i++) {
				JSONObject p = places.getJSONObject(i);
				if ((province == null || province.equals(p.getString("province")))
						&& (city == null || city.equals(p.getString("city")))) {
					rows.add(p);
				}
			}
			return Db.page(rows, req.param("page"));
		});
	}

	/** The live goods sources a line matches: same from-city, and same to-city unless "不限". */
	private static List<JSONObject> goodsFor(Server s, JSONObject line) {
		String to = line.optString("toCity");
		List<JSONObject> ret = new ArrayList<>();
		for (JSONObject g : Db.newest(s.db.where("cargosources", "cityFrom", line.optString("fromCity")))) {
			if (live(g) && (ANY.equals(to) || to.equals(g.optString("cityTo")))) {
				ret.add(g);
			}
		}
		return ret;
	}

	/**
	 * The live truck sources going from one city to the other, or to the other's province with city
	 * "不限", as lines take it.
	 */
	private static List<JSONObject> trucksFor(Server s, String cityFrom, String cityTo) throws Exception {
		String provinceTo = province(s, cityTo);
		List<JSONObject> ret = new ArrayList<>();
		for (JSONObject t : Db.newest(s.db.where("carsources", "cityFrom", cityFrom))) {
			String to = t.optString("cityTo");
			if ((cityTo.equals(to) || ANY.equals(to) && t.optString("provinceTo").equals(provinceTo)) && live(t)) {
				ret.add(t);
			}
		}
		return ret;
	}

	/** The province the city is in, from the reference data's provinces and cities; "" when none. */
	private static String province(Server s, String city) throws Exception {
		JSONArray provinces = s.data.getJSONArray("provinceAndCity");
		for (int i = 0; i < provinces.length(); i++) {
			JSONArray cities = provinces.getJSONObject(i).getJSONArray("areaCitys");
			for (int j = 0; j < cities.length(); j++) {
				if (city.equals(cities.getJSONObject(j).getString("cityName"))) {
					return provinces.getJSONObject(i).getString("provinceName");
				}
			}
		}
		return "";
	}

	private static boolean live(JSONObject g) {
		return g.optInt("isRepeal") == 0 && g.optInt("isOrdered") == 0;
	}

}
