package com.norveren.business.widget.pop;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.norveren.business.R;
import com.norveren.business.activity.HomeActivity;
import com.norveren.business.base.BaseActivity;

/**
 * 新订单提示条，点击进入订单页的待发货并刷新
 */
public class NewOrderPop extends PopupWindow {

	public NewOrderPop(final BaseActivity activity) {
		super(activity.getLayoutInflater().inflate(R.layout.pop_new_order, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getContentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, HomeActivity.class).putExtra("refresh_order", true)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				dismiss();
			}
		});
	}
}
