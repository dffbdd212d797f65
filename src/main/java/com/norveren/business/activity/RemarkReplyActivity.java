/*
 * Shows a buyer's remark for one order and posts the merchant's typed reply to the server. The
 * order id and remark text arrive as intent extras and are read in setViews. The submit button
 * calls replyRemark, whose NetHandler opens a progress dialog in netStart and removes it in
 * netFinish. On a "GOOD" response code it replaces the order detail screen with a fresh one for
 * the same order; any other code shows the server's content text as a toast.
 */
package com.norveren.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.ProductEditImgPath;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.MyActivityManager;
import com.norveren.business.constant.NetAddress;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复评价
 * 
 */
public class RemarkReplyActivity extends BaseActivity {

	private RelativeLayout rl_back;

	private TextView tv_remark;
	private GridView gv_remark_pics;
	private EditText et_reply;
	private TextView tv_submit;

	private ArrayList<ProductEditImgPath> mList;
	private String orderId;

	@Override
	protected int findContentView() {
		return R.layout.activity_reply_remark;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		tv_remark = findAndCastView(R.id.tv_remark);
		gv_remark_pics = findAndCastView(R.id.gv_remark_pics);
		et_reply = findAndCastView(R.id.et_reply);
		tv_submit = findAndCastView(R.id.tv_submit);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		// orderId is kept in a field because the request body and the relaunched detail screen
		// both need it after the network call returns.
		orderId = getIntent().getStringExtra("orderId");
		tv_remark.setText(getIntent().getStringExtra("remark"));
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
					replyRemark();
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
	 * 回复评价
	 */
	private void replyRemark() {
		// Input of only whitespace, such as "   ", trims to empty and is rejected here, so no
		// request is sent.
		if (et_reply.getText().toString().trim().isEmpty()) {
			showToast("请输入有效回复内容");
		} else {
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
						if ("GOOD".equals(jObject.getString("code"))) {
							showToast(R.string.submit_success);
							// Closes the detail screen the manager tracks before starting a new
							// one with the same orderId, so the user lands on a reloaded detail
							// view rather than a stale one underneath.
							MyActivityManager.getInstance().finishActivity(
									OrderDetailActivity.class);
							Intent intent = new Intent(RemarkReplyActivity.this,
									OrderDetailActivity.class);
							intent.putExtra("orderId", orderId);
							startActivity(intent);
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
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("orderId", orderId);
				jObject.put("replyContent", et_reply.getText().toString()
						.trim());
				AbHttpTask.getInstance().post2(
						NetAddress.REMARK_REPLY,
						jObject.toString(), handler);
			} catch (JSONException e) {
				// If building the body fails, the request is never posted and the user sees no
				// message.
				e.printStackTrace();
			}
		}
	}

}
