/*
 * Splash screen that first runs an update check and then decides where to go. With no stored phone
 * number it opens the login screen; otherwise it sends an automatic login request. A successful
 * login copies the account profile into PrefersConfig and opens the home screen after a short
 * delay. A rejected login sends the user to the login screen, while network or parse failures just
 * close the activity. It also resumes push delivery if it had been stopped.
 */
package com.norveren.business.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.update.CheckUpdateControllStart;
import com.norveren.business.constant.NetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闪屏页面
 * 
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected int findContentView() {
		return R.layout.activity_welcome;
	}

	@Override
	protected void findViews() {

	}

	@Override
	protected void setViews(Bundle savedInstanceState) {

	}

	@Override
	protected void registerListeners() {

	}

	@Override
	protected void doOtherEvents() {
		CheckUpdateControllStart checkUpdate = new CheckUpdateControllStart(this);
		checkUpdate.checkNeedUpdate();
		// Both the "next time" choice and the no-update result continue to loginJudge, so login
		// waits until the update check has settled.
		checkUpdate
				.setmOnNextTimeClickListener(new CheckUpdateControllStart.OnNextTimeClickListener() {

					@Override
					public void onNextTimeClick() {
						loginJudge();
					}
				});
		checkUpdate
				.setmOnNoUpdateListener(new CheckUpdateControllStart.OnNoUpdateListener() {

					@Override
					public void onNoUpdate() {
						loginJudge();
					}
				});
		if (JPushInterface.isPushStopped(BaseApplication.getInstance()))
			JPushInterface.resumePush(BaseApplication.getInstance());
	}

	/**
	 * 判断手机号是否为空
	 */
	public void loginJudge() {
		String accountPhone = PrefersConfig.getInstance().getAccountPhone();
		if (TextUtils.isEmpty(accountPhone)) {
			// The 2000 ms delay keeps the splash visible before leaving for the login screen; the
			// Handler is bound to the looper of the thread that calls loginJudge.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					startActivity(new Intent(WelcomeActivity.this,
							IdentifyLoginActivity.class));
					finish();
				}
			}, 2000);
		} else {
			login(accountPhone);
		}
	}

	/**
	 * 执行登录操作
	 */
	private void login(String phone) {
		NetHandler handler = new NetHandler() {

			@Override
			public void netNull() {
				showToast(R.string.no_net);
				finish();
			}

			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					if ("GOOD".equals(jObject.getString("code"))) {
						jObject = jObject.getJSONObject("content");
						PrefersConfig pConfig = PrefersConfig.getInstance();
						pConfig.setAccountNick(jObject.getString("nickName"));
						pConfig.setAccountSex(jObject.getString("gender"));
						pConfig.setAccountHeadUrl(jObject
								.getString("headImgUrl"));
						pConfig.setZFBAccount(jObject
								.getString("tradeAccount"));
						pConfig.setRealName(jObject
								.getString("tradeAccountName"));
						// Any tradeAccountStatus other than "0" is stored as checked. If any of
						// these keys is absent, getString throws and the catch below shows a parse
						// error and closes the screen.
						pConfig.setZFBCheck(!jObject.getString(
								"tradeAccountStatus").equals("0"));
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								startActivity(new Intent(WelcomeActivity.this,
										HomeActivity.class));
								finish();
							}
						}, 1000);

					} else {
						showToast(jObject.getString("content"));
						startActivity(new Intent(WelcomeActivity.this, IdentifyLoginActivity.class));
						finish();
					}
				} catch (JSONException e) {
					showToast(R.string.data_parse_error);
					e.printStackTrace();
					finish();
				}
			}

			// This request shows no progress dialog, and a failure closes the splash without any
			// message.
			@Override
			public void netFailure() {
				finish();
			}
		};
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance()
					.getAccountPhone());
			jObject.put("phoneSystem", 2);
			final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			jObject.put("uniqueFlag", imei);
			// Besides the stored phone number and the TelephonyManager device id, the body carries
			// the app's version code and the install channel read from the manifest.
			jObject.put("versionCode", CheckUpdateControllStart.getVersionCode());
			jObject.put("expandChannel", getChannel());
			AbHttpTask.getInstance().post2(
					NetAddress.DIRECT_LOGIN,
					jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到渠道ID
	 */
	private String getChannel() {
		// Returns "error" when the package lookup fails; if the UMENG_CHANNEL key is absent from
		// the meta-data, Bundle.getString yields null instead.
		String channel = "error";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}
}
