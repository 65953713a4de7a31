package com.dorratra.yhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorratra.yhg.common.InfoKeeper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start as a new user goes through it: guide, login with the code from the server's console,
 * identity choice, home screen of that type.
 */
public class StartTest extends AppTest {

	@Test
	public void newTruckOwnerLandsOnHisHomeScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		guide(main);
		String mobile = newMobile();
		login(main, mobile);
		choose(main, R.id.identity_choose_truck);
		home(main);
		assertEquals(3, main.userType);
		assertEquals(mobile, InfoKeeper.getLoginInfo()[0]);
		assertEquals(View.VISIBLE, main.findViewById(R.id.shouye_fragment_pair_goods).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.shouye_fragment_pair_truck).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.shouye_fragment_company).getVisibility());
		assertFalse(InfoKeeper.needGuide());
	}

	@Test
	public void newGoodsOwnerLandsOnHisHomeScreen() throws Exception {
		InfoKeeper.setNeedGuide(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login(main, newMobile());
		choose(main, R.id.identity_choose_goods);
		home(main);
		assertEquals(4, main.userType);
		assertEquals(View.VISIBLE, main.findViewById(R.id.shouye_fragment_pair_truck).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.shouye_fragment_pair_goods).getVisibility());
		// a known number logs in again without choosing
		String[] login = InfoKeeper.getLoginInfo();
		InfoKeeper.setLoginInfo("", "", "", "");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login(main, login[0]);
		home(main);
		assertEquals(login[2], InfoKeeper.getLoginInfo()[2]);
	}

	@Test
	public void aWrongOrShortCodeIsRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String mobile = newMobile();
		text(login, R.id.login_mid_user_txt, mobile);
		assertEquals("验证码发送成功，请注意查收。", tap(login, R.id.login_mid_code));
		text(login, R.id.login_mid_pwd_txt, "12");
		assertEquals("请输入四位数字验证码！", tap(login, R.id.login_mid_login));
		String wrong = server.lastCode(mobile).equals("0000") ? "1111" : "0000";
		text(login, R.id.login_mid_pwd_txt, wrong);
		assertEquals("验证码错误，请重新输入！", tap(login, R.id.login_mid_login));
		assertFalse(login.isFinishing());
		text(login, R.id.login_mid_user_txt, "1234");
		assertEquals("您的手机号码格式不正确，请检查并重新输入！", tap(login, R.id.login_mid_code));
	}

	/** Pages to the guide's last page and taps its button; the main screen goes on to login. */
	static GuideActivity guide(MainActivity main) throws Exception {
		Intent intent = started(main);
		assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(3);
		await(() -> guide.findViewById(R.id.guide_4_ok) != null);
		click(guide, R.id.guide_4_ok);
		back(main, intent, guide);
		return guide;
	}

	/** Logs the number in with the code the server printed. */
	static LoginActivity login(MainActivity main, String mobile) throws Exception {
		Intent intent = started(main);
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		text(login, R.id.login_mid_user_txt, mobile);
		assertEquals("验证码发送成功，请注意查收。", tap(login, R.id.login_mid_code));
		text(login, R.id.login_mid_pwd_txt, server.lastCode(mobile));
		click(login, R.id.login_mid_login);
		back(main, intent, login);
		return login;
	}

	/** Picks the identity (identity_choose_truck or _goods) and confirms it. */
	static IdentityChooseActivity choose(MainActivity main, int tile) throws Exception {
		Intent intent = started(main);
		assertEquals(IdentityChooseActivity.class.getName(), intent.getComponent().getClassName());
		IdentityChooseActivity choose = Robolectric.buildActivity(IdentityChooseActivity.class, intent).setup().get();
		click(choose, tile);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		back(main, intent, choose);
		return choose;
	}

	/** Waits for the home screen (its tiles shown once the user is loaded). */
	static void home(MainActivity main) throws Exception {
		await(() -> main._canOp && main.findViewById(R.id.shouye_fragment_person) != null);
		TextView title = (TextView) main.findViewById(R.id.top_view_title);
		assertEquals(main.getString(R.string.app_name), title.getText().toString());
	}

	/** Waits for the child to finish, then hands its result to the parent. */
	static void back(Activity parent, Intent started, Activity child) throws Exception {
		await(child::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
		shadowOf(parent).receiveResult(started, Activity.RESULT_OK, shadowOf(child).getResultIntent());
	}

	/** Taps the view and gives the toast it brings, at once or after the server's reply. */
	static String tap(Activity activity, int id) throws Exception {
		ShadowToast.reset();
		click(activity, id);
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}


	static JSONObject info(Activity child) throws Exception {
		return new JSONObject(shadowOf(child).getResultIntent().getStringExtra("info"));
	}
}
