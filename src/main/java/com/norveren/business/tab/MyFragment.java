/*
 * Drives the account tab. It shows the stored zfb account and whether it is checked, opens the
 * binding, push-setting, about and feedback screens, shares a web page through the WeChat SDK, and
 * logs out after confirmation. All clicks go through one id-switching listener. sync rereads the
 * account row when a zfb state-change bundle arrives.
 */
package com.norveren.business.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.norveren.business.R;
import com.norveren.business.activity.AboutActivity;
import com.norveren.business.activity.BindZFBActivity;
import com.norveren.business.activity.FeedbackActivity;
import com.norveren.business.activity.PushSettingActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.base.BaseFragment;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.wxapi.WXUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class MyFragment extends BaseFragment {
	private RelativeLayout rl_zfb;
	private RelativeLayout rl_about;
	private RelativeLayout rl_feedback;
	private RelativeLayout rl_share;
	private RelativeLayout rl_push_setting;

	private TextView tv_zfb, tv_check;
	private TextView tv_loginout;

	@Override
	protected int getRootView() {
		return R.layout.fragment_my;
	}

	@Override
	protected void findViews() {
		rl_zfb = findAndCastView(R.id.rl_zfb);
		rl_push_setting = findAndCastView(R.id.rl_push_setting);
		rl_about = findAndCastView(R.id.rl_about);
		rl_feedback = findAndCastView(R.id.rl_feedback);
		rl_share = findAndCastView(R.id.rl_share);

		tv_zfb = findAndCastView(R.id.tv_zfb);
		tv_check = findAndCastView(R.id.tv_check);
		tv_loginout = findAndCastView(R.id.tv_login_out);
	}

	@Override
	protected void setViews() {
		String zfbAccount = PrefersConfig.getInstance().getZFBAccount();
		boolean zfbChecked = PrefersConfig.getInstance().getZFBCheck();
		// An empty account means nothing is bound. The check label is set INVISIBLE rather than
		// GONE, so it keeps its space and the row does not shift when it later appears.
		if (zfbAccount.isEmpty()) {
			tv_zfb.setText(R.string.bind_zfb);
			tv_check.setVisibility(View.INVISIBLE);
		} else if (zfbChecked) {
			tv_zfb.setText(zfbAccount);
			tv_check.setVisibility(View.VISIBLE);
			tv_check.setText(R.string.zfb_account_checked);
			tv_check.setTextColor(getResources().getColor(R.color.title_bg));
		} else {
			tv_zfb.setText(zfbAccount);
			tv_check.setVisibility(View.VISIBLE);
			tv_check.setText(R.string.zfb_account_unchecked);
			tv_check.setTextColor(getResources().getColor(R.color.text_light_1));
		}
	}

	@Override
	protected void registerListeners() {
		// One listener serves every clickable row and dispatches on view id. A view that reaches
		// it without a matching case falls to default and does nothing.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_zfb:
					startActivity(new Intent(getActivity(), BindZFBActivity.class));
					break;
				case R.id.rl_push_setting:
					startActivity(new Intent(mActivity, PushSettingActivity.class));
					break;
				case R.id.rl_about:
					startActivity(new Intent(getActivity(), AboutActivity.class));
					break;
				case R.id.rl_feedback:
					startActivity(new Intent(getActivity(), FeedbackActivity.class));
					break;
				case R.id.rl_share:
					shareToFriend();
					break;
				case R.id.tv_login_out:
					loginout();
					break;
				default:
					break;
				}
			}
		};
		rl_about.setOnClickListener(listener);
		rl_feedback.setOnClickListener(listener);
		rl_share.setOnClickListener(listener);
		rl_push_setting.setOnClickListener(listener);
		tv_loginout.setOnClickListener(listener);
		rl_zfb.setOnClickListener(listener);
	}

	@Override
	protected void doOtherEvents() {

	}

	@Override
	public void sync(SyncBundle bundle) {
		// Only the zfb state-change type triggers a redraw. setViews rereads PrefersConfig, so a
		// binding finished in another screen appears here, and every other bundle type is ignored.
		if (bundle.getType() == SyncBundle.TYPE_ZFB_STATE_CHANGE) {
			setViews();
		}
	}
	
	private void loginout() {
		// With setCancelable(false), back and outside touches do nothing, so the dialog closes
		// only through one of its two buttons.
		new AlertDialog.Builder(mActivity).setCancelable(false).setMessage("注销该帐号，将清除该帐号在本地的信息")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Local preferences are wiped before the host activity finishes, so no
						// stored account survives the logout.
						PrefersConfig.getInstance().clear();
						// 清除别名
						JPushInterface.setAlias(BaseApplication.getInstance(), "", null);
						// The alias call gets a null callback, so its result is never checked
						// before the activity is closed.
						mActivity.finish();
					}
				}).setNegativeButton("取消", null).create().show();
	}

	private void shareToFriend() {
		// The API object is created and registered every time the chooser opens, before any item
		// is picked. It is final so the item callback can send through it.
		final IWXAPI api = WXAPIFactory.createWXAPI(mActivity, "WX_APP_ID_PLACEHOLDER", false);
		api.registerApp("WX_APP_ID_PLACEHOLDER");
		new AlertDialog.Builder(mActivity).setItems(R.array.share_options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://www.shop.example:8080/";
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "茶泡泡商家";
				msg.description = "农场主茶叶预购平台";
				// The launcher icon is decoded and converted to bytes by WXUtil on each click to
				// serve as the share thumbnail.
				Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				msg.thumbData = WXUtil.bmpToByteArray(thumb, false);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds tags each request with a distinct transaction
				// string.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				// Item 0 of share_options sends to a chat session and item 1 to the timeline. Any
				// other index leaves scene unassigned before sending.
				if (which == 0) {
					// 分享到微信
					req.scene = SendMessageToWX.Req.WXSceneSession;
				} else if (which == 1) {
					// 分享到朋友圈
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
				}
				api.sendReq(req);
				dialog.dismiss();
			}
		}).setCancelable(true).create().show();
	}
}
