/*
 * Stores account details, location, push settings, page links and display flags in a private
 * SharedPreferences file, with a typed getter and setter for each key. One lazily created instance
 * holds the preferences object and a single editor that every setter reuses. Each setter writes
 * one value and commits it at once, so the getters can read the new value as soon as the setter
 * returns. Getters return a default for keys that were never set, mostly an empty string or true.
 * The clear method wipes every key except the version code, which survives a reset.
 */
package com.norveren.business.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.norveren.business.base.BaseApplication;

public class PrefersConfig {
	/**
	 * Name of the preference file; if it is renamed, values saved under the old name are no longer
	 * read.
	 */
	private static final String SHARED_FILE_NAME = "TeaPreferences";
	private static final String ACCOUNT_PHONE = "account_phone";
	private static final String ACCOUNT_ID = "account_id";
	private static final String ACCOUNT_NICK = "account_nick";
	private static final String ACCOUNT_HEAD_URL = "account_head_url";
	private static final String ACCOUNT_SEX = "account_sex";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String TAKE_PHOTO_PATH = "take_photo_path";
	private static final String LOCATION_CITY = "location_city";
	private static final String ADDRESS = "address";
	/**
	 * The only key that clear() keeps.
	 */
	private static final String VERSION_CODE = "version_code";

	private static final String PUSH = "push";
	private static final String PUSH_SOUND = "push_sound";
	private static final String PUSH_VIBRATE = "push_vibrate";
	private static final String PUSH_LIGHT = "push_light";

	private static final String DYNAMIC_PAGE_URL = "dynamic_page_url";
	private static final String DYNAMIC_PAGE_LINK = "dynamic_page_link";

	private static final String ZFB_ACCOUNT = "zfb_account";
	private static final String REAL_NAME = "real_name";
	private static final String OTHER_UNIT = "other_unit";

	private static final String SHOP_BG_URL = "shop_bg_url";
	
	private static final String ZFB_CHECK = "zfb_check";
	
	/**
	 * Three flags read with a default of true, so each one reads true until its setter stores
	 * false.
	 */
	private static final String TIP_1 = "tip_1";
	private static final String TIP_2 = "tip_2";
	private static final String TIP_3 = "tip_3";

