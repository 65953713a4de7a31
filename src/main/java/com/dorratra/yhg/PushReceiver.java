/*
 * Relays push messages as broadcasts that MainActivity's pushReceiver listens for: notices are
 * saved through InfoKeeper and sent with an "info" extra, and every other kind becomes a bare
 * system-message broadcast.
 */
package com.dorratra.yhg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorratra.yhg.common.InfoKeeper;
import com.dorratra.yhg.config.ConfigInfo;

import pushstub.PushService;

/**
 * 推送接收：推送的公告存为首页跑马灯（下次启动也显示）并通知主界面加入滚动公告；推送的系统消息通知主界面显示消息红点
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushService.KIND_NOTICE.equals(intent.getStringExtra(PushService.EXTRA_KIND))) {
			String info = intent.getStringExtra(PushService.EXTRA_CONTENT);
			// InfoKeeper is initialised with the receiver's context before storing the notice.
			InfoKeeper.init(context);
			InfoKeeper.addTrottingHorseLamp(info);
			context.sendBroadcast(new Intent(ConfigInfo.Broadcast_TrottingHorseLamp).putExtra("info", info));
		} else {
			context.sendBroadcast(new Intent(ConfigInfo.Broadcast_SystemMessage));
		}
	}
}
