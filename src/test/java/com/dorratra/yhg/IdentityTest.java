/*
 * Runs the identification, upgrade, message, notice and promotion screens against the replacement
 * server, with the operator's reviews sent to its admin endpoints between steps. Photos are real
 * files: picture() writes an image and photo() completes a camera or gallery round trip for
 * whichever screen just started GetPhotoActivity, so the screens' uploads carry real bytes. After
 * a review, a fresh MainActivity from home() or my() is what shows the new state. Some tests call
 * the REST endpoints directly to check rules the screens don't reach. Where the server prints to
 * System.out instead of sending, the test swaps System.out around the call and reads the printed
 * text.
 */
package com.dorratra.yhg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Identification with photos, the operator's reviews, fleet and company upgrades, messages, promotion. */
public class IdentityTest extends AppTest {
	/**
	 * An ID number the identification screen accepts; the refusal test uses the same digits with a
	 * different last character.
	 */
	private static final String IDCARD = "11010519491231002X";

	/** A small picture file on this machine, as a camera or the gallery leaves it. */
	private static File picture(String name, String format, int rgb) throws Exception {
		// A 64×48 RGB image whose pixel colours change across the columns.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, rgb + x * 2);
			}
		}
		File f = new File(name);
		// The name must include a directory, since its parent is created first.
		f.getParentFile().mkdirs();
		ImageIO.write(img, format, f);
		return f;
	}

	/**
	 * A photo for the screen that started GetPhotoActivity: from the gallery (a file Uri, run through
	 * GetPhotoActivity), or, with gallery == null, from the camera, which writes the file the screen
	 * named and comes back as GetPhotoActivity returns it (type 102).
	 */
	private static void photo(Activity from, File gallery) throws Exception {
		// Consumes the Intent the screen just started, so the caller must have clicked a photo
		// view right before.
		Intent toGet = started(from);
		Intent result;
		if (gallery == null) {
			// Camera path: writes the file the screen named, under sd_path, where the screen reads
			// it back.
			picture(ConfigInfo.sd_path + toGet.getStringExtra("photoName"), "jpg", 0x336699);
			result = new Intent().putExtra("type", GetPhotoActivity.Type_getPhoto);
		} else {
			// Gallery path: runs the real GetPhotoActivity, picks "local", and answers its gallery
			// request with a file Uri.
			GetPhotoActivity get = Robolectric.buildActivity(GetPhotoActivity.class, toGet).setup().get();
			click(get, R.id.get_photo_local);
			shadowOf(get).receiveResult(started(get), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
			assertEquals(Activity.RESULT_OK, shadowOf(get).getResultCode());
			result = shadowOf(get).getResultIntent();
		}
		// Either way the screen gets RESULT_OK and the result against its own request Intent.
		shadowOf(from).receiveResult(toGet, Activity.RESULT_OK, result);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}


	/** MainActivity with the kept login, on home. */
	private static MainActivity home() throws Exception {
		// Skips the guide so MainActivity goes straight to home.
		InfoKeeper.setNeedGuide(false);
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_Ad5_info, "[{\"adUrl\":\"\"}]");// the home page reads the ads before they arrive
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The marquee view exists once the home fragment is up.
		await(() -> main.findViewById(R.id.shouye_fragment_marquee) != null);
		return main;
	}

	/** MainActivity with the kept login, on the "my" page once the given text shows there. */
	private static MainActivity my(int id, String shown) throws Exception {
		MainActivity main = home();
		// Opens the fourth tab, the "my" page.
		click(main, R.id.menu_fragment_m4);
		// The page fills in from a server reply, so this waits for the text, not just the view.
		await(() -> main.findViewById(id) != null && shown.equals(text(main, id)));
		return main;
	}

	@Test
	public void identificationWithPhotosIsReviewedAndOpensTheGatedEntries() throws Exception {
		// Not verified: the test submits the identification itself.
		JSONObject user = signIn(4);
		IdentificationActivity id = Robolectric.buildActivity(IdentificationActivity.class).setup().get();
		type(id, R.id.identification_mid_name_txt, "张小红");
		type(id, R.id.identification_mid_idcard_txt, IDCARD);
		// the head: camera, then cropped
		click(id, R.id.identification_mid_head_headImg);
		// The head comes from the camera, after which the screen starts the clipping screen on the
		// saved file.
		photo(id, null);
		Intent toClip = started(id);
		assertEquals("identification_head.jpg", toClip.getStringExtra("photoName"));
		ImageClippingActivity clip = Robolectric.buildActivity(ImageClippingActivity.class, toClip).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		click(clip, R.id.top_view_right_txt);
		// Only the clip's result code is handed back; the screen reads the clipped file itself.
		shadowOf(id).receiveResult(toClip, shadowOf(clip).getResultCode(), null);
		// the ID card from the gallery, the hand-held one from the camera
		click(id, R.id.identification_mid_idcardImg_img);
		// The first tap shows the demo image instead of taking a photo; the second tap below
		// starts the picker.
		assertEquals(R.drawable.idcard_demo, started(id).getIntExtra("imgshow", 0));
		click(id, R.id.identification_mid_idcardImg_img);
		// The gallery file is written outside sd_path, so it is not the file the screen names.
		photo(id, picture(ConfigInfo.sd_path + "../gallery.png", "png", 0x993366));
		click(id, R.id.identification_mid_idhand_img);
		photo(id, null);
		// Each upload hides its state view when done; submitting before all three are done would
		// not carry them.
		await(() -> id.findViewById(R.id.identification_mid_head_state).getVisibility() == View.GONE
				&& id.findViewById(R.id.identification_mid_idcard_state).getVisibility() == View.GONE
				&& id.findViewById(R.id.identification_mid_idhand_state).getVisibility() == View.GONE);
		click(id, R.id.identification_mid_ok);
		await(id::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(id).getResultCode());

		// pending, with the photos kept as uploaded
		Intent again = new Intent().putExtra("userId", user.getString("userId"));
		// a photo tapped before the query's reply has nothing to show yet
		click(Robolectric.buildActivity(IdentificationActivity.class, again).create().get(), R.id.identification_mid_head_headImg);
		IdentificationActivity pending = Robolectric.buildActivity(IdentificationActivity.class, again).setup().get();
		await(() -> pending.findViewById(R.id.identification_mid_prompt).getVisibility() == View.VISIBLE);
		assertEquals("身份信息审核中，请耐心等待。", text(pending, R.id.identification_mid_prompt));
		JSONObject data = http("GET", "/danger-restful/rest/user/queryUserIdenti/" + user.getString("userId"), null)
				.getJSONObject("data");
		// The stored face picture is served back byte for byte the same as the file the screen
		// uploaded.
		try (InputStream in = new URL(data.getString("faceUrlShow")).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(ConfigInfo.sd_path + "identification_head.jpg").toPath()),
					in.readAllBytes());
		}

		// the operator passes it: the user sees it passed, a message about it, and the gated entries open
		http("POST", "/admin/review", new JSONObject().put("kind", "identi").put("id", user.get("userId")).put("pass", true));
		// Waits for the "my" page to show the passed state from the server.
		MainActivity main = my(R.id.my_fragment_top_state, "(已认证)");
		// With the identification passed, this entry opens the quoted goods list.
		click(main, R.id.my_fragment_body_goods);
		assertEquals(PricedGoodsActivity.class.getName(), started(main).getComponent().getClassName());

		MessageActivity msg = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = (ListView) msg.findViewById(R.id.message_body_list);
		// The adapter is set only after the messages arrive.
		await(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
		View item = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertEquals("您的身份信息已认证通过。", ((TextView) item.findViewById(R.id.message_item_desc)).getText().toString());
	}

	@Test
	public void anIdNumberOrInviteCodeOfTheWrongFormIsRefused() throws Exception {
		signIn(3);
		IdentificationActivity id = Robolectric.buildActivity(IdentificationActivity.class).setup().get();
		type(id, R.id.identification_mid_name_txt, "王五");
		type(id, R.id.identification_mid_idcard_txt, "110105194912310021");// wrong check digit
		click(id, R.id.identification_mid_ok);
		// Format checks run on click without the network, so toastNow needs no wait.
		assertEquals("身份证号格式不正确，请检查并重新输入！", toastNow());
		type(id, R.id.identification_mid_idcard_txt, IDCARD);
		// Five characters with a symbol, against the six-character rule.
		type(id, R.id.identification_mid_code_txt, "AB12!");
		click(id, R.id.identification_mid_ok);
		assertEquals("请正确输入6位邀请码，若没有不要填写！", toastNow());
	}

	@Test
	public void theServerTakesOnlyAnotherUsersInviteCode() throws Exception {
		JSONObject user = signIn(4);
		// The user's own invite code, read from the server.
		String own = http("GET", "/danger-restful/rest/user/queryUserInviteCode/" + user.get("userId"), null).getString("data");
		JSONObject form = new JSONObject().put("id", user.get("userId")).put("realName", "赵六").put("idcard", IDCARD);
		for (String k : new String[] { "faceUrl", "idcardUrl", "idcardHandUrl" }) {
			form.put(k, "a.jpg").put(k + "Small", "a_s.jpg");
		}
		// form.put changes form in place, so each post replaces only appInviteCode. The own code
		// and an unknown code both get status 500.
		assertEquals(500, http("POST", "/danger-restful/rest/user/identi", form.put("appInviteCode", own)).getInt("status"));
		assertEquals(500, http("POST", "/danger-restful/rest/user/identi", form.put("appInviteCode", "ZZZZZ1")).getInt("status"));
		// signIn also replaces the kept login, but the calls here are direct and don't read it.
		String other = http("GET", "/danger-restful/rest/user/queryUserInviteCode/" + signIn(3).get("userId"), null).getString("data");
		assertEquals(200, http("POST", "/danger-restful/rest/user/identi", form.put("appInviteCode", other)).getInt("status"));
		// The accepted submission leaves the user at status 2, not the passed value 1 that
		// verified() sets.
		assertEquals(2, server.db.find("users", user.get("userId")).getInt("checkStatus"));
	}

	@Test
	public void aTruckOwnerWithTwoTrucksBecomesAFleet() throws Exception {
		JSONObject user = verified(signIn(3));
		for (int i = 0; i < 2; i++) {
			// Two trucks are inserted straight into the server's table, skipping the save and
			// review steps.
			server.db.insert("cars", new JSONObject().put("userId", user.get("userId")).put("carNo", "京A1234" + i));
		}
		IdentityUpdateActivity up = Robolectric.buildActivity(IdentityUpdateActivity.class).setup().get();
		// The page counts the user's trucks from the server before offering the fleet upgrade.
		await(() -> text(up, R.id.identity_update_mid_team_desc).contains("现有2辆车，可升级为车队"));
		click(up, R.id.identity_update_team);
		click(up, R.id.identity_update_mid_next);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(up::isFinishing);
		// The result asks the caller to quit.
		assertTrue(shadowOf(up).getResultIntent().getBooleanExtra("quit", false));
		JSONObject now = http("GET", "/danger-restful/rest/user/userinfo/" + user.get("userId"), null).getJSONObject("data");
		// The user becomes type 7, with a company name built from the mobile number.
		assertEquals(7, now.getInt("userType"));
		assertEquals("车队" + user.getString("mobile"), now.getString("companyName"));
	}

	@Test
	public void aGoodsOwnersCompanyApplicationIsRefusedWithItsReason() throws Exception {
		JSONObject user = verified(signIn(4));
		MainActivity main = my(R.id.my_fragment_top_state, "(已认证)");
		click(main, R.id.my_fragment_body_upgrade);
		Intent toUp = started(main);
		UpdateToCompanyActivity up = Robolectric.buildActivity(UpdateToCompanyActivity.class, toUp).setup().get();
		type(up, R.id.update_to_company_body_company_txt, "红星化工物流有限公司");
		((View) up.findViewById(R.id.update_to_company_body_addr_txt).getParent()).performClick();
		// Answers the chooser request just started with a fixed address.
		shadowOf(up).receiveResult(started(up), Activity.RESULT_OK, new Intent().putExtra("province", "北京市")
				.putExtra("city", "北京市").putExtra("district", "朝阳区"));
		type(up, R.id.update_to_company_body_addr_desc_txt, "建国路1号");
		type(up, R.id.update_to_company_body_legalperson_txt, "李四");
		type(up, R.id.update_to_company_body_phone_txt, "13800138000");
		for (int img : new int[] { R.id.update_to_company_body_photo_license_img, R.id.update_to_company_body_photo_company_img,
				R.id.update_to_company_body_photo_road_img }) {
			click(up, img);
			// Each photo goes through the camera path.
			photo(up, null);
		}
		await(() -> up.findViewById(R.id.update_to_company_body_photo_road_state).getVisibility() == View.GONE
				&& up.findViewById(R.id.update_to_company_body_photo_license_state).getVisibility() == View.GONE
				&& up.findViewById(R.id.update_to_company_body_photo_company_state).getVisibility() == View.GONE);
		click(up, R.id.update_to_company_ok);
		await(up::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());

		// The operator refuses with a reason, which the screen should show later.
		http("POST", "/admin/review", new JSONObject().put("kind", "upgrade").put("id", user.get("userId"))
				.put("pass", false).put("reason", "营业执照不清晰"));
		// Waits until the "my" page shows the refused upgrade state.
		main = my(R.id.my_fragment_body_upgrade_state_txt, "未通过");
		click(main, R.id.my_fragment_body_upgrade);
		UpdateToCompanyActivity again = Robolectric.buildActivity(UpdateToCompanyActivity.class, started(main)).setup().get();
		// The reopened form shows the reason and keeps the earlier entries.
		assertEquals("营业执照不清晰", text(again, R.id.update_to_company_body_upgradeState));
		assertEquals("红星化工物流有限公司", text(again, R.id.update_to_company_body_company_txt));
	}

	@Test
	public void aPassedUpgradeMakesACompanyWhoseAdminLogsInAndWhoseDataTheIdentificationShows() throws Exception {
		JSONObject user = verified(signIn(4));
		JSONObject form = new JSONObject().put("companyName", "蓝天运输").put("corpName", "陈七").put("corpMobile", "13900001111")
				.put("province", "河北省").put("city", "石家庄市").put("district", "长安区").put("address", "中山路2号");
		for (String k : new String[] { "logo", "bizLicenseImage", "transportCert" }) {
			form.put(k, "b.jpg").put(k + "Small", "b_s.jpg");
		}
		// The application is sent straight to the endpoint; the test checks what a pass creates.
		assertEquals(200, http("POST", "/danger-restful/rest/company/upgrade/" + user.get("userId"), form).getInt("status"));
		PrintStream out = System.out;
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		// On a pass the server prints the company account and password; System.out is swapped to
		// capture them.
		System.setOut(new PrintStream(sms, true, "UTF-8"));
		try {
			http("POST", "/admin/review", new JSONObject().put("kind", "upgrade").put("id", user.get("userId")).put("pass", true));
		} finally {
			// Restored even if the call throws, so later output still reaches the console.
			System.setOut(out);
		}
		// the applicant's 我的 page asks to log in again, and the applicant logs in as the company's admin
		MainActivity main = home();
		click(main, R.id.menu_fragment_m4);
		// The "my" page toasts and sends the applicant to log in.
		await(() -> "您升级为企业管理员，请重新登陆！".equals(ShadowToast.getTextOfLatestToast()));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main)).setup().get();
		// Switches to the company login screen.
		click(login, R.id.login_mid_change);
		LoginEActivity company = Robolectric.buildActivity(LoginEActivity.class, started(login)).setup().get();
		// Reads the printed account digits and the six-digit password.
		Matcher printed = Pattern.compile("企业账号 (\\d+) 密码 (\\d{6})").matcher(sms.toString("UTF-8"));
		assertTrue(printed.find());
		type(company, R.id.login_e_mid_user_txt, printed.group(1));
		type(company, R.id.login_e_mid_pwd_txt, printed.group(2));
		click(company, R.id.login_e_mid_login);
		await(company::isFinishing);
		// The login result carries the admin's user info as JSON; an admin is type 6.
		JSONObject admin = new JSONObject(shadowOf(company).getResultIntent().getStringExtra("info"));
		assertEquals(6, admin.getInt("userType"));
		IdentificationActivity id = Robolectric.buildActivity(IdentificationActivity.class,
				new Intent().putExtra("userId", admin.getString("userId"))).setup().get();
		await(() -> "蓝天运输".equals(text(id, R.id.identification_mid_company_name_txt)));
		// For a company admin the screen hides the personal info layout and shows the company's
		// data.
		assertEquals(View.GONE, id.findViewById(R.id.identification_mid_infoLayout).getVisibility());
		assertEquals("陈七", text(id, R.id.identification_mid_company_legalperson_txt));
		// and the company's card, as others see it
		JSONObject now = http("GET", "/danger-restful/rest/user/userinfo/" + admin.get("userId"), null).getJSONObject("data");
		// The card needs the user id, company id and type as the server now reports them.
		IdentityShowActivity card = Robolectric.buildActivity(IdentityShowActivity.class, new Intent()
				.putExtra("belongUserId", admin.getString("userId")).putExtra("belongCompanyId", now.getString("belongCompanyId"))
				.putExtra("userType", now.getInt("userType"))).setup().get();
		await(() -> "蓝天运输".equals(text(card, R.id.identity_show_body_company_txt)));
		assertTrue(text(card, R.id.identity_show_body_addr_txt).endsWith("中山路2号"));
		// A new company has no orders.
		assertEquals("0 个订单", text(card, R.id.identity_show_body_order_txt));
	}

	@Test
	public void pushedNoticesRunInTheMarqueeAndASystemMessageDotsTheHomeMessageIcon() throws Exception {
		JSONObject user = signIn(4);
		JSONObject form = new JSONObject().put("id", user.get("userId")).put("realName", "孙八").put("idcard", IDCARD);
		for (String k : new String[] { "faceUrl", "idcardUrl", "idcardHandUrl" }) {
			form.put(k, "a.jpg").put(k + "Small", "a_s.jpg");
		}
		// Submitted directly so there is an identification for the operator to refuse below.
		http("POST", "/danger-restful/rest/user/identi", form);
		MainActivity main = home();
		// Ends with the user id, so a notice from another test cannot match.
		String notice = "春节期间平台正常运营" + user.get("userId");
		http("POST", "/admin/notice", new JSONObject().put("content", notice));
		// Each check advances the looper 1.3 s, enough for a pushed notice to show.
		await(() -> notice.equals(marquee(main)));
		// A new MainActivity shows the notice too, so it is kept beyond the push.
		assertEquals(notice, marquee(home())); // the next start shows it too

		View top = main.findViewById(R.id.main_top);
		// No dot before any system message.
		assertEquals(View.GONE, top.findViewById(R.id.top_view_right_dot).getVisibility());
		http("POST", "/admin/review", new JSONObject().put("kind", "identi").put("id", user.get("userId"))
				.put("pass", false).put("reason", "照片不清晰"));
		// The refusal's system message shows the dot without a restart.
		await(() -> top.findViewById(R.id.top_view_right_dot).getVisibility() == View.VISIBLE);
		// Tapping the icon hides the dot and starts MessageActivity.
		top.findViewById(R.id.top_view_right_img).performClick();
		assertEquals(View.GONE, top.findViewById(R.id.top_view_right_dot).getVisibility());
		MessageActivity msg = Robolectric.buildActivity(MessageActivity.class, started(main)).setup().get();
		ListView list = (ListView) msg.findViewById(R.id.message_body_list);
		await(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > 0);
		View item = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		// The message ends with the operator's reason.
		assertEquals("您的身份信息认证未通过：照片不清晰", ((TextView) item.findViewById(R.id.message_item_desc)).getText().toString());
	}

	/** The home marquee's text after 1.3 s more of the main looper: its notices start 1 s after home, a pushed one 1.2 s after it came. */
	private static String marquee(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		return text(main, R.id.shouye_fragment_marquee);
	}

	@Test
	public void theInviteCodeShowsAndTheShareRuns() throws Exception {
		signIn(3);
		PromotionActivity p = Robolectric.buildActivity(PromotionActivity.class).setup().get();
		// Waits for a six-character code of capitals and digits from the server.
		await(() -> text(p, R.id.promotion_body_content_code).matches("[A-Z0-9]{6}"));
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The share prints its outcome, so System.out is captured around the click and restored
		// after.
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			click(p, R.id.top_view_right_img);
		} finally {
			System.setOut(out);
		}
		assertTrue(seen.toString("UTF-8").contains("WEIXIN 分享成功啦"));
		// Called directly as the layout's click handler would be, with no view.
		p.agreement_click(null);
		assertEquals(AgreementInviteActivity.class.getName(), started(p).getComponent().getClassName());
	}

}
