/*
 * Lets the user edit their nickname, gender and avatar, starting from the values stored in
 * PrefersConfig and saving them to the server. setViews fills the form, the single click listener
 * toggles gender, opens GetPhotoActivity for a new avatar or starts the save, and onActivityResult
 * shows the picked photo. checkInfo decides the save path: close if nothing changed, save
 * directly, or upload the avatar first and save from the upload callback. The stored profile is
 * only overwritten after the server answers "GOOD", and other screens are then told through
 * MyFragmentManager.
 */
package com.norveren.business.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.image.ImageLoader;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.UploadPhotoHelper;
import com.norveren.business.constant.NetAddress;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity {
	
	/**
	 * Request code sent with the GetPhotoActivity intent and matched again in onActivityResult.
	 */
	private static final int REQUEST_FOR_HEAD_PIC = 0x01;
	
	private RelativeLayout rl_back;
	private TextView tv_save;
	private RelativeLayout rl_head;
	private RelativeLayout rl_sex;
	private ImageView iv_head;
	private EditText et_nick;
	private ImageView iv_man;
	private ImageView iv_woman;
	
	/**
	 * Stays null until a photo result arrives, so a non-null value is what tells checkInfo the
	 * avatar was changed.
	 */
	private String imgLocalPath;
	/**
	 * Starts as the stored head URL and is replaced by the uploaded URL, so it always holds what
	 * saveMyInfo sends as headImgUrl.
	 */
	private String imgNetPath;
	private Bitmap mBm;
	/**
	 * Gender code edited locally; "1" shows iv_woman and any other value shows iv_man; it is
	 * written back to PrefersConfig only after a successful save.
	 */
	private String mSex;
	
	@Override
	protected int findContentView() {
		return R.layout.activity_my_info;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		et_nick = findAndCastView(R.id.et_nick);
		iv_man = (ImageView) findViewById(R.id.iv_man);
		iv_woman = (ImageView) findViewById(R.id.iv_woman);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		imgNetPath = PrefersConfig.getInstance().getAccountHeadUrl();
		ImageLoader.getInstance().loadImage(imgNetPath, "head_round", iv_head, 
				R.drawable.default_head_round, getKeeper());
		
		et_nick.setText(PrefersConfig.getInstance().getAccountNick());
		
		mSex = PrefersConfig.getInstance().getAccountSex();
		// Any stored value other than "1" is displayed the same way as "0".
		if(mSex.equals("1")){
			iv_man.setVisibility(View.INVISIBLE);
			iv_woman.setVisibility(View.VISIBLE);
		}else{
			iv_man.setVisibility(View.VISIBLE);
			iv_woman.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void registerListeners() {
		View.OnClickListener mListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_back:
					finish();
					break;
					
				case R.id.tv_save:
					checkInfo();
					break;
					
				case R.id.rl_head:
					Intent intent = new Intent(MyInfoActivity.this, GetPhotoActivity.class);
					intent.putExtra("type", GetPhotoActivity.TYPE_HEAD);
					startActivityForResult(intent, REQUEST_FOR_HEAD_PIC);
					break;
					
				case R.id.rl_sex:
					// Toggles the code. For example, a stored "2" is shown with iv_man, the first
					// tap gives "1" and the second gives "0".
					if(mSex.equals("1")){
						mSex = "0";
						iv_man.setVisibility(View.VISIBLE);
						iv_woman.setVisibility(View.INVISIBLE);
					}else{
						mSex = "1";
						iv_man.setVisibility(View.INVISIBLE);
						iv_woman.setVisibility(View.VISIBLE);
					}
					break;

				default:
					break;
				}
			}
		};
		
		rl_back.setOnClickListener(mListener);
		tv_save.setOnClickListener(mListener);
		rl_head.setOnClickListener(mListener);
		rl_sex.setOnClickListener(mListener);
	}

	@Override
	protected void doOtherEvents() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		
		case REQUEST_FOR_HEAD_PIC:
			if(resultCode == RESULT_OK){
				// The photo path is read from PrefersConfig, not from the result intent; cancelled
				// results leave the previous avatar and imgLocalPath untouched.
				imgLocalPath = PrefersConfig.getInstance().getPhotoPath();
				mBm = ImageLoader.getInstance().getLocalBitmap(imgLocalPath, "head_round");
				iv_head.setImageBitmap(mBm);
			}
			break;

		default:
			break;
		}
		
	}


	private void checkInfo() {
		// A blank nickname is rejected before the change check runs, so whitespace alone never
		// reaches the server.
		if(et_nick.getText().toString().trim().isEmpty()){
			showToast("请输入呢称");
			
		}else{
			// No new photo, the same trimmed nickname and the same gender means nothing to save,
			// so the screen closes without a request.
			if(imgLocalPath == null 
					&& PrefersConfig.getInstance().getAccountNick().equals(et_nick.getText().toString().trim())
					&& mSex.equals(PrefersConfig.getInstance().getAccountSex())){
				finish();
				return;
			}
			
			if(imgLocalPath == null){
				// 没有更换头像
				saveMyInfo();
			}else{
				// 更换了头像，上传头像
				uploadHead();
			}
		}
	}

	private void uploadHead() {
		// saveMyInfo runs only from the success callback, after imgNetPath holds the new URL; the
		// failure callback is empty, so a failed upload saves nothing and the screen stays open.
		UploadPhotoHelper.uploadOne(this, imgLocalPath, new UploadPhotoHelper.UploadListener() {
			
			@Override
			public void onUploadOneSuccess(String imgUrl) {
				imgNetPath = imgUrl;
				// 头像上传成功，才可以保存其他信息了 提交信息
				saveMyInfo();
			}
			
			@Override
			public void onUploadListSuccess(ArrayList<String> imgUrls) {}
			
			@Override
			public void onUploadFailure() {}
		});
		
	}

	private void saveMyInfo() {
		NetHandler handler = new NetHandler() {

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

					// Preferences are updated only on "GOOD", so a rejected save leaves the stored
					// profile unchanged; the sync then lets listeners reload it before the screen
					// closes.
					if ("GOOD".equals(code)) {
						showToast(R.string.submit_success);
						
						PrefersConfig pConfig = PrefersConfig.getInstance();
						pConfig.setAccountHeadUrl(imgNetPath);
						pConfig.setAccountNick(et_nick.getText().toString().trim());
						pConfig.setAccountSex(mSex);
						
						SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_MODIFY_ACCOUNT_INFO);
						MyFragmentManager.getInstance().sync(bundle);
						
						finish();
					} else {
						// On any other code the server's content string is shown as the message.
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

		// 提交用户信息
		JSONObject jObject = new JSONObject();

		// If building the body throws, no request is sent and no message is shown.
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("nickName", et_nick.getText().toString().trim());
			jObject.put("gender", mSex);
			jObject.put("headImgUrl", imgNetPath);

			String url = NetAddress.MODIFY_ACCOUNT_INFO;
			AbHttpTask.getInstance().post2(url, jObject.toString(), handler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
