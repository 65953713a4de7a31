/*
 * Wraps one shared AsyncHttpClient: get and post wrap the caller's handler in a Keeper before
 * sending, and post always sends a JSON body. Keeper adds the handler to pending when created,
 * forwards every callback to it unchanged, and removes it when the request finishes. The
 * overridden sendRequest gives each request its own context layered on the shared one.
 * cancelRequests drops only requests of that context that have not started.
 */
package com.dorratra.yhg.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 网络请求：所有接口共用一个AsyncHttpClient，POST的body为JSON
 */
public class HttpUtil {
	/**
	 * AsyncHttpClient把同一个HttpContext交给所有请求，httpclient把每个请求的连接写进去，并行的请求会读到别的请求已释放的连接
	 * （"No wrapped connection"）；所以每个请求用自己的context，其余取自共用的context
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
				Context context) {
			// A BasicHttpContext built on a parent reads attributes it lacks from the shared
			// context while keeping its own writes local, so settings on the shared context still
			// apply.
			return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};
	/**
	 * AsyncHttpResponseHandler只以弱引用把结果交回UI线程，调用方没有保存的handler可能在结果到达前被回收，结果就丢了；
	 * 请求的handler保存在这里，直到它的结果都已交回
	 */
	private static final Set<AsyncHttpResponseHandler> pending = Collections
			.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	static {
		// The timeout is in milliseconds and is set once when the class loads, before any request
		// can be sent.
		client.setTimeout(15000);
	}

	public static void get(String url, AsyncHttpResponseHandler handler) {
		// The client only ever holds the Keeper, which in turn holds the caller's handler.
		client.get(url, new Keeper(handler));
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, new Keeper(handler));
	}

	public static void post(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler handler) {
		client.post(context, url, entity, "application/json;charset=UTF-8", new Keeper(handler));
	}

	/**
	 * 取消该context发出、尚未开始的请求。不中断进行中的请求：被中断的请求不读完返回，连接不会放回连接池
	 */
	public static void cancelRequests(Context context) {
		client.cancelRequests(context, false);
	}

	/**
	 * 把请求的各步转给handler；结束时在handler所在线程的消息之后把它从pending中移除
	 */
	private static class Keeper implements ResponseHandlerInterface {
		private final AsyncHttpResponseHandler handler;
		private final Handler thread;

		Keeper(AsyncHttpResponseHandler handler) {
			this.handler = handler;
			// new Handler() binds to the looper of the thread calling get or post; a thread
			// without a looper gets none.
			this.thread = Looper.myLooper() == null ? null : new Handler();
			// Handlers are kept by identity, so one handler given to two overlapping requests is
			// held once and released when either finishes.
			pending.add(handler);
		}

		public void sendFinishMessage() {
			handler.sendFinishMessage();
			// Without a looper nothing is queued, so the handler is released at once.
			if (thread == null) {
				pending.remove(handler);
				return;
			}
			thread.post(new Runnable() {
				public void run() {
					pending.remove(handler);
				}
			});
		}

		public void sendResponseMessage(HttpResponse response) throws IOException {
			handler.sendResponseMessage(response);
		}

		public void sendStartMessage() {
			handler.sendStartMessage();
		}

		public void sendProgressMessage(int bytesWritten, int bytesTotal) {
			handler.sendProgressMessage(bytesWritten, bytesTotal);
		}

		public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
			handler.sendSuccessMessage(statusCode, headers, responseBody);
		}

		public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			handler.sendFailureMessage(statusCode, headers, responseBody, error);
		}

		public void sendRetryMessage() {
			handler.sendRetryMessage();
		}

		public URI getRequestURI() {
			return handler.getRequestURI();
		}

		public Header[] getRequestHeaders() {
			return handler.getRequestHeaders();
		}

		public void setRequestURI(URI requestURI) {
			handler.setRequestURI(requestURI);
		}

		public void setRequestHeaders(Header[] requestHeaders) {
			handler.setRequestHeaders(requestHeaders);
		}

		public void setUseSynchronousMode(boolean value) {
			handler.setUseSynchronousMode(value);
		}
	}
}
