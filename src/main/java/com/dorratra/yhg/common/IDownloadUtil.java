/*
 * Downloads a JSON list of files one at a time into ConfigInfo.sd_path. downloadToSdcard creates
 * the folder, stores the list and starts index 0. Each transfer runs on its own thread, and a
 * successful save posts a message to mHandler, which either starts the next index or calls
 * onDownloadDone after the last one. The list in _data and the position in _index are shared by
 * the caller, the worker threads and the handler. A non-200 response or a caught exception posts
 * no message, so no later file is fetched and onDownloadDone is not called.
 */
package com.dorratra.yhg.common;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.dorratra.yhg.config.ConfigInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载文件保存到SD卡
 */
public abstract class IDownloadUtil {
	/**
	 * Message code the worker sends to mHandler after each file is saved.
	 */
	private static final int Handler_Message_downloadOk=56789;
	private JSONArray _data;//代下载文件，JSONObject结构体为：{"name":"a.png","path":"http://asda.png"}
	/**
	 * Index of the file in progress; set before the worker thread starts, then read by both the
	 * worker and the handler.
	 */
	private int _index;
	@SuppressLint("HandlerLeak")
	private final Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Message_downloadOk://成功下载一个文件
				// With 3 entries, the message after index 2 gives 2 == 3-1, so the chain ends
				// instead of starting index 3.
				if(_index==_data.length()-1){//下载完了
					onDownloadDone();
				}else{//下载下一个
					download(_index+1);
				}
				break;
			}
		}
	};
	private void download(int index){
		System.out.println("download---->"+index);
		this._index=index;
		//开启线程去下载
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject;
				try {
					// Reads the shared _index rather than a parameter; download sets it before
					// start, so each thread gets the entry it was started for.
					jsonObject = _data.getJSONObject(_index);
					String name=jsonObject.getString("name");
					String path=jsonObject.getString("path");
					HttpGet httpRequest=new HttpGet(path);
					HttpClient httpclient=new DefaultHttpClient();
					System.out.println("HttpGet---->");
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					if(httpResponse.getStatusLine().getStatusCode()==200){//200是请求成功
						String filePath=ConfigInfo.sd_path+name;
						File localFile=new File(filePath);
						// The name is appended to sd_path as is, so any name that resolves outside
						// that folder, for example one containing "../", is rejected before
						// anything is deleted or written.
						if(!isInsideFolder(new File(ConfigInfo.sd_path), localFile)){
							throw new IOException("invalid file name: "+name);
						}
						if(localFile.exists()){//如果存在删除
							localFile.delete();
						}
						HttpEntity httpEntity = httpResponse.getEntity();
						InputStream inputStream = httpEntity.getContent();
						System.out.println("Get, Yes!");
						OutputStream outputStream=null;
						try{//读写失败时也关闭两个流
							outputStream=new FileOutputStream(localFile,false);//false每次都是覆盖原来的，true是文件末尾追加内容
							byte[] b=new byte[1024];
							int length = 0;
							while(( length = inputStream.read(b)) != -1){           
								outputStream.write(b, 0, length);
							}
							outputStream.flush();
						}finally{
							if(outputStream!=null) outputStream.close();
							inputStream.close();
						}
						//成功保存到本地，通知继续下载下一个
						Message message = mHandler.obtainMessage(Handler_Message_downloadOk);
						mHandler.sendMessage(message);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath=folder.getCanonicalPath();
		// The trailing separator keeps a sibling folder from passing the prefix test: "/sd/app2/x"
		// starts with "/sd/app" but not with "/sd/app/".
		if(!folderPath.endsWith(File.separator)){
			folderPath=folderPath+File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}
	/**
	 * 把data列表的文件下载到SD卡
	 * @param data 代下载文件，JSONObject结构体为：{"name":"a.png","path":"http://asda.png"}
	 */
	public void downloadToSdcard(JSONArray data){
		//先检查SD卡目录是否存在，不存在就创建
		File mkFile=new File(ConfigInfo.sd_path);
		if(!mkFile.exists()){
			mkFile.mkdirs();
		}
		this._data=data;
		// A null or empty list downloads nothing and never calls onDownloadDone.
		if(_data!=null&&_data.length()>0){//如果有要下载的文件
			download(0);
		}
	}
	/**
	 * Called once, on the handler's thread, after the last file in the list has been saved.
	 */
	public abstract void onDownloadDone();
}
