/*
 * On each content change, reads the newest inbox SMS that came from a sender whose address starts
 * with the given prefix and arrived in the last 15 seconds. If the body starts with the fixed
 * bracketed tag, the four characters after the first full-width colon are sent to the handler as
 * message 110, with the code as obj.
 */
package com.norveren.business.util;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.norveren.business.base.BaseApplication;

/**
 * 短信内容观察者类
 *
 */
public class SmsObserver extends ContentObserver {

	private Handler handler;

	public SmsObserver(Handler handler) {
		super(handler);
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {

		String[] projection = new String[] { "body" };// 显示短信内容列
		// The date filter covers the 15 seconds before onChange runs.
		String where = " address like '10690%' AND date > "
				+ (System.currentTimeMillis() - 15 * 1000);// 查询语句
		Cursor cursor = null;// cursor存储了要获得的短信信息

		try {
			Uri uri = Uri.parse("content://sms/inbox");// 从内容提供者获取 收信箱uri
			cursor = BaseApplication.getInstance().getContentResolver()
					.query(uri, projection, where, null, "date desc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 查询到内容则显示
		if (cursor != null) {// 游标初始为-1
			if (cursor.moveToNext()) {// moveToNext将游标移到第一个位置,有内容时返回true
				String msgBody = cursor.getString(cursor
						.getColumnIndex("body"));
				final String tag = "【茶泡泡】";
				if (msgBody.startsWith(tag)) {
					int index = msgBody.indexOf("：");
					// The check index + 5 <= length keeps substring in range. For example, a colon
					// at position 10 needs a body of at least 15 characters so that characters 11
					// to 14 can be taken.
					if (index != -1 && index + 5 <= msgBody.length()) {
						String code = msgBody.substring(index + 1, index + 5);
						handler.sendMessage(handler.obtainMessage(
								110, code));
						LogUtil.d("sms", code);
					}
				}

			}
			cursor.close();

		}

	}
}
