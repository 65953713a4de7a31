package yhgserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Replacement server module: orders and their ratings. A goods owner orders from a quote or a truck
 * source (order/create); the carrier confirms it with a truck and a driver (order/confirm); the goods
 * owner cancels it while unconfirmed (order/cancel), signs for it (order/sign) and pays it
 * (order/pay); then each side rates the other once (comment/saveOrderComment). The lists are
 * order/getOrders/cargo/{userId} and order/getOrders/car/{userId}, by status; Common counts the
 * undone ones. Statuses as the app's OrderStatusEnum: 10 ordered, 20 confirmed, 30 signed, 40 done,
 * 50 expired, 60 cancelled; they move only by these calls.
 * <p>
 * Tables: "orders" {id, cargoUserId, carUserId, cargoCompanyId, carCompanyId ("" for none),
 * cargoSourceId ("" for none), provinceFrom … districtTo, loadDate, arrivalDate (epoch ms),
 * cargoName, cargoTypeId, freight, freightType (1 per ton, 2 whole truck), cargoWeightTon,
 * proportion, orderAmount, carrierPerson, carrierMobile, clientPerson, clientMobile, optional
 * carrierCompany, carrierCompanyAddress, clientCompany, clientCompanyAddress, carId,
 * licensePlateHead, licensePlateTail, carWeightTon, carTypeId, carSpaceStere, carLength,
 * driverName, driverMobile, orderStatus, cargoUserCommentStatus, carUserCommentStatus (1 rated),
 * createTime}; "comments" {id, orderId, type ("cargo": the goods owner rates the carrier, "car":
 * the carrier rates the goods owner), commentUserId, beCommentedUserId (read by Identity), starLevel (1–5), content,
 * createTime}. Reads "users", "cargosources" and "quotes" (Goods) and, when there, "cars" (Truck).
 */
public class Orders {

	private static final String[] TEXT = { "provinceFrom", "provinceTo", "cargoName", "cargoTypeId", "proportion",
			"carrierMobile", "clientMobile" };
	private static final String[] OPTIONAL = { "cityFrom", "districtFrom", "cityTo", "districtTo", "carrierPerson",
			"clientPerson", "carrierCompany", "carrierCompanyAddress", "clientCompany",
			"clientCompanyAddress", "carId", "licensePlateHead", "licensePlateTail", "carWeightTon", "carTypeId",
			"carSpaceStere", "carLength" };

