/*
 * Lets the user type feedback and post it to the server with the account phone number. The submit
 * button posts only when the text is non-empty. A reply whose "result" is "000" closes the screen;
 * any other reply or a network failure shows a toast and keeps the text for a retry.
 */
package com.norveren.business.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.constant.NetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity{
	
	// 返回
	private RelativeLayout rl_back;
	// 提交
	private TextView tv_submit;
	// 反馈内容
	private EditText et_feedback;
	
	@Override
	protected int findContentView() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void findViews() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		et_feedback = (EditText) findViewById(R.id.et_feedback);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		
	}

	@Override
	protected void registerListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_back:
					finish();
					break;
				case R.id.tv_submit:
					// Only a length of zero is rejected, so whitespace-only text is still
					// submitted.
					if(et_feedback.getText().length() == 0) {
						showToast("请输入内容");
					}else {
						submitFeedback();
					}
					break;

				default:
					break;
				}
				
			}
		};
		rl_back.setOnClickListener(listener);
		tv_submit.setOnClickListener(listener);
	}

	@Override
	protected void doOtherEvents() {
	}

	/**
	 * 提交反馈
	 */
	private void submitFeedback() {
		// The progress dialog opens in netStart and closes in netFinish.
		NetHandler handler = new NetHandler() {
			@Override
			public void netNull() {
				showToast("请检查网络");
			}

			public void netStart() {
				showProgressDialog("正在提交……");
			}

			public void netFinish() {
				removeProgressDialog();
			}

			public void netSuccess(Message msg) {

				JSONObject obj;
				try {
					obj = new JSONObject((String) msg.obj);
					// Success is only the exact string "000". A missing "result" key throws and is
					// reported as a parse error.
					if (obj.getString("result").equals("000")) { // 提交成功
						showToast("提交成功");
						// Closes the dialog before finishing, in addition to the close in
						// netFinish.
						removeProgressDialog();
						finish();
					} else {
						showToast("提交失败");
					}
				} catch (JSONException e) {
					showToast("数据解析错误");
					e.printStackTrace();
				}
			}

			
			@Override
			public void netFailure() {
				showToast("提交失败");
			}
		};
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			// The text is sent untrimmed, exactly as typed.
			jObject.put("suggestContent", et_feedback.getText().toString());
			AbHttpTask.getInstance().post(NetAddress.FEEDBACK, jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
