package yhgserver;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Replacement server module: accounts. Sign-in by SMS code (user/sendAuthCode, user/checkAuthCode),
 * registration of a new number as truck owner (3) or goods owner (4) (user/register), enterprise
 * accounts with a password (company/companyLogin, company/sendAuthCode, company/forgetPwd,
 * company/modifyPwd), the user object (user/userinfo/{id}), the operator's POST /admin/enterprise,
 * and the operator's identification review (POST /admin/review kind "identi").
 * <p>
 * Tables: "users" {id, userType, mobile, userName, pwd, realName, checkStatus (-1 none, 0 refused,
 * 1 passed, 2 pending), checkReason, belongCompanyId ("" or a companies id), faceUrlSmall (a kept
 * file name), createTime}; "companies" {id, userType (1 company, 2 team), companyName, corpMobile,
 * province, city, district, address, logoSmall, checkStatus, createTime}. An enterprise account is
 * the company's admin user: type 6 for a company, 7 for a team.
 */
public class Account {

	private final Server s;
	/** Numbers whose code was checked but that are not registered yet. */
	private final Set<String> verified = new HashSet<>();

	private Account(Server s) {
		this.s = s;
	}

	static void install(Server s) {
		Account a = new Account(s);
		s.sso.get("user/sendAuthCode", req -> {
			String mobile = req.need("mobile");
			if (!mobile.matches("1[3-9]\\d{9}")) {
				throw new Refusal("您的手机号码格式不正确，请检查并重新输入！");
			}
			s.sendCode(mobile);
			return null;
		});
		s.sso.post("user/checkAuthCode", a::checkAuthCode);
		s.sso.post("user/register", a::register);
		s.sso.post("company/companyLogin", req -> {
			JSONObject user = s.db.first("users", "userName", req.need("userName"));
			if (user == null || !user.optString("pwd").equals(req.param("pwd"))) {
				throw new Refusal("用户名或密码错误！");
			}
			return userView(s, req, user);
		});
		s.sso.get("company/sendAuthCode", req -> {
			String mobile = a.account(req.need("username")).getString("mobile");
			s.sendCode(mobile);
			return mobile.substring(0, 3) + "****" + mobile.substring(7);
		});
		s.sso.post("company/forgetPwd", req -> {
			JSONObject user = a.account(req.need("username"));
			String pwd = newPwd(req);
			s.takeCode(user.getString("mobile"), req.need("checkCode"));
			user.put("pwd", pwd);
			return null;
		});
		s.sso.post("company/modifyPwd", req -> {
			JSONObject user = s.db.need("users", req.need("userId"), "用户不存在！");
			if (!user.has("pwd")) {
				throw new Refusal("该账号不用密码登录！");
			}
			if (!user.getString("pwd").equals(req.param("oldPwd"))) {
				throw new Refusal("原密码错误！");
			}
			user.put("pwd", newPwd(req));
			return null;
		});
		s.rest.get("user/userinfo/", req -> userView(s, req, s.db.need("users", req.suffix, "用户不存在！")));
		s.admin.post("enterprise", a::enterprise);
		s.review("identi", (req, id, pass, reason) -> {
			JSONObject user = s.db.need("users", id, "用户不存在！");
			if (user.optInt("checkStatus") != 2) {
				throw new Refusal("该用户的认证不在待审核状态");
			}
			user.put("checkStatus", pass ? 1 : 0);
			user.put("checkReason", pass || reason == null ? "" : reason);
			Identity.message(s, id, pass ? "您的身份信息已认证通过。" : "您的身份信息认证未通过：" + user.getString("checkReason"));
		});
	}

	/**
	 * A known number is logged in (the user object); a new one gets {mobile, userType: 0}, which
	 * sends the app to IdentityChooseActivity, whose user/register then creates the user.
	 */
	private Object checkAuthCode(Req req) throws Exception {
		String mobile = req.need("mobile");
		s.takeCode(mobile, req.need("authCode"));
		JSONObject user = s.db.first("users", "mobile", mobile);
		if (user != null) {
			return userView(s, req, user);
		}
		verified.add(mobile);
		JSONObject ret = new JSONObject();
		ret.put("mobile", mobile);
		ret.put("userType", 0);
		return ret;
	}

