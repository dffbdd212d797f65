/*
 * Static string helpers for display formatting, date checks, path parsing and Base64 image
 * encoding. Several of them return null, an empty string or a default text instead of throwing
 * when the input is empty or cannot be parsed.
 */
package com.norveren.business.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class StrUtil {
	
	/**
	 * 方法说明：截取url最后一个/后面的字符串
	 */
	public static String getNameFromUrl (String url) {
		String name = null;
		if (!TextUtils.isEmpty(url)) {
			// A URL with no slash leaves the result null, and a trailing slash gives an empty
			// string.
			int index = url.lastIndexOf("/");
			if (index != -1) {
				name = url.substring(index + 1);
			}
		}
		return name;
	}
	
	/**
	 * 方法说明：格式化发布的时间,yyyy-MM-dd HH:mm格式
	 * @param s 2014-08-25 20:46:56
	 * 判断单位为天数,例如字符串为2014-08-25 21:46:56,
	 * 若现在时间为2014-08-25 11:16:41,显示为今天21:46
	 * 若现在时间为2014-09-01 11:16:41,显示为08-25 21:46 
	 * 若现在时间为2015-01-03 11:16:41,显示为2014-08-25 21:46
	 */
	public static String formatTeaPublishTime(String s) {
		String time = null;
		if (!TextUtils.isEmpty(s)) {
			Calendar nowc = Calendar.getInstance();
			// The pattern stops at minutes, and SimpleDateFormat.parse ignores trailing text, so
			// seconds in the input are accepted and dropped.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date parse_date = sdf.parse(s);
				Calendar tmpc = Calendar.getInstance();
				tmpc.setTime(parse_date);
				
				// Example: s = 2014-08-25 21:46:56 gives 今天21:46 on that same day, 08-25 21:46 on
				// another day of 2014, and 2014-08-25 21:46 in any other year. A parse or
				// substring failure leaves null.
				if (nowc.get(Calendar.YEAR) == tmpc.get(Calendar.YEAR)) {
					
					if (nowc.get(Calendar.DAY_OF_YEAR) == tmpc.get(Calendar.DAY_OF_YEAR)) {
						time = "今天" + s.substring(11,16);
					}else {
						time = s.substring(5,16);
					}
				}else {
					
					time = s.substring(0,16);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return time;
	}
	
	/**
	 * 方法说明：判断现在是否在开始时间和结束时间之间
	 * 
	 * @param beginTime
	 * @param endTime
	 * @return 
	 */
	public static boolean isBetweenTime(String beginTime, String endTime) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date beginDate = sdf.parse(beginTime);
			Date endDate = sdf.parse(endTime);
			// Both bounds are exclusive, and a parse failure returns false.
			if (new Date().after(beginDate) && new Date().before(endDate)) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 方法说明：由图片path获取上层文件夹路径
	 */
	public static String getFolderPath (String imgPath) {
		String path = "";
		if (TextUtils.isEmpty(imgPath)) {
			return path;
		}
		
		int index = imgPath.lastIndexOf("/");
		if (index == -1) {
			return path;
		}
		
		// Example: /sdcard/DCIM/a.jpg gives /sdcard/DCIM, while /a.jpg gives an empty string
		// because its slash is at index 0.
		path = imgPath.substring(0, index);
		return path;
	}
	
	/**
	 * 方法说明：对电话号码xxx****xxxx格式化
	 * */
	public static String formatTel(String tel) {
		
		String return_tel = tel;
		if (tel == null) {
			
		}else if(tel.length() >= 11){
			
			// Example: 13812345678 becomes 138****5678. Null, or a string shorter than 11
			// characters, is returned as given, and a longer string keeps everything after its
			// seventh character.
			return_tel = tel.substring(0,3) + "****" + tel.substring(7);
		}
		return return_tel;
	}
	
	/**
	 * 方法说明：截取年月日
	 * @param date yyyy-MM-dd HH:mm:ss
	 */
	public static String getDate (String date) {
		String s = null;
		if (TextUtils.isEmpty(date)) {
			return s;
		}
		
		// Non-empty input must be at least 10 characters long, or substring throws.
		s = date.substring(0, 10);
		return s;
	}
	
	/**
	 * 方法说明：格式化距离
	 * */
	public static String formatTeaDistance(String distance_str)  {

		String return_dis = "距离未知";
		if (TextUtils.isEmpty(distance_str)) {
			return return_dis;
		}
		
		double dis_d = 0;
		try {
			// The input is read as kilometres and turned into whole metres by truncation. Example:
			// 0.1234 gives 123 m, shown as 120米; 0.03 gives 小于50米; 2.567 gives 2567, cut to 2500
			// and shown as 2.5公里. Unparseable text keeps 距离未知.
			dis_d = Double.parseDouble(distance_str) * 1000;
			
			int dis_i  = (int) dis_d;
			
			if (dis_i < 1000) {
				if (dis_i >= 50) {
					return_dis = dis_i / 10 * 10 + "米";
				}else {

					return_dis = "小于50米";
				}
			}else{

				return_dis = dis_i / 100 * 100 / 1000.0 + "公里";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return return_dis;
	}
	
	/**
	 * 图片转换成string
	 * 
	 * @param bitmap
	 * @return
	 */
	public static String bitmapToString(Bitmap bitmap) {
		
		String result = null;
		if (bitmap == null) {
			return result;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is compressed to JPEG at quality 80 and then encoded as Base64. The encoded
		// bytes are ASCII, so Android's default UTF-8 charset in new String keeps them intact.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		byte[] b = baos.toByteArray();
		result = new String(Base64.encodeBase64(b));
		return result;
	}
	
	/**
	 * 方法说明：对即时通讯聊天记录时间格式化
	 * 需求是：相邻时间超过五分钟增加一个时间标识
	 * 最近的消息时间有差别：年-》yyyy-mm-dd HH:mm:ss
	 * 月-》mm-dd HH:mm:ss 
	 * 日-》mm-dd HH:mm:ss
	 * 更近的时间-》 HH:mm:ss
	 */
	public static String showChatTime(String nowTime, String lastTime) {
		String return_str = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			Date now_date = format.parse(nowTime);
			if (lastTime != null) {
				Date last_date = format.parse(lastTime);
				// Within five minutes of lastTime, inclusive, no label is shown and null is
				// returned. A null lastTime always produces a label, and a parse failure also
				// returns null.
				if (now_date.getTime() - last_date.getTime() <= 5*60*1000 ) {
					return return_str;
				}
			}
			
			Calendar current_c = Calendar.getInstance();
			Calendar tmp_c = Calendar.getInstance();
			tmp_c.setTime(now_date);
			// nowTime must have at least 19 characters. An earlier year keeps all 19. Otherwise an
			// earlier month, or the same month with an earlier day, keeps MM-dd HH:mm:ss, and
			// anything else keeps HH:mm:ss.
			if (tmp_c.get(Calendar.YEAR) < current_c.get(Calendar.YEAR)) {
				
				return_str = nowTime.substring(0, 19);
			}else {
				if (tmp_c.get(Calendar.MONTH) < current_c.get(Calendar.MONTH)) {
					return_str = nowTime.substring(5, 19);
				}else {
					if (tmp_c.get(Calendar.DAY_OF_MONTH) < current_c.get(Calendar.DAY_OF_MONTH)) {
						return_str = nowTime.substring(5, 19);
					}else {
						return_str = nowTime.substring(11, 19);
					}
				}
				
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return return_str;
	}
	
	/**
	 * 判断地址中是否含有非法字符
	 *
	 * @return
	 */
	public static boolean addressHasIllegalChar(String s) {

		// s must be non-null. The method checks the same seven characters that
		// formatReceiverAddress removes.
		if (s.contains("“") || s.contains("”") || s.contains("’") || s.contains("‘") || s.contains("\"") || s.contains("'") || s.contains("\n"))
			return true;
		else
			return false;
	}

	/**
	 * 去除字符串中非法字符
	 *
	 * @param s
	 * @return 清除收货人地址非法字符
	 */
	public static String formatReceiverAddress(String s) {
		// The character class lists newline, both ASCII quotes and the four curly quotes.
		String s2 = s.replaceAll("[\n'\"‘’“”]", "");
		return s2;
	}

	public static String leftPayTime(int time){
		String text = "";
		// Example: 125 seconds gives 02:05. Minutes are not capped, so 3725 gives 62:05.
		int min = time/60;
		int sec = time%60;

		if (min<10){
			text += "0"+min+":";
		}else{
			text += min+":";
		}

		if (sec<10){
			text += "0"+sec;
		}else{
			text += sec;
		}

		return text;
	}

	public static String getStateStr(String s){
		// s must be non-null. Codes 0 to 7 map to order states, and any other value gives an empty
		// string.
		if (s.equals("0")){
			return "已取消";
		}else if (s.equals("1")){
			return "待付款";
		}else if (s.equals("2")){
			return "待发货";
		}else if (s.equals("3")){
			return "待收货";
		}else if (s.equals("4")){
			return "待评价";
		}else if (s.equals("5")){
			return "完成";
		}else if (s.equals("6")){
			return "售后中";
		}else if (s.equals("7")){
			return "售后完成";
		}
		return "";
	}

	/**
	 * @param receiveTime yyyy-MM-dd HH:mm:ss
	 * @return 返回收货后三天期限的剩余天数
	 */
	public static String getBackMoneyDays(String receiveTime){
		String days = "3";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date receiveDate = sdf.parse(receiveTime);
			Calendar c = Calendar.getInstance();
			c.setTime(receiveDate);
			// The deadline is three days after receipt. Example: receipt 30 hours ago leaves 42
			// hours, which falls in (24 h, 48 h] and gives 2. A deadline already passed gives 1,
			// and a parse failure keeps 3.
			c.add(Calendar.DAY_OF_YEAR,3);
			long last = c.getTimeInMillis()-System.currentTimeMillis();
			if (last>2*24*60*60*1000){
				days = "3";
			}else if(last<=2*24*60*60*1000 && last>1*24*60*60*1000){
				days = "2";
			}else if(last<=1*24*60*60*1000){
				days = "1";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return days;
	}

	public static String getPriceStr(String in){
		double d = 0.0;
		try {
			// Null or unparseable input falls back to 0, so the result is 0.00. Input 12.5 gives
			// 12.50, using DecimalFormat's default half-even rounding.
			d = Double.parseDouble(in);
		}catch (Exception e){

		}
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(d);
	}

	public static String getScoreStr(String in){
		double d = 0.0;
		try {
			// Uses the same fallback to 0 as getPriceStr, shown with one decimal; for example, 4
			// gives 4.0.
			d = Double.parseDouble(in);
		}catch (Exception e){

		}
		DecimalFormat df = new DecimalFormat("0.0");
		return df.format(d);
	}
}
