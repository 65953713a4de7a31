/*
 * Callbacks for five actions named goods, pair goods, pair truck, truck and service, each
 * receiving the calling Fragment.
 */
package com.dorratra.yhg.fragment;

import android.app.Fragment;

public interface OnShouyeListener {
	public void onGoods(Fragment fragment);
	public void onPairGoods(Fragment fragment);
	public void onPairTruck(Fragment fragment);
	public void onTruck(Fragment fragment);
	public void onService(Fragment fragment);
}
