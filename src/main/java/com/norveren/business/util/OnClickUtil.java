/*
 * Debounces clicks with one static timestamp shared by both overloads, so a check made through
 * either overload affects the other.
 */
package com.norveren.business.util;

/**
 * 按钮快频繁响应时判断工具类
 *
 */
public class OnClickUtil {
	
	private static long lastTime;
	private static final long INTERVAL = 500;

	/**
	 * 方法说明: 点击事件过快时,返回为true
	 */
	public static boolean isTooFast(){
		long nowTime = System.currentTimeMillis();
		long diffTime = nowTime - lastTime;
		// Example: the last accepted click was at 1000 ms and now is 1300 ms, giving 300. That is
		// under 500, so the result is true and lastTime stays unchanged. A zero or negative
		// difference counts as not too fast.
		if (diffTime>0 && diffTime<INTERVAL) {
			
			return true;
		}
		lastTime = System.currentTimeMillis();
		return false;
		
	}
	
	/**
	 * 方法说明:  点击事件过快时，返回为true
	 * @params  定制间隔时间 (正数)
	 */
	public static boolean isTooFast(int own_interval){
		
		long nowTime = System.currentTimeMillis();
		long diffTime = nowTime - lastTime;
		if (diffTime>0 && diffTime<own_interval) {
			
			return true;
		}
		lastTime = System.currentTimeMillis();
		return false;
	}
}
