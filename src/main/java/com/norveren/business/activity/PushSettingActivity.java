/*
 * Shows the stored push-notification preferences as four checkboxes and writes each toggle
 * straight back to PrefersConfig. The master push box also controls view_shade, which is visible
 * whenever push is off. Turning push off leaves the sound, vibrate and light settings unchanged.
 */
package com.norveren.business.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.manager.PrefersConfig;

public class PushSettingActivity extends BaseActivity {
	private RelativeLayout rl_back;
	private CheckBox cb_push, cb_sound, cb_vibrate, cb_light;
	private View view_shade;

	@Override
	protected int findContentView() {
		return R.layout.activity_push_setting;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		cb_push = findAndCastView(R.id.cb_push);
		cb_sound = findAndCastView(R.id.cb_sound);
		cb_vibrate = findAndCastView(R.id.cb_vibrate);
		cb_light = findAndCastView(R.id.cb_light);
		view_shade = findAndCastView(R.id.view_shade);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		PrefersConfig pConfig = PrefersConfig.getInstance();
		cb_sound.setChecked(pConfig.canPushSound());
		cb_vibrate.setChecked(pConfig.canPushVibrate());
		cb_light.setChecked(pConfig.canPushLight());
		// These setChecked calls fire no preference writes as long as the change listeners have
		// not yet been attached.
		cb_push.setChecked(pConfig.canPush());
		
		if(!pConfig.canPush()){
			view_shade.setVisibility(View.VISIBLE);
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
		
		// One shared listener, switched on the view id, so each checkbox updates only its own
		// preference.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.cb_push:
					PrefersConfig.getInstance().setPush(isChecked);
					if(isChecked){
						// INVISIBLE rather than GONE keeps the shade's layout space when it is
						// hidden.
						view_shade.setVisibility(View.INVISIBLE);
					}else{
						view_shade.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.cb_sound:
					PrefersConfig.getInstance().setPushSound(isChecked);
					break;
				case R.id.cb_vibrate:
					PrefersConfig.getInstance().setPushVibrate(isChecked);
					break;
				case R.id.cb_light:
					PrefersConfig.getInstance().setPushLight(isChecked);
					break;
				default:
					break;
				}
			}
		};
		
		cb_push.setOnCheckedChangeListener(listener);
		cb_sound.setOnCheckedChangeListener(listener);
		cb_vibrate.setOnCheckedChangeListener(listener);
		cb_light.setOnCheckedChangeListener(listener);
	}

	@Override
	protected void doOtherEvents() {
	}
}
