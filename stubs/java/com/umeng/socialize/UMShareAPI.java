/*
 * Stand-in for the umeng social share SDK: a plain replacement written from this app's calls,
 * not the SDK's code. It shares nowhere: ShareAction.open() logs what would be shared and tells
 * the listeners the share succeeded on the first platform of the display list, so the share
 * buttons run.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
	private static final UMShareAPI instance = new UMShareAPI();

	public static UMShareAPI get(Context context) {
		return instance;
	}

	/** No share screen is ever opened here, so no result comes back to handle. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
