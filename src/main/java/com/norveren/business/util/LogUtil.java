/*
 * Logging entry points with empty bodies, so every d, i, w and e call is discarded.
 */
package com.norveren.business.util;

/**
 * 日志工具类，当前不输出任何日志
 */
public class LogUtil {

	public static void d(String tag, String info) {
	}

	public static void i(String tag, String info) {
	}

	public static void w(String tag, String info) {
	}

	public static void e(String tag, String info) {
	}

	private static String getTraceInfo() {
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		// Index 2 skips this method's own frame and its caller's frame, so it names the class and
		// line one level further up.
		sb.append("<").append(stacks[2].getClassName()).append(".#").append(stacks[2].getLineNumber()).append(">\n\t");
		return sb.toString();
	}
}
