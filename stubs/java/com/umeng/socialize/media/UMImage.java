/*
 * Stand-in for the umeng social share SDK: a plain replacement written from this app's calls,
 * not the SDK's code. It shares nowhere: ShareAction.open() logs what would be shared and tells
 * the listeners the share succeeded on the first platform of the display list, so the share
 * buttons run.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/** The picture that goes with a share. */
public class UMImage {
	private final Bitmap bitmap;

	public UMImage(Context context, Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
