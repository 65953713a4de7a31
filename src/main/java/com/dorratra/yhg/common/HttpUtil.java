package com.dorratra.yhg.common;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * 网络请求：所有接口共用一个AsyncHttpClient，POST的body为JSON
 */
public class HttpUtil {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setTimeout(15000);
	}

	public static void get(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	public static void post(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler handler) {
		client.post(context, url, entity, "application/json;charset=UTF-8", handler);
	}

	/**
	 * 取消该context发出的请求
	 */
	public static void cancelRequests(Context context) {
		client.cancelRequests(context, true);
	}
}
