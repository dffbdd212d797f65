// Stand-in for the JPush push service: keeps the running state and the alias, sends nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	private static boolean stopped = true;
	private static String alias;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		stopped = false;
	}

	public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		// Answers at once with success; JPush answers later, once its server replies.
		if (callback != null)
			callback.gotResult(0, alias, null);
	}
}
