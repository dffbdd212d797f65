/*
 * Decides whether push alerts should be muted. The result is true only when the screen is off and
 * the local hour falls in the night window.
 */
package com.norveren.business.push;

import android.content.Context;
import android.os.PowerManager;

import com.norveren.business.base.BaseApplication;

import java.util.Calendar;

public class SilentJudger {

	/**
	 * 屏幕打开的时候不会提示静音
	 */
	public static boolean shouldSilent() {
		PowerManager pManager = (PowerManager) BaseApplication.getInstance().getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pManager.isScreenOn();

		Calendar time = Calendar.getInstance();
		// Both bounds are inclusive on the hour, so 22:00 through 08:59 counts. For example, 08:30
		// with the screen off gives true.
		return (time.get(Calendar.HOUR_OF_DAY) >= 22 || time.get(Calendar.HOUR_OF_DAY) <= 8) && !isScreenOn;
	}
}