	/**
	 * Created by the first getInstance call and then kept in this static field.
	 */
	private static PrefersConfig instance;// singleton
	private SharedPreferences sp;
	/**
	 * Obtained once in the constructor and shared by every setter and by clear(); each call
	 * commits the changes it staged.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Reads the preferences through BaseApplication.getInstance(), so the application instance
	 * must exist before the first getInstance call.
	 */
	private PrefersConfig() {
		sp = BaseApplication.getInstance().getSharedPreferences(
				SHARED_FILE_NAME, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public static PrefersConfig getInstance() {
		if (instance == null) {
			instance = new PrefersConfig();
		}
		return instance;
	}

	public void clear() {
		// The version is read before clearing because editor.clear() drops every key. Within one
		// commit the clear is applied before the put, so the saved version is kept. If no version
		// was stored, 1 is written back.
		int version = sp.getInt(VERSION_CODE, 1);
		editor.clear();
		editor.putInt(VERSION_CODE, version);
		editor.commit();
	}

	public String getAccountPhone() {
		return sp.getString(ACCOUNT_PHONE, "");
	}

	/**
	 * Every setter follows this pattern: put the value on the shared editor, then commit, which
	 * writes synchronously before returning.
	 */
	public void setAccountPhone(String phone) {
		editor.putString(ACCOUNT_PHONE, phone);
		editor.commit();
	}

	public String getAccountId() {
		return sp.getString(ACCOUNT_ID, "");
	}

	public void setAccountId(String id) {
		editor.putString(ACCOUNT_ID, id);
		editor.commit();
	}

	public String getAccountNick() {
		return sp.getString(ACCOUNT_NICK, "");
	}

	public void setAccountNick(String nick) {
		editor.putString(ACCOUNT_NICK, nick);
		editor.commit();
	}

	public String getAccountHeadUrl() {
		return sp.getString(ACCOUNT_HEAD_URL, "");
	}

	public void setAccountHeadUrl(String url) {
		editor.putString(ACCOUNT_HEAD_URL, url);
		editor.commit();
	}

	public String getAccountSex() {
		// An unset sex reads as the string "1", not as an empty string.
		return sp.getString(ACCOUNT_SEX, "1");
	}

	public void setAccountSex(String sex) {
		editor.putString(ACCOUNT_SEX, sex);
		editor.commit();
	}

	public String getLatitude() {
		return sp.getString(LATITUDE, "");
	}

	/**
	 * Coordinates are kept as strings, so this class does no numeric parsing or rounding.
	 */
	public void setLatitude(String latitude) {
		editor.putString(LATITUDE, latitude);
		editor.commit();
	}

	public String getLongitude() {
		return sp.getString(LONGITUDE, "");
	}

	public void setLongitude(String longitude) {
		editor.putString(LONGITUDE, longitude);
		editor.commit();
	}

	public String getPhotoPath() {
		return sp.getString(TAKE_PHOTO_PATH, "");
	}

	public void setPhotoPath(String photo_path) {
		editor.putString(TAKE_PHOTO_PATH, photo_path);
		editor.commit();
	}

	public String getLocationCity() {
		return sp.getString(LOCATION_CITY, "");
	}

	public void setLocationCity(String city) {
		editor.putString(LOCATION_CITY, city);
		editor.commit();
	}

	public String getAddress() {
		return sp.getString(ADDRESS, "");
	}

	public void setAddress(String address) {
		editor.putString(ADDRESS, address);
		editor.commit();
	}

	/**
	 * Defaults to 1, the same fallback that clear() uses when it keeps the version.
	 */
	public int getVersionCode() {
		return sp.getInt(VERSION_CODE, 1);
	}

	public void setVersionCode(int version) {
		editor.putInt(VERSION_CODE, version);
		editor.commit();
	}

	// settings

	public boolean canPush() {
		// Push and its sound, vibrate and light flags all default to true, so each is on until it
		// is turned off.
		return sp.getBoolean(PUSH, true);
	}

	public void setPush(boolean can) {
		editor.putBoolean(PUSH, can);
		editor.commit();
	}

	public boolean canPushSound() {
		return sp.getBoolean(PUSH_SOUND, true);
	}

	public void setPushSound(boolean can) {
		editor.putBoolean(PUSH_SOUND, can);
		editor.commit();
	}

	public boolean canPushVibrate() {
		return sp.getBoolean(PUSH_VIBRATE, true);
	}

	public void setPushVibrate(boolean can) {
		editor.putBoolean(PUSH_VIBRATE, can);
		editor.commit();
	}

	public boolean canPushLight() {
		return sp.getBoolean(PUSH_LIGHT, true);
	}

	public void setPushLight(boolean can) {
		editor.putBoolean(PUSH_LIGHT, can);
		editor.commit();
	}

	public String getDynamicPageUrl() {
		return sp.getString(DYNAMIC_PAGE_URL, "");
	}

	public void setDynamicPageUrl(String url) {
		editor.putString(DYNAMIC_PAGE_URL, url);
		editor.commit();
	}

	public String getDynamicPageLink() {
		return sp.getString(DYNAMIC_PAGE_LINK, "");
	}

	public void setDynamicPageLink(String url) {
		editor.putString(DYNAMIC_PAGE_LINK, url);
		editor.commit();
	}
	
	public String getZFBAccount() {
		return sp.getString(ZFB_ACCOUNT, "");
	}

	public void setZFBAccount(String account) {
		editor.putString(ZFB_ACCOUNT, account);
		editor.commit();
	}
	
	public boolean getZFBCheck() {
		// Unlike the other flags, this one defaults to false.
		return sp.getBoolean(ZFB_CHECK, false);
	}

	public void setZFBCheck(boolean check) {
		editor.putBoolean(ZFB_CHECK, check);
		editor.commit();
	}
	
	public String getRealName() {
		return sp.getString(REAL_NAME, "");
	}

	public void setRealName(String name) {
		editor.putString(REAL_NAME, name);
		editor.commit();
	}
	
	public String getOtherUnit() {
		return sp.getString(OTHER_UNIT, "");
	}

	public void setOtherUnit(String unit) {
		// Appends rather than replaces. With "a" stored, setOtherUnit("b") saves "a￥b"; with
		// nothing stored, it saves just "b". A reader must split on ￥ to get the separate entries
		// back.
		editor.putString(OTHER_UNIT, getOtherUnit().isEmpty()?unit:getOtherUnit()+"￥"+unit);
		editor.commit();
	}
	
	public String getShopBgUrl() {
		return sp.getString(SHOP_BG_URL, "");
	}

	public void setShopBgUrl(String url) {
		editor.putString(SHOP_BG_URL, url);
		editor.commit();
	}
	
	public boolean getTip1(){
		 return sp.getBoolean(TIP_1, true);
	}
	
	public boolean getTip2(){
		 return sp.getBoolean(TIP_2, true);
	}
	
	public boolean getTip3(){
		 return sp.getBoolean(TIP_3, true);
	}
	
	public void setTip1(boolean tip){
		editor.putBoolean(TIP_1, tip);
		editor.commit();
	}
	
	public void setTip2(boolean tip){
		editor.putBoolean(TIP_2, tip);
		editor.commit();
	}
	
	public void setTip3(boolean tip){
		editor.putBoolean(TIP_3, tip);
		editor.commit();
	}
}
