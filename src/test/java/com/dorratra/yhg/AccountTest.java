/*
 * End-to-end tests that drive real activities under Robolectric against the server reached through
 * inherited helpers. Each test makes its own account or signs in, types into fields, clicks, and
 * follows the intent a screen started to build the next screen. It then checks toasts, stored
 * login info or server records. Screens are finished in order with back, innermost first.
 */
package com.dorratra.yhg;

import static com.dorratra.yhg.StartTest.back;
import static com.dorratra.yhg.StartTest.home;
import static com.dorratra.yhg.StartTest.info;
import static com.dorratra.yhg.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Enterprise accounts (login with password, forgotten and changed password), the settings screen
 * and the pages it and the login open.
 */
public class AccountTest extends AppTest {
	/**
	 * Never reset, so account names qiye1, qiye2 and so on stay unique across the tests of one
	 * run.
	 */
	private static int companies;

	/** The operator makes an enterprise account (company admin, type 6) with password 123456. */
	private static JSONObject enterprise() throws Exception {
		String name = "qiye" + (++companies);
		JSONObject reply = http("POST", "/admin/enterprise", new JSONObject().put("userName", name)
				.put("pwd", "123456").put("mobile", newMobile()).put("userType", 1).put("companyName", "测试化工" + companies));
		assertEquals(200, reply.getInt("status"));
		// Tests read userName, userId and mobile from this data object.
		return reply.getJSONObject("data");
	}

	/**
	 * Builds the enterprise login screen from the given intent, types the credentials and taps
	 * login; the caller checks the reply.
	 */
	private static LoginEActivity loginE(Intent intent, String user, String pwd) {
		LoginEActivity e = Robolectric.buildActivity(LoginEActivity.class, intent).setup().get();
		text(e, R.id.login_e_mid_user_txt, user);
		text(e, R.id.login_e_mid_pwd_txt, pwd);
		click(e, R.id.login_e_mid_login);
		return e;
	}

	@Test
	public void enterpriseLogsInWithItsPassword() throws Exception {
		JSONObject company = enterprise();
		InfoKeeper.setNeedGuide(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The intent MainActivity started is used to build the login screen, so the test follows
		// the app's own navigation.
		Intent toLogin = started(main);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		click(login, R.id.login_mid_change);
		Intent toE = started(login);
		assertEquals(LoginEActivity.class.getName(), toE.getComponent().getClassName());
		// A wrong password comes first: the error toast shows and the screen stays open.
		LoginEActivity e = loginE(toE, company.getString("userName"), "654321");
		assertEquals("用户名或密码错误！", toast());
		assertFalse(e.isFinishing());
		text(e, R.id.login_e_mid_pwd_txt, "123456");
		click(e, R.id.login_e_mid_login);
		back(login, toE, e);
		back(main, toLogin, login);
		home(main);
		assertEquals(6, main.userType);
		assertEquals(company.getString("userId"), InfoKeeper.getLoginInfo()[2]);
		// Index 1 of the stored login info is the password and index 2 the user id.
		assertEquals("the password is not kept", "", InfoKeeper.getLoginInfo()[1]);
		assertEquals(View.VISIBLE, main.findViewById(R.id.shouye_fragment_manage).getVisibility());
		// Pair goods is INVISIBLE, not GONE, for an enterprise.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.shouye_fragment_pair_goods).getVisibility());
	}

	@Test
	public void enterpriseResetsAForgottenPassword() throws Exception {
		JSONObject company = enterprise();
		LoginEActivity e = Robolectric.buildActivity(LoginEActivity.class).setup().get();
		click(e, R.id.login_e_mid_forget);
		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class, started(e)).setup().get();
		text(forget, R.id.forget_mid_user_txt, company.getString("userName"));
		String mobile = company.getString("mobile");
		// The mobile is masked, keeping its first three characters and everything from index 7:
		// 12345678901 shows as 123****8901.
		assertEquals("验证码发送成功至您的手机" + mobile.substring(0, 3) + "****" + mobile.substring(7) + "，请注意查收。",
				tap(forget, R.id.forget_mid_code));
		// The code is read from the server's record of the last code sent to that mobile.
		text(forget, R.id.forget_mid_pwd_txt, server.lastCode(mobile));
		text(forget, R.id.forget_mid_pwd_new_txt, "65432");
		text(forget, R.id.forget_mid_pwd_confirm_txt, "65432");
		// Five characters are rejected on the screen; six are needed.
		assertEquals("请正确输入6位密码！", tap(forget, R.id.forget_mid_ok));
		text(forget, R.id.forget_mid_pwd_new_txt, "654321");
		text(forget, R.id.forget_mid_pwd_confirm_txt, "654321");
		assertEquals("密码修改成功。", tap(forget, R.id.forget_mid_ok));
		assertTrue(forget.isFinishing());
		e = loginE(null, company.getString("userName"), "654321");
		// The login reply arrives asynchronously, so the test waits until the screen finishes.
		await(e::isFinishing);
		assertEquals(company.getString("userId"), info(e).getString("userId"));
	}

