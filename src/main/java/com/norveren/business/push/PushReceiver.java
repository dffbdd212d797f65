package com.norveren.business.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norveren.business.base.BaseActivity;
import com.norveren.business.manager.MyActivityManager;
import com.norveren.business.manager.PrefersConfig;

/**
 * 接收JPush的自定义消息（新订单）：应用在前台时弹出新订单提示，在后台时发通知；关闭推送时不提示
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!PrefersConfig.getInstance().canPush()) {
			return;
		}
		BaseActivity activity = MyActivityManager.getInstance().getCurrActivity();
		if (activity != null && activity.isForeground) {
			activity.showNewOrderPop();
		} else {
			Notifier.getInstance().notifyNewOrder();
		}
	}
}
