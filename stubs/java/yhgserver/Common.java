package yhgserver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement server module: reference data and the rest of the start. The cache flags
 * (cacheplace/data), ad banners (ad5/getAll, their images under /files/), cargo and car types,
 * provinces and cities, the latest version and its package (stubs/files/, under /files/), feedback, the undone order counts per status, and the
 * web pages (agreements, download page). Reference data comes from stubs/data.json.
 * <p>
 * Tables: "feedback" {id, userId, content, createTime}; "orders" (filled by the orders module) is
 * read here by cargoUserId, carUserId, carCompanyId, cargoCompanyId, orderStatus,
 * cargoUserCommentStatus and carUserCommentStatus.
 */
public class Common {

	static void install(Server s) throws Exception {
		JSONObject data = s.data;
		JSONArray ads = data.getJSONArray("ads");
		for (int i = 0; i < ads.length(); i++) {
			keepFile(s, ads.getJSONObject(i).getString("image"), "image/png");
		}

		// the latest version's package (stubs/files: a stand-in file, refused by the app's signature check)
		String apk = data.getJSONObject("version").getString("updateUrl").replace("/files/", "");
		s.putFile(apk, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get("stubs", "files", apk)));
		s.rest.get("cacheplace/data", req -> data.getJSONObject("versions"));
		s.rest.get("ad5/getAll", req -> {
			JSONArray ret = new JSONArray();
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = new JSONObject();
				ad.put("adUrl", url(req, ads.getJSONObject(i).getString("adUrl")));
				ad.put("imageUrl", Server.fileUrl(req, ads.getJSONObject(i).getString("image")));
				ret.put(ad);
			}
			return ret;
		});
		s.rest.get("sys/cargoType", req -> data.getJSONArray("cargoTypes"));
		s.rest.get("sys/carType", req -> data.getJSONArray("carTypes"));
		s.rest.get("common/provinceAndCity", req -> data.getJSONArray("provinceAndCity"));
		s.rest.get("version/latest/android", req -> {
			JSONObject v = new JSONObject(data.getJSONObject("version").toString());
			v.put("updateUrl", url(req, v.getString("updateUrl")));
			return v;
		});
		s.rest.post("common/feedback", req -> {
			s.db.need("users", req.need("userId"), "用户不存在！");
			JSONObject row = new JSONObject();
			row.put("userId", req.need("userId"));
			row.put("content", req.need("content"));
			s.db.insert("feedback", row);
			return null;
		});
		s.rest.get("order/getUndoneOrderCounts/cargo/",
				req -> counts(s.db.where("orders", "cargoUserId", req.suffix), "cargoUserCommentStatus"));
		s.rest.get("order/getUndoneOrderCounts/car/",
				req -> counts(s.db.where("orders", "carUserId", req.suffix), "carUserCommentStatus"));
		// a company's orders: a team's by carCompanyId, a goods company's by cargoCompanyId
		s.rest.get("order/getUndoneOrderCountsForCompany/", req -> {
			JSONObject car = counts(s.db.where("orders", "carCompanyId", req.suffix), "carUserCommentStatus");
			JSONObject cargo = counts(s.db.where("orders", "cargoCompanyId", req.suffix), "cargoUserCommentStatus");
			for (String k : new String[] { "orderedWaitConfirm", "confirmedWaitSign", "signedWaitPay", "tradeSuccess" }) {
				car.put(k, "".equals(req.suffix) ? 0 : car.getInt(k) + cargo.getInt(k));
			}
			return car;
		});

		s.web.get("contract/show", req -> {
			JSONObject c = data.getJSONObject("contracts").optJSONObject(String.valueOf(req.param("num")));
			if (c == null) {
				return Server.Raw.html(page("化运宝", "<p>没有这份协议。</p>"));
			}
			StringBuilder body = new StringBuilder("<h3>" + c.getString("title") + "</h3>");
			JSONArray ps = c.getJSONArray("paragraphs");
			for (int i = 0; i < ps.length(); i++) {
				body.append("<p>").append(ps.getString(i)).append("</p>");
			}
			return Server.Raw.html(page(c.getString("title"), body.toString()));
		});
		s.web.get("version/queryDownloadUrl", req -> {
			JSONObject v = data.getJSONObject("version");
			return Server.Raw.html(page("化运宝下载", "<h3>化运宝 Android 版</h3><p>最新版本：" + v.getString("version")
					+ "</p><p><a href=\"" + url(req, v.getString("updateUrl")) + "\">下载安装包</a></p>"));
		});
	}

	/**
	 * Orders still waiting on someone, by status: 10 ordered, 20 confirmed, 30 signed; and 40
	 * (trade success) while this side has not rated it yet (its comment status is 0).
	 */
	private static JSONObject counts(List<JSONObject> orders, String commentKey) throws Exception {
		int[] n = new int[4];
		for (JSONObject o : orders) {
			int st = o.optInt("orderStatus");
			if (st == 10 || st == 20 || st == 30 || (st == 40 && o.optInt(commentKey) == 0)) {
				n[st / 10 - 1]++;
			}
		}
		JSONObject ret = new JSONObject();
		ret.put("orderedWaitConfirm", n[0]);
		ret.put("confirmedWaitSign", n[1]);
		ret.put("signedWaitPay", n[2]);
		ret.put("tradeSuccess", n[3]);
		return ret;
	}

	/** A path on this server ("/…") made absolute; other text as it is. */
	private static String url(Req req, String u) {
		return u.startsWith("/") ? req.base + u : u;
	}

	/** Keeps stubs/img/name as a file served at /files/name. */
	private static void keepFile(Server s, String name, String type) throws Exception {
		s.putFile(name, type, Files.readAllBytes(Paths.get("stubs", "img", name)));
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + title
				+ "</title></head><body>" + body + "</body></html>";
	}
}
