/*
 * Loads an existing product from the server, fills an edit form with its fields, validates the
 * seller's changes and submits them back. getProductDetail (run from doOtherEvents) posts phoneNum
 * and goodsId, and setViewWithDetailInfo fills the views from the "content" object of a "GOOD"
 * reply. mList, shown by the grid adapter, holds server image URLs, any newly picked local photos
 * and one trailing empty-path placeholder. On submit, editCheck validates the form. uploadPics
 * then uploads any local photos, and editProduct posts the merged URL list with the other fields.
 */
package com.norveren.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.adapter.ProductEditPicAdapter;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.ProductEditImgPath;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.MyActivityManager;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.UploadPhotoHelper;
import com.norveren.business.widget.JustInputDialog;
import com.norveren.business.constant.NetAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductEditActivity extends BaseActivity {
	/**
	 * Request code that onActivityResult checks before treating a result as a newly picked product
	 * photo.
	 */
	private static final int REQUEST_CODE_FOR_PIC = 100;

	private RelativeLayout rl_back;
	private TextView tv_title;
	private GridView gv_pics;
	private TextView tv_category;
	private TextView tv_type;
	private EditText et_name;
	private EditText et_specifications;
	private EditText et_price;
	private EditText et_market_price;
	private EditText et_stock;
	/* 限购数量 */
	private TextView tv_limit;
	/**
	 * Always set to the same text as tv_limit, and "无限制" in both stands for no limit, which
	 * editProduct sends as "0".
	 */
	private TextView tv_limit_unit;
	private EditText et_processing_technic;
	private EditText et_describe;
	private TextView tv_preview;
	private TextView tv_submit;

	private ProductEditPicAdapter mAdapter;
	/**
	 * After the detail loads, the last element is always the empty-path placeholder that opens the
	 * photo picker; picked photos are inserted before it, so real images are every element except
	 * the last.
	 */
	private ArrayList<ProductEditImgPath> mList;

	private String goodsId;
	private String type;
	/**
	 * Effective product category used for the price cap in editCheck and sent as goodsType; it
	 * comes from the server, or from the intent's type when the server reports "0".
	 */
	private String category;
	/**
	 * Category codes and names are only read from the detail reply and echoed back unchanged in
	 * editProduct; this screen offers no way to edit them.
	 */
	private String firstCode, firstName;
	private String secondCode, secondName;

	@Override
	protected int findContentView() {
		return R.layout.activity_publish_product;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		tv_title = findAndCastView(R.id.tv_title);
		gv_pics = findAndCastView(R.id.gv_pics);
		tv_category = findAndCastView(R.id.tv_category);
		tv_type = findAndCastView(R.id.tv_type);
		et_name = findAndCastView(R.id.et_name);
		et_specifications = findAndCastView(R.id.et_specifications);
		et_price = findAndCastView(R.id.et_price);
		et_market_price = findAndCastView(R.id.et_market_price);
		et_stock = findAndCastView(R.id.et_stock);
		tv_limit = findAndCastView(R.id.tv_limit);
		tv_limit_unit = findAndCastView(R.id.tv_limit_unit);
		et_processing_technic = findAndCastView(R.id.et_processing_technic);
		et_describe = findAndCastView(R.id.et_describe);
		tv_preview = findAndCastView(R.id.tv_preview);
		tv_submit = findAndCastView(R.id.tv_submit);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		goodsId = getIntent().getStringExtra("goodsId");
		type = getIntent().getStringExtra("type");

		// Provisional label and price hint from the intent's type; setPriceHint overwrites them
		// once the server category is known, and unknown values leave the layout defaults.
		if ("1".equals(type)) {
			tv_category.setText("试喝装");
			et_price.setHint("请输入平台销售单价，试喝装不能高于￥19.90");
		} else if ("2".equals(type)) {
			tv_category.setText("工作招待茶");
			et_price.setHint("请输入平台销售单价，工作招待茶不能高于￥299.00");
		} else if ("3".equals(type)) {
			tv_category.setText("礼品茶");
			et_price.setHint("请输入平台销售单价，礼品茶不能高于￥599.00");
		} else if ("4".equals(type)) {
			tv_category.setText("镇店之宝");
			et_price.setHint("请输入平台销售单价，镇店之宝不能高于￥1199.00");
		}
		tv_title.setText("编辑商品");
		// Empty until the detail reply arrives, so the grid shows nothing (not even the add
		// placeholder) before then.
		mList = new ArrayList<ProductEditImgPath>();
		mAdapter = new ProductEditPicAdapter(this, mList);
		gv_pics.setAdapter(mAdapter);
	}

	@Override
	protected void registerListeners() {
		/* 添加图片 */
		gv_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the empty-path placeholder starts the picker; tapping a real image does
				// nothing.
				if (mList.get(position).getPath().isEmpty()) {
					Intent intent =
							new Intent(ProductEditActivity.this, GetPhotoActivity.class);
					intent.putExtra("type", GetPhotoActivity.TYPE_PRODUCT);
					startActivityForResult(intent, REQUEST_CODE_FOR_PIC);
				}
			}
		});
		/* 删除图片 */
		gv_pics.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Real images can be deleted, but the placeholder cannot, which keeps the
				// trailing-placeholder rule true.
				if (!mList.get(position).getPath().isEmpty()) {
					new AlertDialog.Builder(ProductEditActivity.this)
							.setCancelable(true)
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removes by the position captured at long-press time; the
									// list cannot change while the dialog is open except through
									// this action.
									mList.remove(position);
									mAdapter.notifyDataSetChanged();
								}
							}).create().show();
				}
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});

		/* 其他 */
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_back:
					finish();
					break;
				case R.id.tv_limit_unit:
					new AlertDialog.Builder(ProductEditActivity.this)
							.setSingleChoiceItems(R.array.buy_limit_options, -1,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Option 0 means no limit, option 1 a limit of one,
											// and any other option asks for a custom number.
											if (which == 0) {
												tv_limit_unit.setText("无限制");
												tv_limit.setText("无限制");
											} else if (which == 1) {
												tv_limit_unit.setText("1");
												tv_limit.setText("1");
											} else {
												showInputLimitDialog();
											}
										}
									})
							.create().show();
					break;
				case R.id.tv_submit:
					editCheck();
					break;
				default:
					break;
				}
			}
		};

		rl_back.setOnClickListener(listener);
		tv_limit_unit.setOnClickListener(listener);
		tv_preview.setOnClickListener(listener);
		tv_submit.setOnClickListener(listener);
	}

	@Override
	protected void doOtherEvents() {
		getProductDetail();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked photo's path is read from PrefersConfig rather than from the result Intent.
		if (requestCode == REQUEST_CODE_FOR_PIC && resultCode == RESULT_OK) {
			/*
			 * 最后总有一个空路径的占位图片，所以添加到size-1的位置
			 */
			mList.add(mList.size() - 1, new ProductEditImgPath(PrefersConfig
					.getInstance().getPhotoPath(), true));
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showInputLimitDialog() {
		final JustInputDialog dialog = new JustInputDialog(ProductEditActivity.this);
		dialog.setOkListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newUnit = dialog.getInputText();
				// A custom limit of 0 is shown as no limit, matching how the server's "0" is
				// displayed in setViewWithDetailInfo.
				if (Integer.parseInt(newUnit) == 0) {
					tv_limit_unit.setText("无限制");
					tv_limit.setText("无限制");
				}else{
					/* 更新 */
					tv_limit_unit.setText(newUnit);
					tv_limit.setText(newUnit);
				}
			}
		});
		dialog.show();
		// Restricts the dialog's input to numbers; called after show().
		dialog.setInputTypeNum();
	}

	private void getProductDetail() {
		NetHandler handler = new NetHandler() {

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
					// A reply whose code is not "GOOD" carries a message string in "content",
					// which is shown as a toast.
					if ("GOOD".equals(jObject.getString("code"))) {
						setViewWithDetailInfo(jObject.getJSONObject("content"));
					}
					else {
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
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("goodsId", goodsId);
			AbHttpTask.getInstance().post2(NetAddress.PRODUCT_DETAIL_GET, jObject.toString(),
					handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setViewWithDetailInfo(JSONObject jObject) {
		try {
			// Any missing key throws JSONException, so the rest of the form stays unfilled and
			// only the parse-error toast appears.
			JSONArray jArray = jObject.getJSONArray("thumbnailUrls");
			int size = jArray.length();
			for (int i = 0; i < size; i++) {
				mList.add(new ProductEditImgPath(jArray.getString(i), false));
			}
			/* 末尾加上空路径的占位图片 */
			mList.add(new ProductEditImgPath("", true));
			mAdapter.notifyDataSetChanged();

			category = jObject.getString("goodsType");
			// 类别为0时使用传入的type
			if (!TextUtils.isEmpty(type) && category.equals("0")) {
				category = type;
			}

			setPriceHint();

			firstCode = jObject.getString("firstCategoryCode");
			firstName = jObject.getString("firstCategory");
			secondCode = jObject.getString("secondCategoryCode");
			secondName = jObject.getString("secondCategory");
			tv_type.setText(firstName + " " + secondName);

			et_name.setText(jObject.getString("goodsName"));
			et_specifications.setText(jObject.getString("goodsSpec"));
			et_price.setText(jObject.getString("goodsPrice"));
			et_market_price.setText(jObject.getString("marketPrice"));
			et_stock.setText(jObject.getString("inventoryCount"));
			// A buyLimit of "0" means no limit and is shown as "无限制" in both limit views.
			String limitNum = jObject.getString("buyLimit");
			if (limitNum.equals("0")) {
				tv_limit.setText("无限制");
				tv_limit_unit.setText("无限制");
			} else {
				tv_limit.setText(limitNum);
				tv_limit_unit.setText(limitNum);
			}
			et_processing_technic.setText(jObject.getString("goodsTechnic"));
			et_describe.setText(jObject.getString("goodsDes"));
		} catch (JSONException e) {
			showToast(R.string.data_parse_error);
			e.printStackTrace();
		}
	}

	private void editCheck() {
		// A size of 1 or less means only the placeholder is left, so no real image exists.
		if (mList.size() <= 1) {
			showToast("请至少添加一张商品图片");
		} else if (TextUtils.isEmpty(et_name.getText().toString().trim())) {
			showToast("请输入商品名称");
		} else if (TextUtils.isEmpty(et_specifications.getText().toString().trim())) {
			showToast("请输入商品规格");
		} else if (TextUtils.isEmpty(et_price.getText().toString().trim())) {
			showToast("请输入平台销售单价");
		} else if (TextUtils.isEmpty(et_market_price.getText().toString().trim())) {
			showToast("请输入市场参考单价");
		} else if (TextUtils.isEmpty(et_stock.getText().toString().trim())) {
			showToast("请输入库存数量");
		} else if (TextUtils.isEmpty(tv_limit.getText().toString().trim())) {
			showToast("请确定限购数量");
		} else {
			String discountPrice = et_price.getText().toString().trim();
			// Allows at most two digits after the point. For "12.345", indexOf is 2 and the length
			// is 6, which is more than 5, so it is rejected; "12.34" has length 5 and passes.
			if (discountPrice.contains(".")
					&& discountPrice.length() > discountPrice.indexOf(".") + 3) {
				showToast("平台销售单价两位小数以内");
			} else {
				double price;
				try {
					price = Double.parseDouble(discountPrice);
				} catch (NumberFormatException e) {
					showToast("请输入平台销售单价");
					return;
				}
				// Caps apply only to categories "1" to "4"; any other category has no upper price
				// limit.
				if ("1".equals(category) && price > 19.90) {
					showToast("试喝装不能高于￥19.90");
					return;
				} else if ("2".equals(category) && price > 299.00) {
					showToast("工作招待茶不能高于￥299.00");
					return;
				} else if ("3".equals(category) && price > 599.00) {
					showToast("礼品装不能高于￥599.00");
					return;
				} else if ("4".equals(category) && price > 1199.00) {
					showToast("镇店之宝不能高于￥1199.00");
					return;
				} else if (et_describe.getText().toString().trim().isEmpty()) {
					showToast("请输入商品描述");
					return;
				} else {
					uploadPics();
				}
			}
		}
	}

	private void uploadPics() {
		/* 收集需要上传的本地图片 */
		ArrayList<String> list = new ArrayList<String>();
		int size = mList.size();
		// Stops at size - 1 so the trailing placeholder is never collected for upload.
		for (int i = 0; i < size - 1; i++) {
			if (mList.get(i).isLocal()) {
				list.add(mList.get(i).getPath());
			}
		}
		// With no new local photos, the server URLs are submitted directly without calling the
		// uploader.
		if (list.isEmpty()) {
			JSONArray jArray = new JSONArray();
			for (ProductEditImgPath img : mList) {
				if (!img.isLocal())
					jArray.put(img.getPath());
			}
			editProduct(jArray);
		} else {
			UploadPhotoHelper.uploadList(this, list, new UploadPhotoHelper.UploadListener() {

				@Override
				public void onUploadOneSuccess(String imgUrl) {
				}

				@Override
				public void onUploadListSuccess(ArrayList<String> imgUrls) {
					// Existing server URLs come first and newly uploaded URLs are appended after
					// them, so new photos always end up after the kept ones in the submitted
					// order.
					JSONArray jArray = new JSONArray();
					for (ProductEditImgPath img : mList) {
						if (!img.isLocal())
							jArray.put(img.getPath());
					}
					for (String url : imgUrls) {
						jArray.put(url);
					}
					editProduct(jArray);
				}

				@Override
				public void onUploadFailure() {
				}
			});
		}
	}

	/**
	 * jArray is the final list of image URLs. All other values are read from the form at call
	 * time, so they reflect any edits made during an upload.
	 */
	private void editProduct(JSONArray jArray) {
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
						showToast("编辑成功");
						/* 编辑成功 */
						SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_MODIFY_PRODUCT_INFO);
						MyFragmentManager.getInstance().sync(bundle);
						MyActivityManager.getInstance().sync(bundle);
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
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("goodsId", goodsId);
			jObject.put("goodsName", et_name.getText().toString().trim());
			jObject.put("goodsType", category);
			jObject.put("goodsSpec",et_specifications.getText().toString().trim());
			jObject.put("goodsPrice", et_price.getText().toString().trim());
			jObject.put("marketPrice", et_market_price.getText().toString().trim());
			jObject.put("inventoryCount", et_stock.getText().toString().trim());
			jObject.put("goodsTechnic", et_processing_technic.getText().toString().trim());
			jObject.put("firstCategoryCode", firstCode);
			jObject.put("firstCategory", firstName);
			jObject.put("secondCategoryCode", secondCode);
			jObject.put("secondCategory", secondName);
			// Translates the display text back to the wire form, so "无限制" is sent as "0" and any
			// other text is sent as shown.
			jObject.put("buyLimit", 
					tv_limit.getText().toString().equals("无限制") ? "0" : tv_limit.getText().toString());
			jObject.put("goodsDes", et_describe.getText().toString().trim());
			jObject.put("thumbnailUrls", jArray);
			AbHttpTask.getInstance().post2(NetAddress.PRODUCT_EDIT, jObject.toString(),
					handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same mapping as the intent-based block in setViews, but keyed on the resolved category;
	 * values outside "1" to "4" leave the previous label and hint in place.
	 */
	private void setPriceHint() {
		/* 设置类别信息和提示信息 */
		if ("1".equals(category)) {
			tv_category.setText("试喝装");
			et_price.setHint("请输入平台销售单价，试喝装不能高于￥19.90");
		} else if ("2".equals(category)) {
			tv_category.setText("工作招待茶");
			et_price.setHint("请输入平台销售单价，工作招待茶不能高于￥299.00");
		} else if ("3".equals(category)) {
			tv_category.setText("礼品茶");
			et_price.setHint("请输入平台销售单价，礼品茶不能高于￥599.00");
		} else if ("4".equals(category)) {
			tv_category.setText("镇店之宝");
			et_price.setHint("请输入平台销售单价，镇店之宝不能高于￥1199.00");
		}
	}
}
