/*
 * Builds and posts the single new-order system notification, whose tap opens the app through its
 * launcher activity. A lazily created singleton holds the NotificationManager taken from the
 * application context, and notifyNewOrder is the main entry point. Sound, vibration and lights are
 * each added only when the stored push preference allows it and SilentJudger reports no quiet
 * period.
 */
package com.norveren.business.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norveren.business.R;
import com.norveren.business.activity.WelcomeActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.manager.PrefersConfig;

public class Notifier {
	private static Notifier instance;

	public static final int ID_NEW_ORDER = 1;

	private NotificationManager nManager;

	private Notifier() {
		nManager = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static Notifier getInstance() {
		if (instance == null) {
			instance = new Notifier();
		}
		return instance;
	}

	public void notifyNewOrder() {
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		// Starting from zero means that with every preference off, or during a silent period, the
		// notification carries no sound, vibration or lights at all.
		notification.defaults = 0;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		PrefersConfig pConfig = PrefersConfig.getInstance();
		if (pConfig.canPushSound() && !SilentJudger.shouldSilent()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (pConfig.canPushVibrate() && !SilentJudger.shouldSilent()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (pConfig.canPushLight() && !SilentJudger.shouldSilent()) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		}
		notification.when = System.currentTimeMillis();
		notification.tickerText = "您有一条新订单";

		Intent rootIntent = new Intent(BaseApplication.getInstance(), WelcomeActivity.class);
		rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		rootIntent.setAction(Intent.ACTION_MAIN);
		rootIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call share one pending intent and
		// update it, rather than stacking a new one each time.
		PendingIntent pIntent = PendingIntent.getActivity(BaseApplication.getInstance(), 0, rootIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(BaseApplication.getInstance(), "茶泡泡商户", "您有一条新订单", pIntent);
		// Cancelling the same id before notifying replaces any earlier new-order notification, so
		// at most one is shown.
		nManager.cancel(ID_NEW_ORDER);
		nManager.notify(ID_NEW_ORDER, notification);
	}

	public void cancel(int typeId) {
		nManager.cancel(typeId);
	}
}
