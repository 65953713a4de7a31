/*
 * Stand-in for the umeng social share SDK: a plain replacement written from this app's calls,
 * not the SDK's code. It shares nowhere: ShareAction.open() logs what would be shared and tells
 * the listeners the share succeeded on the first platform of the display list, so the share
 * buttons run.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
	void onResult(SHARE_MEDIA platform);

	void onError(SHARE_MEDIA platform, Throwable t);

	void onCancel(SHARE_MEDIA platform);
}
