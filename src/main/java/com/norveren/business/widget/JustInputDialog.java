package com.norveren.business.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.norveren.business.R;

/**
 * 单行输入框，确定时执行监听并关闭
 */
public class JustInputDialog extends Dialog {

	private EditText et;
	private View.OnClickListener mOkListener;

	public JustInputDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_just_input);
		et = (EditText) findViewById(R.id.et);
		findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 未输入时只关闭
				if (mOkListener != null && !getInputText().isEmpty()) {
					mOkListener.onClick(v);
				}
				dismiss();
			}
		});
	}

	public void setOkListener(View.OnClickListener listener) {
		mOkListener = listener;
	}

	public String getInputText() {
		return et.getText().toString().trim();
	}

	public void setInputTypeNum() {
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