	@Test
	public void enterpriseChangesItsPasswordInSettings() throws Exception {
		JSONObject company = enterprise();
		keep(company);
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertEquals(View.VISIBLE, set.findViewById(R.id.set_body_pwdLayout).getVisibility());
		click(set, R.id.set_body_pwd);
		ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class, started(set)).setup().get();
		text(modify, R.id.modify_pwd_mid_pwd_txt, "123456");
		text(modify, R.id.modify_pwd_mid_pwd_new_txt, "abc12");
		text(modify, R.id.modify_pwd_mid_pwd_confirm_txt, "abc12");
		// This screen's message says new password, unlike the forgot-password one.
		assertEquals("请正确输入6位新密码！", tap(modify, R.id.modify_pwd_mid_ok));
		text(modify, R.id.modify_pwd_mid_pwd_new_txt, "abc123");
		text(modify, R.id.modify_pwd_mid_pwd_confirm_txt, "abc123");
		assertEquals("密码修改成功。", tap(modify, R.id.modify_pwd_mid_ok));
		assertTrue(modify.isFinishing());
		JSONObject login = new JSONObject().put("userName", company.getString("userName"));
		// Checked on the server directly; login.put changes the same object, so the second call
		// sends the old password and must fail with 500.
		assertEquals(200, http("POST", "/danger-sso/company/companyLogin", login.put("pwd", "abc123")).getInt("status"));
		assertEquals(500, http("POST", "/danger-sso/company/companyLogin", login.put("pwd", "123456")).getInt("status"));
	}

	@Test
	public void settingsShowTheServersVersionAndLogOut() throws Exception {
		signIn(3);
		InfoKeeper.setNeedGuide(false);
		JSONObject version = server.data.getJSONObject("version");
		// Raising the server's version makes settings show the update mark; finally restores it
		// even when an assertion fails, so later tests see 1.0.
		version.put("version", "1.1").put("innerVersion", 2);
		SetActivity set;
		try {
			set = Robolectric.buildActivity(SetActivity.class).setup().get();
			// This sign-in hides the password row, unlike the enterprise account.
			assertEquals(View.GONE, set.findViewById(R.id.set_body_pwdLayout).getVisibility());
			await(() -> set.findViewById(R.id.set_body_update_new).getVisibility() == View.VISIBLE);
		} finally {
			version.put("version", "1.0").put("innerVersion", 1);
		}
		// The label shows the installed version, not the server's.
		assertEquals("版本更新 (1.0)", ((TextView) set.findViewById(R.id.set_body_update_txt)).getText().toString());
		click(set, R.id.set_body_update);
		assertEquals("有新版本1.1，您是否需要更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 立即更新
		await(() -> ShadowToast.showedToast("下载完毕!"));
		// The download finishes, then the latest toast is the signature failure.
		assertEquals("安装包签名校验失败！", ShadowToast.getTextOfLatestToast());
		// logging out from the home screen's 我的 → 设置 goes back to login
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		home(main);
		click(main, R.id.menu_fragment_m4);
		// The my fragment fills its phone field only after loading, so the test waits for both the
		// view and its text.
		await(() -> main.findViewById(R.id.my_fragment_top_phone) != null
				&& ((TextView) main.findViewById(R.id.my_fragment_top_phone)).length() > 0);
		click(main, R.id.my_fragment_body_set);
		Intent toSet = started(main);
		SetActivity set2 = Robolectric.buildActivity(SetActivity.class, toSet).setup().get();
		click(set2, R.id.set_ok);
		// Confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		back(main, toSet, set2);
		assertEquals("", InfoKeeper.getLoginInfo()[2]);
		assertTrue(main.isFinishing());
		// After logout, main finishes and restarts itself, and a fresh MainActivity goes to login.
		assertEquals(MainActivity.class.getName(), started(main).getComponent().getClassName());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), started(again).getComponent().getClassName());
	}

	@Test
	public void settingsOpenFeedbackAndAbout() throws Exception {
		JSONObject user = signIn(4);
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		click(set, R.id.set_body_about);
		assertEquals(AboutActivity.class.getName(), started(set).getComponent().getClassName());
		click(set, R.id.set_body_feedback);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started(set)).setup().get();
		text(feedback, R.id.feedback_text, "很好用");
		// The first text has three characters, fewer than five, so it is rejected.
		assertEquals("反馈信息不能少于五个字！", tap(feedback, R.id.feedback_ok));
		text(feedback, R.id.feedback_text, "希望增加夜间模式");
		click(feedback, R.id.feedback_ok);
		// Still open right after the click; by the later checks it has finished with RESULT_OK.
		assertFalse(feedback.isFinishing());
		assertEquals("您的宝贵意见已提交！", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
		assertTrue(feedback.isFinishing());
		assertEquals("希望增加夜间模式",
				server.db.first("feedback", "userId", user.get("userId")).getString("content"));
	}

	@Test
	public void agreementPagesLoadTheServersPages() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_bottom);
		page(Robolectric.buildActivity(AgreementActivity.class, started(login)).setup().get(),
				ConfigInfo.web_userAgreement_url, "用户协议");
		page(Robolectric.buildActivity(AgreementInviteActivity.class).setup().get(),
				ConfigInfo.web_inviteAgreement_url, "邀请协议");
		JSONObject ad = http("GET", "/danger-restful/rest/ad5/getAll", null).getJSONArray("data").getJSONObject(0);
		// The first ad's adUrl is passed as the url extra.
		Intent banner = new Intent().putExtra("url", ad.getString("adUrl"));
		page(Robolectric.buildActivity(BannerShowActivity.class, banner).setup().get(), ad.getString("adUrl"), "化运宝");
	}

	/** The screen's WebView loads the URL, which the server serves as a page with that text. */
	private static void page(Activity activity, String url, String text) throws Exception {
		// All three screens use the same WebView id.
		WebView web = (WebView) activity.findViewById(R.id.agreement_webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Fetches the page over a real connection; readAllBytes needs Java 9 or later.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text));
		}
		// The top bar's left image finishes each screen.
		activity.findViewById(R.id.top_view_left_img).performClick();
		assertTrue(activity.isFinishing());
	}
}
