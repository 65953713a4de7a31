package com.dorratra.yhg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.view.XListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: one replacement server for the run, which the app's server setting points at,
 * and the waits and sign-ins the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final yhgserver.Server server;
	private static int numbers;

	static {
		try {
			server = yhgserver.Server.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("yhg.server", "http://127.0.0.1:" + server.port());
	}

	@Before
	public void keeper() {
		InfoKeeper.init(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, for up to 10 s of network replies. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the next toast and gives its text. */
	protected static String toast() throws Exception {
		ShadowToast.reset();
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** A mobile number no other test uses. */
	protected static String newMobile() {
		return String.format("139%08d", ++numbers);
	}

	/** Calls the replacement server as the app or its operator does; gives the whole reply. */
	protected static JSONObject http(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return new JSONObject(b.toString("UTF-8"));
		}
	}

	/** Registers a new number of the given type (3 truck owner, 4 goods owner) and keeps its login, as the app does. */
	protected static JSONObject signIn(int userType) throws Exception {
		String mobile = newMobile();
		http("GET", "/danger-sso/user/sendAuthCode?mobile=" + mobile, null);
		http("POST", "/danger-sso/user/checkAuthCode",
				new JSONObject().put("mobile", mobile).put("authCode", server.lastCode(mobile)));
		JSONObject user = http("POST", "/danger-sso/user/register",
				new JSONObject().put("mobile", mobile).put("userType", userType)).getJSONObject("data");
		keep(user);
		return user;
	}

	/** Keeps the user as the app's stored login. */
	protected static void keep(JSONObject user) {
		InfoKeeper.setLoginInfo(user.optString("mobile"), "", user.optString("userId"), "");
		InfoKeeper.setData(InfoKeeper.REFERENCES_KEY_user_info, user.toString());
	}

	/** The operator passes the user's identification (setup for jobs that need a checked user). */
	protected static JSONObject verified(JSONObject user) throws Exception {
		server.db.find("users", user.get("userId")).put("checkStatus", 1);
		user.put("checkStatus", 1);
		keep(user);
		return user;
	}

	/** Pulls the list down: the refresh is asked for 200 ms later, and its reply is not taken in yet. */
	protected static void pullDown(XListView.IXListViewListener list) {
		list.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Waits for nothing: runs what the main looper holds and gives the latest toast. */
	protected static String toastNow() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void text(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
	}

	/** Taps the positive button of the dialog shown last. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
	}

	/** The activity the given one started last. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A passed truck of the owner (setup: saved as the app does, passed by the operator); gives its row. */
	protected static JSONObject passedTruck(JSONObject owner, String typeName) throws Exception {
		JSONObject car = new JSONObject().put("userId", owner.get("userId")).put("licensePlateHead", plate())
				.put("carTypeId", InfoKeeper.getTruckTypeIdByName(typeName)).put("weightTon", "25").put("spaceStere", "30");
		for (String k : new String[] { "carHeadImage", "carTailImage", "carLicenseHeadtailImage", "roadTransportPermitsImage" }) {
			car.put(k, "x.jpg").put(k + "Small", "x_s.jpg");
		}
		http("POST", "/danger-restful/rest/cars/saveCars", car);
		List<JSONObject> cars = server.db.where("cars", "userId", owner.get("userId"));
		http("POST", "/admin/review", new JSONObject().put("kind", "truck").put("id", cars.get(0).get("id")).put("pass", true));
		return cars.get(0);
	}

	private static int plates;

	protected static String plate() {
		return String.format("苏A-%05d", (System.nanoTime() / 1000 + ++plates) % 100000);
	}
}