	private Object register(Req req) throws Exception {
		String mobile = req.need("mobile");
		int userType = req.intParam("userType", 0);
		if (userType != 3 && userType != 4) {
			throw new Refusal("请选择车主或货主身份！");
		}
		if (s.db.first("users", "mobile", mobile) != null) {
			throw new Refusal("该手机号已注册！");
		}
		if (!verified.remove(mobile)) {
			throw new Refusal("请先用验证码登录！");
		}
		JSONObject user = new JSONObject();
		user.put("userType", userType);
		user.put("mobile", mobile);
		user.put("realName", "");
		user.put("checkStatus", -1);
		user.put("belongCompanyId", "");
		return userView(s, req, s.db.insert("users", user));
	}

	/**
	 * POST /admin/enterprise {userName, pwd (6 characters), mobile, userType (1 company, 2 team),
	 * companyName, optional province, city, district, address}: the company (checked) and its admin
	 * account (type 6 or 7), which logs in with userName and pwd. Replies the account's user object.
	 */
	private Object enterprise(Req req) throws Exception {
		String userName = req.need("userName");
		String pwd = req.need("pwd");
		String mobile = req.need("mobile");
		int userType = req.intParam("userType", 0);
		String companyName = req.need("companyName");
		if (userType != 1 && userType != 2) {
			throw new Refusal("userType 须为 1(企业) 或 2(车队)");
		}
		if (pwd.length() != 6) {
			throw new Refusal("密码须为6位");
		}
		if (!mobile.matches("1[3-9]\\d{9}")) {
			throw new Refusal("手机号码格式不正确");
		}
		if (companyName.length() < 2) {
			throw new Refusal("企业名称至少2个字");
		}
		if (s.db.first("users", "userName", userName) != null) {
			throw new Refusal("用户名已存在");
		}
		if (s.db.first("users", "mobile", mobile) != null) {
			throw new Refusal("该手机号已注册");
		}
		JSONObject company = new JSONObject();
		company.put("userType", userType);
		company.put("companyName", companyName);
		company.put("corpMobile", mobile);
		for (String k : new String[] { "province", "city", "district", "address" }) {
			company.put(k, req.param(k) == null ? "" : req.param(k));
		}
		company.put("logoSmall", "");
		company.put("checkStatus", 1);
		s.db.insert("companies", company);
		return userView(s, req, enterpriseUser(s, userType == 1 ? 6 : 7, userName, pwd, mobile, company.get("id")));
	}

	/** The enterprise account (type 6 company, 7 team) of the company, which logs in with userName and pwd. */
	static JSONObject enterpriseUser(Server s, int userType, String userName, String pwd, String mobile, Object companyId)
			throws Exception {
		JSONObject user = new JSONObject();
		user.put("userType", userType);
		user.put("userName", userName);
		user.put("pwd", pwd);
		user.put("mobile", mobile);
		user.put("realName", "");
		user.put("checkStatus", 1);
		user.put("belongCompanyId", companyId);
		return s.db.insert("users", user);
	}

	private JSONObject account(String userName) throws Refusal {
		JSONObject user = s.db.first("users", "userName", userName);
		if (user == null) {
			throw new Refusal("用户名不存在！");
		}
		return user;
	}

	private static String newPwd(Req req) throws Refusal {
		String pwd = req.need("newPwd");
		if (pwd.length() != 6) {
			throw new Refusal("密码须为6位！");
		}
		return pwd;
	}

	/**
	 * The user object as the app reads it (login data, register data, user/userinfo, InfoKeeper's
	 * userInfo): {userId, userType, mobile, userName, realName, checkStatus, checkReason,
	 * belongCompanyId, faceUrlSmallShow, companyName, corpMobile, logoSmallShow, province, city,
	 * district, address, createTime, userUpgradeinfo}; the company fields come from the user's company ("" without);
	 * userUpgradeinfo is the user's company application as JSON text ("" without, see Identity).
	 */
	public static JSONObject userView(Server s, Req req, JSONObject user) throws Exception {
		JSONObject v = new JSONObject();
		v.put("userId", user.get("id"));
		for (String k : new String[] { "userType", "mobile", "checkStatus", "createTime" }) {
			v.put(k, user.get(k));
		}
		for (String k : new String[] { "userName", "realName", "checkReason", "belongCompanyId" }) {
			v.put(k, user.optString(k));
		}
		v.put("faceUrlSmallShow", Server.fileUrl(req, user.optString("faceUrlSmall")));
		JSONObject company = s.db.find("companies", user.optString("belongCompanyId"));
		for (String k : new String[] { "companyName", "corpMobile", "province", "city", "district", "address" }) {
			v.put(k, company == null ? "" : company.optString(k));
		}
		v.put("logoSmallShow", company == null ? "" : Server.fileUrl(req, company.optString("logoSmall")));
		v.put("userUpgradeinfo", Identity.upgradeInfo(s, req, user.get("id")));
		return v;
	}
}