	static void install(Server s) {
		s.rest.post("order/create", req -> {
			JSONObject cargoUser = s.db.need("users", req.need("cargoUserId"), "用户不存在！");
			JSONObject carUser = s.db.need("users", req.need("carUserId"), "承运方不存在！");
			if (cargoUser.get("id").equals(carUser.get("id"))) {
				throw new Refusal("不能给自己下单！");
			}
			JSONObject o = new JSONObject();
			o.put("cargoUserId", cargoUser.get("id"));
			o.put("carUserId", carUser.get("id"));
			o.put("cargoCompanyId", cargoUser.optString("belongCompanyId"));
			String carCompanyId = req.param("carCompanyId");
			o.put("carCompanyId", carCompanyId == null ? carUser.optString("belongCompanyId") : carCompanyId);
			String sourceId = req.param("cargoSourceId");
			JSONObject source = null;
			if (sourceId != null && !"".equals(sourceId)) {
				source = s.db.need("cargosources", sourceId, "该货源已删除！");
				if (!String.valueOf(source.get("belongUserId")).equals(String.valueOf(cargoUser.get("id")))) {
					throw new Refusal("只能用自己的货源下单！");
				}
				if (source.optInt("isRepeal") != 0 || source.optInt("isOrdered") != 0) {
					throw new Refusal("该货源已撤销或已下单！");
				}
			}
			for (String k : TEXT) {
				o.put(k, req.need(k));
			}
			for (String k : OPTIONAL) {
				o.put(k, req.param(k) == null ? "" : req.param(k));
			}
			o.put("cargoSourceId", source == null ? "" : source.get("id"));
			o.put("loadDate", Db.date(req.need("loadDate")));
			o.put("arrivalDate", Db.date(req.need("arrivalDate")));
			int freightType = req.intParam("freightType", 1);
			BigDecimal freight = number(req.need("freight"), "运价");
			BigDecimal weight = number(req.need("cargoWeightTon"), "货物重量");
			o.put("freight", req.need("freight"));
			o.put("freightType", freightType);
			o.put("cargoWeightTon", req.need("cargoWeightTon"));
			BigDecimal amount = freightType == 2 ? freight : freight.multiply(weight);
			o.put("orderAmount", amount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
			o.put("driverName", "");
			o.put("driverMobile", "");
			o.put("orderStatus", 10);
			o.put("cargoUserCommentStatus", 0);
			o.put("carUserCommentStatus", 0);
			s.db.insert("orders", o);
			if (source != null) {
				source.put("isOrdered", 1);
			}
			return null;
		});
		s.rest.get("order/getOrders/cargo/", req -> list(s, req, "cargoUserId", "cargoCompanyId"));
		s.rest.get("order/getOrders/car/", req -> list(s, req, "carUserId", "carCompanyId"));

		// 车方确认：选车和司机
		s.rest.post("order/confirm", req -> {
			JSONObject o = order(s, req, 10);
			String driverName = req.need("driverName");
			String driverMobile = req.need("driverMobile");
			if (!driverMobile.matches("1[3-9]\\d{9}")) {
				throw new Refusal("司机手机号码格式不正确！");
			}
			String carId = req.need("carId");
			JSONObject car = s.db.find("cars", carId);
			if (car != null) {
				o.put("carId", car.get("id"));
				for (String k : new String[] { "licensePlateHead", "licensePlateTail", "carTypeId", "carLength" }) {
					o.put(k, car.optString(k));
				}
				o.put("carWeightTon", car.optString("weightTon"));
				o.put("carSpaceStere", car.optString("spaceStere"));
			} else {
				o.put("carId", carId);
			}
			o.put("driverName", driverName);
			o.put("driverMobile", driverMobile);
			o.put("orderStatus", 20);
			return null;
		});
		// 货方：取消（未确认时）、签收、支付
		s.rest.post("order/cancel", req -> {
			JSONObject o = order(s, req, 10);
			o.put("orderStatus", 60);
			JSONObject source = s.db.find("cargosources", o.opt("cargoSourceId"));
			if (source != null) {
				source.put("isOrdered", 0);
			}
			return null;
		});
		s.rest.post("order/sign", req -> {
			order(s, req, 20).put("orderStatus", 30);
			return null;
		});
		s.rest.post("order/pay", req -> {
			order(s, req, 30).put("orderStatus", 40);
			return null;
		});

		s.rest.post("comment/saveOrderComment", req -> {
			JSONObject o = s.db.need("orders", req.need("orderNum"), "订单不存在！");
			String type = req.need("type");
			String side = "cargo".equals(type) ? "cargoUserId" : "car".equals(type) ? "carUserId" : null;
			if (side == null) {
				throw new Refusal("评论类型错误！");
			}
			String other = "cargo".equals(type) ? "carUserId" : "cargoUserId";
			if (!req.need("commentUserId").equals(o.optString(side))
					|| !req.need("beCommentedUserId").equals(o.optString(other))) {
				throw new Refusal("您不是该订单的交易方！");
			}
			if (o.optInt("orderStatus") != 40) {
				throw new Refusal("订单完成后才能评论！");
			}
			String status = type + "UserCommentStatus";
			if (o.optInt(status) != 0) {
				throw new Refusal("您已经评论过对方了");
			}
			int star = req.intParam("starLevel", 0);
			if (star < 1 || star > 5) {
				throw new Refusal("您还没有评分！");
			}
			String content = req.param("content") == null ? "" : req.param("content").trim();
			if (!"".equals(content) && content.length() < 5) {
				throw new Refusal("评价信息不能少于五个字！");
			}
			JSONObject c = new JSONObject();
			c.put("orderId", o.get("id"));
			c.put("type", type);
			c.put("commentUserId", o.get(side));
			c.put("beCommentedUserId", o.get(other));
			c.put("starLevel", star);
			c.put("content", content);
			s.db.insert("comments", c);
			o.put(status, 1);
			return null;
		});
	}

	/**
	 * The order the call names, when its ids are the order's own and it is in the status the call
	 * moves it from; refused otherwise.
	 */
	private static JSONObject order(Server s, Req req, int from) throws Exception {
		JSONObject o = s.db.need("orders", req.need("orderId"), "订单不存在！");
		if (!req.need("cargoUserId").equals(o.optString("cargoUserId"))
				|| !req.need("carUserId").equals(o.optString("carUserId"))) {
			throw new Refusal("您不是该订单的交易方！");
		}
		if (o.optInt("orderStatus") != from) {
			throw new Refusal("订单状态已变化，请刷新后再试！");
		}
		return o;
	}

	/**
	 * One side's orders, newest first: the user's own, or for a company's admin (6, 7) its
	 * company's; status 10/20/30/40 as it is, 0 (其它) for expired and cancelled.
	 */
	private static JSONObject list(Server s, Req req, String userKey, String companyKey) throws Exception {
		JSONObject user = s.db.need("users", req.suffix, "用户不存在！");
		int type = user.optInt("userType");
		String company = user.optString("belongCompanyId");
		int status = req.intParam("status", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject o : s.db.table("orders")) {
			boolean mine = (type == 6 || type == 7) && !"".equals(company) ? company.equals(o.optString(companyKey))
					: o.optString(userKey).equals(user.optString("id"));
			int st = o.optInt("orderStatus");
			if (mine && (status == -1 || st == status || (status == 0 && (st == 50 || st == 60)))) {
				rows.add(o);
			}
		}
		return Db.page(Db.newest(rows), req.param("page"));
	}

	private static BigDecimal number(String v, String name) throws Refusal {
		try {
			BigDecimal d = new BigDecimal(v.trim());
			if (d.signum() > 0) {
				return d;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new Refusal("请正确输入" + name + "！");
	}
}
