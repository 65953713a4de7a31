/*
 * Exercises CommonUtils' input checks and display formatters with fixed sample values, then sends
 * real requests through HttpUtil and checks the replies. The HTTP tests store each reply in a
 * small array written by the response handler. They poll that array with await, so the assertions
 * run only after the callbacks have fired. The last test reaches HttpUtil's private static client
 * by reflection and adds a request interceptor to it. Because that client is shared, the
 * interceptor is removed again in a finally block.
 */
package com.dorratra.yhg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.yhg.AppTest;
import com.dorratra.yhg.config.ConfigInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CommonUtilsTest extends AppTest {
	@Test
	public void checksTheFormsTheScreensRefuse() {
		// A phone number passes with 11 digits and a leading 1; one digit short, or a leading 2,
		// fails.
		assertTrue(CommonUtils.checkphone("13912345678"));
		assertFalse(CommonUtils.checkphone("1391234567"));
		assertFalse(CommonUtils.checkphone("23912345678"));
		assertTrue(CommonUtils.checkName("张三"));
		assertFalse(CommonUtils.checkName("张"));
		assertFalse(CommonUtils.checkName("Zhang"));
		// These two numbers differ only in the last character, so the check looks past length and
		// digits: X passes, 1 fails.
		assertTrue(CommonUtils.checkIdCard("11010519491231002X"));
		assertFalse(CommonUtils.checkIdCard("110105194912310021"));
		// The plate check needs the hyphen after the letter; the same plate without it fails.
		assertTrue(CommonUtils.checkPlateNumber("京A-12345"));
		assertFalse(CommonUtils.checkPlateNumber("京A12345"));
		// Positive decimals pass and zero fails; checkNumberDecimal rejects three decimal places.
		assertTrue(CommonUtils.checkNumberDecimalPlus("12.5"));
		assertFalse(CommonUtils.checkNumberDecimalPlus("0"));
		assertFalse(CommonUtils.checkNumberDecimal("1.234"));
	}

	@Test
	public void formatsDatesAddressesAndItems() throws Exception {
		// The month argument is zero-based: 2 gives March, so the output is 2025-03-09.
		assertEquals("2025-03-09", CommonUtils.timeShow(2025, 2, 9));
		// The time is parsed in the JVM's default zone, and the expected strings assume the
		// formatters read it back in that same zone.
		long t = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-03-09 08:05").getTime();
		assertEquals("2025-03-09", CommonUtils.getTimeShow_ymd(t));
		assertEquals("03-09 08:05", CommonUtils.getTimeShow2(t));
		// A city that repeats the province appears once: 北京市 + 北京市 + 朝阳区 gives 北京市朝阳区.
		assertEquals("北京市朝阳区", CommonUtils.addressShow("北京市", "北京市", "朝阳区"));
		// A JSON null reads as an empty string, not as the text null.
		assertEquals("", CommonUtils.getString(new JSONObject().put("a", JSONObject.NULL), "a"));
		// Index 1 removes the value 2 from [1,2,3].
		JSONArray a = CommonUtils.removeJSONArrayItem(new JSONArray("[1,2,3]"), 1);
		assertEquals("[1,3]", a.toString());
		// A newline goes between characters, with none after the last.
		assertEquals("张\n三", CommonUtils.verticalText("张三"));
	}

	@Test
	public void httpUtilGetsAndPostsJsonToTheServerAndKeepsTheHandlers() throws Exception {
		final String[] got = new String[2];
		RequestParams params = new RequestParams();
		params.put("mobile", "13900000000");
		HttpUtil.get(ConfigInfo.method_sendAuthCode, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				got[0] = content;
			}
		});
		// the caller keeps no reference to its handler: the reply must still arrive after a collection
		Thread.sleep(300);
		// Collecting while the request is in flight shows that the handler survives through
		// whatever HttpUtil itself holds.
		System.gc();
		await(() -> got[0] != null);
		// 0000x is not a valid code, so the reply should carry the wrong-code message checked at
		// the end.
		JSONObject body = new JSONObject().put("mobile", "13900000000").put("authCode", "0000x");
		HttpUtil.post(RuntimeEnvironment.getApplication(), ConfigInfo.method_checkAuthCode,
				new StringEntity(body.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						got[1] = content;
					}
				});
		await(() -> got[1] != null);
		// Both replies are read only after both awaits, so a failure here concerns content, not
		// timing.
		assertEquals(200, new JSONObject(got[0]).getInt("status"));
		assertEquals("验证码错误，请重新输入！", new JSONObject(got[1]).getString("msg"));
	}

	@Test
	public void aRequestHeldUpWhileAnotherFinishesStillUsesItsOwnConnection() throws Exception {
		// the first request is held at the start of the client's request steps until the second is done,
		// as a loaded machine holds it; its later steps then read the connection the context names
		Field field = HttpUtil.class.getDeclaredField("client");
		field.setAccessible(true);
		// The client is private and static, so the interceptor added below sees every request sent
		// through HttpUtil.
		DefaultHttpClient http = (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
		CountDownLatch secondDone = new CountDownLatch(1);
		// Only the first request, for 13900000001, is held; the second, for 13900000002, passes
		// straight through.
		HttpRequestInterceptor hold = (request, context) -> {
			if (request.getRequestLine().getUri().contains("13900000001")) {
				try {
					// The wait is bounded at 5 seconds, so if the second request never finishes
					// the first goes on anyway instead of hanging the test.
					secondDone.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		};
		// Index 0 puts the hold ahead of the client's other request interceptors.
		http.addRequestInterceptor(hold, 0);
		try {
			final String[] got = new String[2];
			for (int i = 0; i < 2; i++) {
				final int n = i;
				RequestParams params = new RequestParams();
				params.put("mobile", "1390000000" + (i + 1));
				HttpUtil.get(ConfigInfo.method_sendAuthCode, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						got[n] = content;
					}

					@Override
					public void onFailure(Throwable error) {
						got[n] = "failed: " + error;
					}
				});
				// The pause lets the first request reach the hold before the second is sent.
				if (i == 0) {
					Thread.sleep(300);
				}
			}
			// The second request must finish while the first is still held; only then is the first
			// released.
			await(() -> got[1] != null);
			secondDone.countDown();
			await(() -> got[0] != null);
			// The message is the reply itself, so a failure shows the error text set in onFailure.
			assertTrue(got[0], got[0].contains("\"status\":200"));
		} finally {
			// Removing by class drops every interceptor of the lambda's class from the shared
			// client, so later tests get it unaltered.
			http.removeRequestInterceptorByClass(hold.getClass());
		}
	}
}
