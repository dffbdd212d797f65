package com.norveren.business.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;

/**
 * 关于：显示版本号
 */
public class AboutActivity extends BaseActivity {

	private RelativeLayout rl_back;
	private TextView tv_version;

	@Override
	protected int findContentView() {
		return R.layout.activity_about;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		tv_version = findAndCastView(R.id.tv_version);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		try {
			tv_version.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void registerListeners() {
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void doOtherEvents() {
	}
}
