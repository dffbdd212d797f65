/*
 * Logs a merchant in with a phone number and an SMS verification code. Typing eleven characters
 * enables the code button. Pressing it disables the button for a two-minute countdown, registers
 * an SMS content observer built on mHandlerForCode, and posts the phone number to request a code.
 * When that handler receives a code, it removes the observer, fills the code field and clicks
 * login itself. A successful login is stored in PrefersConfig, sets a push alias and opens
 * HomeActivity, and onDestroy releases the observer and the timer.
 */
package com.norveren.business.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.OnClickUtil;
import com.norveren.business.util.SmsObserver;
import com.norveren.business.constant.NetAddress;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyLoginActivity extends BaseActivity {

	private View view_back;

	private TextView mEtTel;
	private TextView mEtCode;
	private Button mBtnCode;
	private Button mBtnLogin;

	/**
	 * Non-null only while an observer is registered. Both the code handler and onDestroy
	 * unregister it and reset it to null, and the click handler registers a new one only when this
	 * is null.
	 */
	private SmsObserver mObserver;
	/**
	 * Created once by initCountDownTimer and reused for every code request; cancelled and dropped
	 * in onDestroy.
	 */
	private CountDownTimer mTimer;

	private NetHandler mHandlerForCode;

	private NetHandler mHandlerLogin;
	/**
	 * Time of the last accepted login request, used by identifyLogin to drop repeats within 2000
	 * ms.
	 */
	private long lastLoginTime = 0;

	@Override
	protected int findContentView() {
		return R.layout.activity_identify_login;
	}

	@Override
	protected void findViews() {
		view_back = findViewById(R.id.rl_back);

		mEtTel = (TextView) findViewById(R.id.et_tel);
		mEtCode = (TextView) findViewById(R.id.et_code);
		mBtnCode = (Button) findViewById(R.id.btn_get_code);
		mBtnLogin = (Button) findViewById(R.id.btn_login);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {

		// Serves both the code-request response and messages from mObserver, which is constructed
		// with this handler.
		mHandlerForCode = new NetHandler() {

			@Override
			public void netNull() {
				showToast(R.string.no_net);
			}

			@Override
			public void netStart() {
				showProgressDialog(R.string.is_loading);
			}

			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					String code = jObject.getString("code");
					// The response carries a "code" field; "GOOD" means success, and otherwise
					// "content" holds the message shown to the user.
					if ("GOOD".equals(code)) {
						showToast("验证码短信已经发出，请注意查收");
					} else {
						showToast(jObject.getString("content"));
					}
				} catch (JSONException e) {
					showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
			}

			@Override
			public void netFailure() {
				showToast(R.string.unknown_error);
			}

			@Override
			public void netFinish() {
				removeProgressDialog();
			}

			@Override
			public void nonNet(Message msg) {
				// Only what == 110 is handled, and its obj is used as the received code. The
				// observer is removed first so later messages do not refill the field, and
				// performClick runs the login button's listener with its usual length checks.
				if (msg.what == 110) {
					ContentResolver cr = getContentResolver();
					if (cr != null && mObserver != null) {
						try {
							cr.unregisterContentObserver(mObserver);
						} catch (Exception e) {
						}
						mObserver = null;
					}
					mEtCode.setText((String) msg.obj);

					mBtnLogin.performClick();
				}
			}

		};

		mHandlerLogin = new NetHandler() {

			@Override
			public void netNull() {
				showToast(R.string.no_net);
			}

			@Override
			public void netStart() {
				showProgressDialog(R.string.is_submitting);
			}

			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					String code = jObject.getString("code");
					// On success, "content" holds the profile whose fields are copied to
					// PrefersConfig. A missing field makes getString throw JSONException, which
					// ends in the parse-error toast before any navigation.
					if ("GOOD".equals(code)) {
						jObject = jObject.getJSONObject("content");

						PrefersConfig pConfig = PrefersConfig.getInstance();
						pConfig.setAccountPhone(mEtTel.getText().toString());
						pConfig.setAccountHeadUrl(jObject
								.getString("headImgUrl"));
						pConfig.setAccountSex(jObject.getString("gender"));
						String nick = jObject.getString("nickName");
						// An empty nickname falls back to the phone text from index 7; for an
						// eleven-character number that is its last four characters.
						if (nick.isEmpty()) {
							nick = mEtTel.getText().toString().substring(7);
						}
						pConfig.setAccountNick(nick);
						pConfig.setZFBAccount(jObject
								.getString("tradeAccount"));
						pConfig.setRealName(jObject
								.getString("tradeAccountName"));
						String status = jObject.getString("tradeAccountStatus");
						// Any status other than the string "0" counts as checked.
						pConfig.setZFBCheck(!status.equals("0"));

						// 极光
						JPushInterface.resumePush(getApplicationContext());

						// The push alias is the phone number prefixed with "B"; the callback
						// ignores the result.
						String alias = "B" + mEtTel.getText().toString();
						JPushInterface.setAlias(BaseApplication.getInstance(),
								alias, new TagAliasCallback() {

									@Override
									public void gotResult(int code,
											String alias, Set<String> tags) {
									}
								});

						startActivity(new Intent(IdentifyLoginActivity.this,
								HomeActivity.class));

						finish();
					} else {
						showToast(jObject.getString("content"));
					}
				} catch (JSONException e) {
					showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
			}

			@Override
			public void netFailure() {
				showToast(R.string.unknown_error);
			}

			@Override
			public void netFinish() {
				removeProgressDialog();
			}

		};
	}

	@Override
	protected void registerListeners() {

		mEtTel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Exactly eleven characters enables the code button. Any other length disables it,
				// and the background is only swapped when the button was still clickable.
				if (s.length() == 11) {
					mBtnCode.setClickable(true);
					mBtnCode.setBackgroundResource(R.drawable.sel_wide_btn);
				} else {
					if (mBtnCode.isClickable()) {
						mBtnCode.setClickable(false);
						mBtnCode.setBackgroundResource(R.drawable.btn_status_unclickable);
					}
				}
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks rejected by OnClickUtil.isTooFast are dropped before any case runs, and
				// this includes the programmatic click from the SMS handler.
				if (OnClickUtil.isTooFast()) {
					return;
				}
				switch (v.getId()) {
				case R.id.rl_back:
					finish();
					break;
				case R.id.btn_get_code:
					// The button is disabled and the countdown started before the request is sent,
					// so a second press cannot fire during the two minutes; the timer's onFinish
					// re-enables it.
					mBtnCode.setClickable(false);
					mBtnCode.setBackgroundResource(R.drawable.btn_status_unclickable);
					initCountDownTimer();
					mTimer.start();

					// Registers one observer on the SMS provider, descendants included; a repeated
					// request keeps the existing observer.
					if (mObserver == null) {
						mObserver = new SmsObserver(mHandlerForCode);

						getContentResolver().registerContentObserver(
								Uri.parse("content://sms"), true, mObserver);
					}
					getIdentifyCode();
					break;
				case R.id.btn_login:
					if (mEtTel.getText().length() != 11) {
						showToast("请输入11位手机号");
						return;
					}
					if (mEtCode.getText().length() == 0) {
						showToast("请输入验证码");
						return;
					}
					identifyLogin();
					break;

				default:
					break;
				}
			}
		};

		view_back.setOnClickListener(listener);
		mBtnCode.setOnClickListener(listener);
		mBtnLogin.setOnClickListener(listener);

		// setOnClickListener makes a view clickable, so the code button is disabled again here
		// until eleven characters are typed.
		mBtnCode.setClickable(false);
	}

	@Override
	protected void doOtherEvents() {

	}

	private void initCountDownTimer() {
		if (mTimer == null) {
			// Runs 120000 ms in 1000 ms steps, and the label shows whole seconds left (for
			// example, 119999 ms shows 119). onFinish restores the label and sets clickability
			// from the current phone length.
			mTimer = new CountDownTimer(120000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					mBtnCode.setText(millisUntilFinished / 1000 + "");
				}

				@Override
				public void onFinish() {
					mBtnCode.setText("验证");
					if (mEtTel.getText().length() == 11) {
						mBtnCode.setClickable(true);
						mBtnCode.setBackgroundResource(R.drawable.sel_wide_btn);
					} else {
						mBtnCode.setClickable(false);
						mBtnCode.setBackgroundResource(R.drawable.btn_status_unclickable);
					}
				}
			};
		}
	}

	private void getIdentifyCode() {
		String tel = mEtTel.getText().toString();

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", tel);

			AbHttpTask.getInstance().post2(
					NetAddress.REQUEST_AUTH_CODE,
					jObject.toString(), mHandlerForCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void identifyLogin() {
		// A call within 2000 ms of the previous accepted call returns without sending anything.
		if (System.currentTimeMillis() - lastLoginTime < 2000) {
			return;
		}
		lastLoginTime = System.currentTimeMillis();

		String tel = mEtTel.getText().toString();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String code = mEtCode.getText().toString();

        // Stays 0 if the package lookup fails.
        int versioncode = 0;
        PackageManager packageManager = BaseApplication.getInstance().getPackageManager();
        String packageName = BaseApplication.getInstance().getPackageName();
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            versioncode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


		JSONObject jObject = new JSONObject();
		try {
            jObject.put("phoneNum", tel);
            jObject.put("verifyCode", code);
            // phoneSystem is always sent as 2, together with the device id, the app version code
            // and the channel.
            jObject.put("phoneSystem", 2);
            jObject.put("uniqueFlag", imei);// 唯一标志 IMEI
            jObject.put("versionCode", versioncode);// 版本号
            jObject.put("expandChannel", getChannel());// 版本渠道

            AbHttpTask.getInstance().post2(
                    NetAddress.IDENTIFY_LOGIN,
                    jObject.toString(), mHandlerLogin);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		// Unregisters any observer still held and cancels the countdown, so neither calls back
		// into the destroyed activity.
		ContentResolver cr = getContentResolver();
		if (cr != null && mObserver != null) {
			cr.unregisterContentObserver(mObserver);
			mObserver = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

    /**
     * Reads the channel string from the application metadata under the channel key, and returns
     * "error" when the package cannot be found.
     */
    private String getChannel() {
        String channel = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            channel = "error";
        }
        return channel;
    }
}
