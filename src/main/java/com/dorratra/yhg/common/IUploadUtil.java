/*
 * Uploads one picture file from ConfigInfo.sd_path + name as the multipart field "file" to
 * ConfigInfo.method_upload and turns the reply into one of two callbacks. A missing file is
 * reported at once, before any request is sent. A reply with status 200 passes its data field on
 * as a raw string, and any other status passes its msg. Unparsable JSON or a network failure gives
 * an empty message.
 */
package com.dorratra.yhg.common;

import com.dorratra.yhg.config.ConfigInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传SD卡上的图片(sd_path + name)到服务器，结果在UI线程回调：
 * onUploadDone(info) 的info为返回的data，即 [{"urlDB":..,"smallUrlDB":..}]；失败时onUploadErr(提示)，提示可为""
 */
public abstract class IUploadUtil {
	private final AsyncHttpClient client = new AsyncHttpClient();
	private AsyncHttpResponseHandler handler;

	public abstract void onUploadErr(String show);

	public abstract void onUploadDone(String info);

	public void uploadFile(String name) {
		RequestParams params = new RequestParams();
		try {
			// RequestParams.put(File) throws FileNotFoundException here, so this error reaches the
			// caller synchronously.
			params.put("file", new File(ConfigInfo.sd_path + name));
		} catch (FileNotFoundException e) {
			onUploadErr("图片不存在！");
			return;
		}
		// 保存handler：AsyncHttpResponseHandler只以弱引用把结果交回UI线程
		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject resObj = new JSONObject(content);
					if (resObj.getInt("status") == 200) {
						onUploadDone(resObj.getString("data"));
					} else {
						onUploadErr(CommonUtils.getString(resObj, "msg"));
					}
				} catch (JSONException e) {
					onUploadErr("");
				}
			}

			@Override
			public void onFailure(Throwable error) {
				onUploadErr("");
			}
		};
		client.post(ConfigInfo.method_upload, params, handler);
	}
}
