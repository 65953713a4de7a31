/*
 * Stand-in for the umeng social share SDK: a plain replacement written from this app's calls,
 * not the SDK's code. It shares nowhere: ShareAction.open() logs what would be shared and tells
 * the listeners the share succeeded on the first platform of the display list, so the share
 * buttons run.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE
}
