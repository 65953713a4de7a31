package yhgserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement server module: identity and profile. Photo uploads (file/upload), the user's
 * identification (user/identi, user/queryUserIdenti/{userId}), the card of a user or company
 * (user/getIdenti), a truck owner's truck count and its promotion to a fleet (cars/carCounts/{userId},
 * company/promotion), the application to become a company (company/upgrade/{userId}), the system
 * messages (message/querySysMsgList) and invite codes (user/queryUserInviteCode/{userId}); the
 * operator's review kind "upgrade" (id = the applicant's user id): a pass makes the company and its
 * enterprise account (type 6, named by the applicant's mobile), whose password the SMS print sends,
 * and leaves the applicant's own account as it was.
 * <p>
 * Tables: "uploads" {id, name, smallName, createTime}, the kept files being served at /files/name;
 * "upgrades" {id, userId, companyName, corpName, corpMobile, appInviteCode, province, city,
 * district, address, logo, logoSmall, bizLicenseImage, bizLicenseImageSmall, transportCert,
 * transportCertSmall, checkStatus (0 refused, 1 passed, 2 pending), checkReason, createTime};
 * "messages" {id, userId, content, createTime}. On "users" it keeps realName, idcard, faceUrl,
 * faceUrlSmall, idcardUrl, idcardUrlSmall, idcardHandUrl, idcardHandUrlSmall (kept file names),
 * appInviteCode (the code the user gave) and inviteCode (the user's own); on "companies" corpName
 * and the photos of an upgraded company. Reads "cars" {userId} (the truck module), "orders" and
 * "comments" {beCommentedUserId} (the orders module).
 */
public class Identity {

	private static final String[] PHOTOS = { "faceUrl", "idcardUrl", "idcardHandUrl" };
	private static final String[] COMPANY_PHOTOS = { "logo", "bizLicenseImage", "transportCert" };
	private static final String[] UPGRADE_TEXT = { "companyName", "corpName", "corpMobile", "appInviteCode",
			"province", "city", "district", "address" };
	private static final Random random = new Random();

	static void install(Server s) {
		s.rest.post("file/upload", req -> upload(s, req));
		s.rest.post("user/identi", req -> {
			JSONObject user = s.db.need("users", req.need("id"), "用户不存在！");
			int status = user.optInt("checkStatus");
			if (status == 1 || status == 2) {
				throw new Refusal(status == 1 ? "您的身份信息已认证通过！" : "您的身份信息正在审核中！");
			}
			String realName = req.need("realName");
			String idcard = req.need("idcard");
			if (!realName.matches("[\\u4e00-\\u9fa5]{2,4}")) {
				throw new Refusal("请正确输入您的真实姓名（2至4个汉字）！");
			}
			if (!idcard.matches("\\d{17}[\\dXx]")) {
				throw new Refusal("身份证号格式不正确，请检查并重新输入！");
			}
			for (String k : PHOTOS) {
				req.need(k);
				req.need(k + "Small");
			}
			String code = inviteCode(s, req, user);
			for (String k : PHOTOS) {
				user.put(k, req.need(k));
				user.put(k + "Small", req.need(k + "Small"));
			}
			user.put("realName", realName);
			user.put("idcard", idcard.toUpperCase());
			user.put("appInviteCode", code);
			user.put("checkStatus", 2);
			user.put("checkReason", "");
			return null;
		});
		s.rest.get("user/queryUserIdenti/", req -> queryUserIdenti(s, req));
		s.rest.get("user/getIdenti", req -> getIdenti(s, req));
		s.rest.get("cars/carCounts/", req -> s.db.where("cars", "userId", req.suffix).size());
		s.rest.post("company/promotion", req -> {
			JSONObject user = s.db.need("users", req.need("id"), "用户不存在！");
			if (user.optInt("userType") != 3) {
				throw new Refusal("只有车主才能升级为车队！");
			}
			if (user.optInt("checkStatus") != 1) {
				throw new Refusal("身份信息认证通过后才能升级！");
			}
			if (s.db.where("cars", "userId", user.get("id")).size() < 2) {
				throw new Refusal("请您先添加车辆至2辆或2辆以上，然后再升级为车队！");
			}
			String mobile = user.getString("mobile");
			if (s.db.first("users", "userName", mobile) != null) {
				throw new Refusal("该车队账号已存在！");
			}
			// 车队名为"车队"+手机号：My_Fragment 以去掉前两个字后等于手机号认出所有者
			JSONObject company = new JSONObject();
			company.put("userType", 2);
			company.put("companyName", "车队" + mobile);
			company.put("corpName", user.optString("realName"));
			company.put("corpMobile", mobile);
			for (String k : new String[] { "province", "city", "district", "address", "logoSmall" }) {
				company.put(k, "");
			}
			company.put("checkStatus", 1);
			s.db.insert("companies", company);
			String pwd = String.format("%06d", random.nextInt(1000000));
			user.put("userType", 7);
			user.put("userName", mobile);
			user.put("pwd", pwd);
			user.put("belongCompanyId", company.get("id"));
			System.out.println("[sms] " + mobile + " 车队账号 " + mobile + " 密码 " + pwd);
			message(s, user.get("id"), "您已升级为车队管理员，车队账号为" + mobile + "，密码已发送到您的手机。");
			return null;
		});
		s.rest.post("company/upgrade/", req -> {
			JSONObject user = s.db.need("users", req.suffix, "用户不存在！");
			if (user.optInt("userType") != 3 && user.optInt("userType") != 4) {
				throw new Refusal("您的账号不能升级为企业！");
			}
			if (user.optInt("checkStatus") != 1) {
				throw new Refusal("身份信息认证通过后才能升级！");
			}
			JSONObject up = upgrade(s, user.get("id"));
			if (up != null && up.optInt("checkStatus") == 2) {
				throw new Refusal("您的升级请求正在审核中！");
			}
			if (!req.need("corpMobile").matches("1[3-9]\\d{9}")) {
				throw new Refusal("请正确输入负责人电话！");
			}
			for (String k : new String[] { "companyName", "corpName", "province", "city", "address" }) {
				req.need(k);
			}
			for (String k : COMPANY_PHOTOS) {
				req.need(k);
				req.need(k + "Small");
			}
			String code = inviteCode(s, req, user);
			JSONObject row = up == null ? new JSONObject() : up;
			row.put("userId", user.get("id"));
			for (String k : UPGRADE_TEXT) {
				row.put(k, req.param(k) == null ? "" : req.param(k).trim());
			}
			row.put("appInviteCode", code);
			for (String k : COMPANY_PHOTOS) {
				row.put(k, req.need(k));
				row.put(k + "Small", req.need(k + "Small"));
			}
			row.put("checkStatus", 2);
			row.put("checkReason", "");
			if (up == null) {
				s.db.insert("upgrades", row);
			}
			return null;
		});
		s.rest.get("message/querySysMsgList", req -> {
			return Db.page(Db.newest(s.db.where("messages", "userId", req.need("userId"))), req.param("page"));
		});
		s.rest.get("user/queryUserInviteCode/", req -> {
			JSONObject user = s.db.need("users", req.suffix, "用户不存在！");
			if (!user.has("inviteCode")) {
				String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
				String code;
				do {
					StringBuilder b = new StringBuilder();
					for (int i = 0; i < 6; i++) {
						b.append(chars.charAt(random.nextInt(chars.length())));
					}
					code = b.toString();
				} while (s.db.first("users", "inviteCode", code) != null);
				user.put("inviteCode", code);
			}
			return user.getString("inviteCode");
		});
		s.review("upgrade", (req, id, pass, reason) -> {
			JSONObject up = upgrade(s, id);
			if (up == null || up.optInt("checkStatus") != 2) {
				throw new Refusal("该用户的升级申请不在待审核状态");
			}
			if (!pass && (reason == null || "".equals(reason.trim()))) {
				throw new Refusal("请填写驳回原因");
			}
			JSONObject user = s.db.need("users", id, "用户不存在！");
			String mobile = user.getString("mobile");
			if (pass && s.db.first("users", "userName", mobile) != null) {
				throw new Refusal("该企业账号已存在！");
			}
			up.put("checkStatus", pass ? 1 : 0);
			up.put("checkReason", pass ? "" : reason);
			if (pass) {
				JSONObject company = new JSONObject();
				company.put("userType", 1);
				for (String k : UPGRADE_TEXT) {
					company.put(k, up.getString(k));
				}
				for (String k : COMPANY_PHOTOS) {
					company.put(k, up.getString(k));
					company.put(k + "Small", up.getString(k + "Small"));
				}
				company.put("checkStatus", 1);
				s.db.insert("companies", company);
				// 申请人的账号不变（我的页面读到升级已通过时请其重新登录）；企业管理员用新的企业账号登录
				String pwd = String.format("%06d", random.nextInt(1000000));
				Account.enterpriseUser(s, 6, mobile, pwd, mobile, company.get("id"));
				System.out.println("[sms] " + mobile + " 企业账号 " + mobile + " 密码 " + pwd);
				message(s, id, "您的企业升级申请（" + up.getString("companyName") + "）已审核通过，企业账号为" + mobile
						+ "，密码已发送到您的手机，请用企业登录重新登录。");
			} else {
				message(s, id, "您的企业升级申请未通过审核：" + reason);
			}
		});
	}

	/** A system message to the user, listed by message/querySysMsgList and pushed to the user. */
	static void message(Server s, Object userId, String content) throws Exception {
		JSONObject m = new JSONObject();
		m.put("userId", String.valueOf(userId));
		m.put("content", content);
		s.db.insert("messages", m);
		Push.send(s, userId, "message", content);
	}

	/** The user's company application (the last), or null. */
	private static JSONObject upgrade(Server s, Object userId) {
		List<JSONObject> rows = s.db.where("upgrades", "userId", userId);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	/**
	 * The user object's userUpgradeinfo: the user's company application as JSON text (its fields,
	 * the photos also as *SmallShow URLs), or "" when there is none.
	 */
	static String upgradeInfo(Server s, Req req, Object userId) throws Exception {
		JSONObject up = upgrade(s, userId);
		if (up == null) {
			return "";
		}
		JSONObject v = new JSONObject(up.toString());
		for (String k : COMPANY_PHOTOS) {
			v.put(k + "SmallShow", Server.fileUrl(req, up.getString(k + "Small")));
		}
		return v.toString();
	}

	/** The invite code given (checked: another user's code), or "" when none is given. */
	private static String inviteCode(Server s, Req req, JSONObject user) throws Refusal {
		String code = req.param("appInviteCode") == null ? "" : req.param("appInviteCode").trim();
		if ("".equals(code)) {
			return "";
		}
		JSONObject owner = s.db.first("users", "inviteCode", code.toUpperCase());
		if (owner == null || owner == user) {
			throw new Refusal("邀请码不存在，请检查后重新输入，若没有不要填写！");
		}
		return owner.optString("inviteCode");
	}

	/** The multipart part "file", kept with a small copy; replies [{urlDB, smallUrlDB}]. */
	private static Object upload(Server s, Req req) throws Exception {
		String type = req.contentType == null ? "" : req.contentType;
		int b = type.indexOf("boundary=");
		if (b < 0) {
			throw new Refusal("请上传图片文件！");
		}
		String boundary = "--" + type.substring(b + "boundary=".length()).replace("\"", "").trim();
		String body = new String(req.raw, StandardCharsets.ISO_8859_1);// 一个字节一个字符
		byte[] file = null;
		String fileName = "";
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) {
				continue;
			}
			String headers = part.substring(0, head);
			int f = headers.indexOf("filename=\"");
			if (f >= 0) {
				fileName = headers.substring(f + 10, headers.indexOf('"', f + 10));
			}
			String content = part.substring(head + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			file = content.getBytes(StandardCharsets.ISO_8859_1);
		}
		if (file == null || file.length == 0) {
			throw new Refusal("请上传图片文件！");
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
		if (image == null) {
			throw new Refusal("上传的文件不是图片！");
		}
		String ext = fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
		JSONObject row = s.db.insert("uploads", new JSONObject());
		String name = "upload_" + row.get("id") + ext;
		String smallName = "upload_" + row.get("id") + "_s.jpg";
		row.put("name", name);
		row.put("smallName", smallName);
		s.putFile(name, ".png".equals(ext) ? "image/png" : "image/jpeg", file);
		// 缩略图：长边不超过200像素
		double scale = Math.min(1, 200.0 / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		s.putFile(smallName, "image/jpeg", out.toByteArray());
		JSONObject one = new JSONObject();
		one.put("urlDB", name);
		one.put("smallUrlDB", smallName);
		return new JSONArray().put(one);
	}

	private static Object queryUserIdenti(Server s, Req req) throws Exception {
		JSONObject user = s.db.need("users", req.suffix, "用户不存在！");
		int userType = user.optInt("userType");
		JSONObject v = new JSONObject();
		v.put("checkStatus", user.optInt("checkStatus", -1));
		v.put("userType", userType);
		if (userType == 1 || userType == 6) {
			JSONObject company = s.db.need("companies", user.optString("belongCompanyId"), "企业不存在！");
			for (String k : new String[] { "companyName", "province", "city", "district", "address", "corpName",
					"corpMobile" }) {
				v.put(k, company.optString(k));
			}
			for (String k : COMPANY_PHOTOS) {
				v.put(k + "SmallShow", Server.fileUrl(req, company.optString(k + "Small")));
				v.put(k + "Show", Server.fileUrl(req, company.optString(k)));
			}
			return v;
		}
		JSONObject person = new JSONObject();
		for (String k : new String[] { "realName", "idcard", "checkReason" }) {
			person.put(k, user.optString(k));
		}
		for (String k : PHOTOS) {
			person.put(k, user.optString(k));
			person.put(k + "Small", user.optString(k + "Small"));
			person.put(k + "SmallShow", Server.fileUrl(req, user.optString(k + "Small")));
			person.put(k + "Show", Server.fileUrl(req, user.optString(k)));
		}
		if (userType == 2 || userType == 7) {
			v.put("applicantUser", person);
			return v;
		}
		for (Iterator<String> i = person.keys(); i.hasNext();) {
			String k = i.next();
			v.put(k, person.get(k));
		}
		v.put("appInviteCode", user.optString("appInviteCode"));
		return v;
	}

	/**
	 * The card: id is a user's id, or (when no user has it) a company's, shown by its admin
	 * account. Photo keys hold full URLs, as the card displays them directly.
	 */
	private static Object getIdenti(Server s, Req req) throws Exception {
		String id = req.need("id");
		JSONObject user = s.db.find("users", id);
		JSONObject company;
		if (user != null) {
			company = s.db.find("companies", user.optString("belongCompanyId"));
		} else {
			company = s.db.need("companies", id, "用户不存在！");
			for (JSONObject u : s.db.where("users", "belongCompanyId", id)) {
				if (u.optInt("userType") == 6 || u.optInt("userType") == 7) {
					user = u;
				}
			}
		}
		JSONObject v = new JSONObject();
		v.put("realName", user == null ? "" : user.optString("realName"));
		v.put("idcard", user == null ? "" : user.optString("idcard"));
		v.put("faceUrlSmall", user == null ? "" : Server.fileUrl(req, user.optString("faceUrlSmall")));
		v.put("logoSmall", company == null ? "" : Server.fileUrl(req, company.optString("logoSmall")));
		for (String k : new String[] { "companyName", "province", "city", "district", "address" }) {
			v.put(k, company == null ? "" : company.optString(k));
		}
		int orders = 0;
		int comments = 0;
		if (user != null) {
			Object uid = user.get("id");
			orders = s.db.where("orders", "cargoUserId", uid).size() + s.db.where("orders", "carUserId", uid).size();
			comments = s.db.where("comments", "beCommentedUserId", uid).size();
		}
		v.put("orderCounts", orders);
		v.put("commentCounts", comments);
		return v;
	}
}
