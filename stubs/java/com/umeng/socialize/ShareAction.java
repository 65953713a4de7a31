/*
 * Stand-in for the umeng social share SDK: a plain replacement written from this app's calls,
 * not the SDK's code. It shares nowhere: ShareAction.open() logs what would be shared and tells
 * the listeners the share succeeded on the first platform of the display list, so the share
 * buttons run.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
	private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
	private String title;
	private String text;
	private UMImage media;
	private String targetUrl;
	private UMShareListener[] listeners = new UMShareListener[0];

	public ShareAction(Activity activity) {
	}

	public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
		this.displayList = displayList;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public ShareAction setListenerList(UMShareListener... listeners) {
		this.listeners = listeners;
		return this;
	}

	public void open() {
		if (displayList.length == 0)
			return;
		SHARE_MEDIA platform = displayList[0];
		Log.i("ShareAction", "share to " + platform + ": " + title + " | " + text + " | " + targetUrl
				+ (media != null ? " | with image" : ""));
		for (UMShareListener listener : listeners)
			listener.onResult(platform);
	}
}
