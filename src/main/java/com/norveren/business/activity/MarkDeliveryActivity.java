/*
 * Records shipping for an order. The user enters an express company, typed or picked from a list,
 * and a tracking number, and a new shipment also needs three photos. In normal mode, submit
 * validates everything, uploads the three photos through UploadPhotoHelper, then posts the
 * company, the number and the returned image URLs. In modify mode, chosen by the "modify" intent
 * extra, only the company and number are posted to a different address. On a GOOD response both
 * paths close any open OrderDetailActivity, start a new one for the same orderId and finish, and
 * the mark path also broadcasts a status change from 2 to 3.
 */
package com.norveren.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.norveren.business.manager.MyActivityManager;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.UploadPhotoHelper;
import com.norveren.business.constant.NetAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkDeliveryActivity extends BaseActivity {

	/**
	 * Shared by all three photo slots; imgIndex tells which slot a result belongs to.
	 */
	private static final int REQUEST_CODE_FOR_PIC = 100;

	private RelativeLayout rl_back;
	private TextView tv_title;
	private EditText et_express_company;
	private ImageView iv_company_expand;
	private EditText et_express_code;
	private View view_shadow;
	private ImageView iv_0;
	private ImageView iv_1;
	private ImageView iv_2;
	private TextView tv_submit;

	private String orderId;

	/**
	 * Slot (0 to 2) of the last photo picker launched; it is set before startActivityForResult and
	 * read in onActivityResult.
	 */
	private int imgIndex;
	/**
	 * Local paths of the chosen photos. Each stays null until its slot gets a result, and
	 * markCheck requires all three.
	 */
	private String imgPath0;
	private String imgPath1;
	private String imgPath2;

	private boolean modify = false;

	@Override
	protected int findContentView() {
		return R.layout.activity_mark_delivery;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		tv_title = findAndCastView(R.id.tv_title);
		et_express_company = findAndCastView(R.id.et_express_company);
		iv_company_expand = findAndCastView(R.id.iv_company_expand);
		et_express_code = findAndCastView(R.id.et_express_code);
		view_shadow = findAndCastView(R.id.view_shadow);
		iv_0 = findAndCastView(R.id.iv_0);
		iv_1 = findAndCastView(R.id.iv_1);
		iv_2 = findAndCastView(R.id.iv_2);
		tv_submit = findAndCastView(R.id.tv_submit);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		// Sent in both requests and passed to the new OrderDetailActivity.
		orderId = getIntent().getStringExtra("orderId");

		modify = getIntent().getBooleanExtra("modify", false);
		// Modify mode changes the title and shows the shadow view, and submit then goes to
		// modifyDelivery, which needs no photos.
		if (modify) {
			tv_title.setText("修改快递单号");
			view_shadow.setVisibility(View.VISIBLE);
		}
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
					if (modify) {
						modifyDelivery();
					} else {
						markCheck();
					}
					break;
				case R.id.iv_company_expand:
					// A single-choice list from R.array.express_company with nothing preselected
					// (-1). Picking an entry closes the dialog and replaces the company text with
					// that entry.
					new AlertDialog.Builder(MarkDeliveryActivity.this)
							.setCancelable(true)
							.setSingleChoiceItems(
									R.array.express_company,
									-1,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											et_express_company
													.setText(getResources()
															.getStringArray(
																	R.array.express_company)[which]);
										}
									}).create().show();
					break;
				// Each image slot records its index before launching GetPhotoActivity with the
				// product type.
				case R.id.iv_0:
					imgIndex = 0;
					Intent intent0 = new Intent(MarkDeliveryActivity.this,
							GetPhotoActivity.class);
					intent0.putExtra("type", GetPhotoActivity.TYPE_PRODUCT);
					startActivityForResult(intent0, REQUEST_CODE_FOR_PIC);
					break;
				case R.id.iv_1:
					imgIndex = 1;
					Intent intent1 = new Intent(MarkDeliveryActivity.this,
							GetPhotoActivity.class);
					intent1.putExtra("type", GetPhotoActivity.TYPE_PRODUCT);
					startActivityForResult(intent1, REQUEST_CODE_FOR_PIC);
					break;
				case R.id.iv_2:
					imgIndex = 2;
					Intent intent2 = new Intent(MarkDeliveryActivity.this,
							GetPhotoActivity.class);
					intent2.putExtra("type", GetPhotoActivity.TYPE_PRODUCT);
					startActivityForResult(intent2, REQUEST_CODE_FOR_PIC);
					break;

				default:
					break;
				}
			}
		};

		rl_back.setOnClickListener(listener);
		iv_company_expand.setOnClickListener(listener);
		iv_0.setOnClickListener(listener);
		iv_1.setOnClickListener(listener);
		iv_2.setOnClickListener(listener);
		tv_submit.setOnClickListener(listener);
	}

	@Override
	protected void doOtherEvents() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the picture request is used. The path is read from
		// PrefersConfig rather than from the returned intent, and it is stored in the slot
		// remembered in imgIndex, so each result lands in the last slot tapped.
		if (requestCode == REQUEST_CODE_FOR_PIC && resultCode == RESULT_OK) {
			if (imgIndex == 0) {
				imgPath0 = PrefersConfig.getInstance().getPhotoPath();
				iv_0.setImageBitmap(ImageLoader.getInstance().getLocalBitmap(
						imgPath0, "orginal"));
			} else if (imgIndex == 1) {
				imgPath1 = PrefersConfig.getInstance().getPhotoPath();
				iv_1.setImageBitmap(ImageLoader.getInstance().getLocalBitmap(
						imgPath1, "orginal"));
			} else if (imgIndex == 2) {
				imgPath2 = PrefersConfig.getInstance().getPhotoPath();
				iv_2.setImageBitmap(ImageLoader.getInstance().getLocalBitmap(
						imgPath2, "orginal"));
			}
		}
	}

	private void markCheck() {
		// Checks run in order and stop at the first failure: company, then number, then all three
		// photos. Text is trimmed, so whitespace alone counts as empty.
		if (et_express_company.getText().toString().trim().isEmpty()) {
			showToast("请输入快递公司");
		} else if (et_express_code.getText().toString().trim().isEmpty()) {
			showToast("请输入快递单号");
		} else if (imgPath0 == null || imgPath1 == null || imgPath2 == null) {
			showToast("请添加图片");
		} else {
			uploadPics();
		}
	}

	private void uploadPics() {
		// Paths are added in slot order 0, 1, 2, and the uploaded URLs are read back by index in
		// that same order.
		ArrayList<String> list = new ArrayList<String>();
		list.add(imgPath0);
		list.add(imgPath1);
		list.add(imgPath2);
		UploadPhotoHelper.uploadList(this, list,
				new UploadPhotoHelper.UploadListener() {

					@Override
					public void onUploadOneSuccess(String imgUrl) {

					}

					// Called once the whole list has uploaded; single successes are ignored, and a
					// failure shows a toast without posting.
					@Override
					public void onUploadListSuccess(ArrayList<String> imgUrls) {
						JSONArray jArray = new JSONArray();
						jArray.put(imgUrls.get(0));
						jArray.put(imgUrls.get(1));
						jArray.put(imgUrls.get(2));
						markDelivery(jArray);
					}

					@Override
					public void onUploadFailure() {
						showToast(R.string.upload_pic_failure);
					}
				});
	}

	private void markDelivery(JSONArray jArray) {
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
					if ("GOOD".equals(code)) {
						// Any open detail screen is closed and a new one started for the same
						// orderId. The sync bundle tells fragments that an order moved from status
						// 2 to 3.
						showToast(R.string.submit_success);
						MyActivityManager.getInstance().finishActivity(
								OrderDetailActivity.class);
						SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_ORDER_STATUS_CHANGE);
						bundle.add(SyncBundle.KEY_ORDER_OLD_STATUS, "2");
						bundle.add(SyncBundle.KEY_ORDER_NEW_STATUS, "3");
						MyFragmentManager.getInstance().sync(bundle);

						Intent intent = new Intent(MarkDeliveryActivity.this,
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
			jObject.put("expressCompany", et_express_company.getText()
					.toString().trim());
			jObject.put("expressNo", et_express_code.getText().toString()
					.trim());
			// expressImgUrls is a JSON array of the three uploaded URLs.
			jObject.put("expressImgUrls", jArray);

			AbHttpTask.getInstance().post2(
					NetAddress.MARK_DELIVERY,
					jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void modifyDelivery() {
		// Same text checks as markCheck, but no photos are required or sent.
		if (et_express_company.getText().toString().trim().isEmpty()) {
			showToast("请输入快递公司");
		} else if (et_express_code.getText().toString().trim().isEmpty()) {
			showToast("请输入快递单号");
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
						String code = jObject.getString("code");
						// On this path the detail screen is reopened as in markDelivery, but no
						// status sync bundle is sent.
						if ("GOOD".equals(code)) {
							showToast(R.string.submit_success);
							MyActivityManager.getInstance().finishActivity(
									OrderDetailActivity.class);

							Intent intent = new Intent(
									MarkDeliveryActivity.this,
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
				jObject.put("expressCompany", et_express_company.getText()
						.toString().trim());
				jObject.put("expressNo", et_express_code.getText().toString()
						.trim());

				AbHttpTask
						.getInstance()
						.post2(NetAddress.MODIFY_DELIVERY,
								jObject.toString(), handler);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
