/*
 * Lets a merchant publish a new tea product: pick photos, choose a two-level tea category, fill in
 * text fields and a purchase limit, then submit. The intent extra "type" fixes a category code
 * from "1" to "4", which sets the price hint and the price cap checked on submit. Submitting runs
 * as a chain: submitCheck validates and asks for confirmation, submitPics uploads the local
 * photos, submitProduct posts the product with the returned URLs, and, when needOnShelf is set,
 * onShelf lists the new goodsId. Whichever request ends the chain successfully broadcasts a
 * SyncBundle and finishes the activity.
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

/**
 * 发布商品
 */
public class ProductAddActivity extends BaseActivity {
	private RelativeLayout rl_back;
	private GridView gv_pics;
	private TextView tv_category, tv_type;
	private EditText et_name, et_specifications, et_price, et_market_price, et_stock;
	private TextView tv_limit, tv_limit_unit;
	private EditText et_processing_technic, et_describe;
	private TextView tv_preview, tv_submit;
	
	/**
	 * Request codes that onActivityResult uses to tell a returned photo apart from a returned tea
	 * category.
	 */
	private static final int REQUEST_CODE_FOR_PIC = 100;
	private static final int REQUEST_CODE_FOR_TEA_TYPE = 101;
	private ProductEditPicAdapter mAdapter;
	/**
	 * Photo entries shown in the grid. The last entry is always the empty-path placeholder added
	 * in setViews, and the grid treats a tap on it as "add photo". Real photos are inserted in
	 * front of it, so the photo count is size minus one.
	 */
	private ArrayList<ProductEditImgPath> mList;
	
	/**
	 * Two-level tea category codes and names from ChooseTeaActivity. They stay null until a
	 * category is chosen, and submitCheck requires one through the tv_type text.
	 */
	private String firstCode, firstName, secondCode, secondName;
	
	// 是否需要立即添加到货架上进行销售
	private boolean needOnShelf = false;
	
	/**
	 * Goods type code from the intent. "1" to "4" select the label, price hint and price cap, and
	 * the code is sent as goodsType in both requests.
	 */
	private String category;

	@Override
	protected int findContentView() {
		return R.layout.activity_publish_product;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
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
		needOnShelf = getIntent().getBooleanExtra("needOnShelf", false);
		category = getIntent().getStringExtra("type");
		// Only the codes "1" to "4" change the label and hint. Any other code leaves the layout
		// defaults and, in submitCheck, has no price cap.
		if (category.equals("1")) {
			tv_category.setText("试喝装");
			et_price.setHint("请输入平台销售单价，试喝装不能高于￥19.90");
		} else if (category.equals("2")) {
			tv_category.setText("工作招待茶");
			et_price.setHint("请输入平台销售单价，工作招待茶不能高于￥299.00");
		} else if (category.equals("3")) {
			tv_category.setText("礼品茶");
			et_price.setHint("请输入平台销售单价，礼品茶不能高于￥599.00");
		} else if (category.equals("4")) {
			tv_category.setText("镇店之宝");
			et_price.setHint("请输入平台销售单价，镇店之宝不能高于￥1199.00");
		}
		
		mList = new ArrayList<>();
		// Seeds the list with the add-photo placeholder that every later insert and the submit
		// loop depend on.
		mList.add(new ProductEditImgPath("", true));
		mAdapter = new ProductEditPicAdapter(ProductAddActivity.this, mList);
		gv_pics.setAdapter(mAdapter);
	}

	@Override
	protected void registerListeners() {
		gv_pics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the placeholder opens the photo picker. Tapping an existing photo does
				// nothing.
				if (mList.get(position).getPath().isEmpty()) {
					Intent intent = new Intent(ProductAddActivity.this, GetPhotoActivity.class);
					intent.putExtra("type", GetPhotoActivity.TYPE_PRODUCT);
					startActivityForResult(intent, REQUEST_CODE_FOR_PIC);
				}
			}
		});
		
		gv_pics.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Offers delete only for real photos, so the placeholder can never be removed and
				// stays last.
				if (!mList.get(position).getPath().isEmpty()) {
					new AlertDialog.Builder(ProductAddActivity.this).setCancelable(true).setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mList.remove(position);
							mAdapter.notifyDataSetChanged();
						}
					}).create().show();
				}
				// Returning true consumes the long press, so the item-click handler does not also
				// fire for the same touch.
				return true;
			}
		});
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_back:
					finish();
					break;
				case R.id.tv_type:
					startActivityForResult(new Intent(ProductAddActivity.this, ChooseTeaActivity.class) , REQUEST_CODE_FOR_TEA_TYPE);
					break;
				case R.id.tv_limit_unit:
					// Option index 0 means unlimited and index 1 means one per buyer. Any later
					// index opens a free number input. Both labels mirror the same text, and
					// submitProduct turns "无限制" into "0".
					new AlertDialog.Builder(ProductAddActivity.this).setSingleChoiceItems(R.array.buy_limit_options, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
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
					}).create().show();
					break;
				case R.id.tv_submit:
					submitCheck();
					break;
				default:
					break;
				}
			}
		};
		rl_back.setOnClickListener(listener);
		tv_type.setOnClickListener(listener);
		tv_limit_unit.setOnClickListener(listener);
		tv_preview.setOnClickListener(listener);
		tv_submit.setOnClickListener(listener);
	}

	@Override
	protected void doOtherEvents() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_FOR_PIC && resultCode == RESULT_OK) {
			// The picker returns no path in the intent. The chosen file's path is read from
			// PrefersConfig and inserted at size - 1 to keep the placeholder last. For example,
			// [A, placeholder] gets the new photo at index 1 and becomes [A, B, placeholder].
			mList.add(mList.size() - 1, new ProductEditImgPath(PrefersConfig.getInstance().getPhotoPath(), true));
			mAdapter.notifyDataSetChanged();
		} else if (requestCode == REQUEST_CODE_FOR_TEA_TYPE && resultCode == RESULT_OK && data != null) {
			firstCode = data.getStringExtra("firstCode");
			firstName = data.getStringExtra("firstName");
			secondCode = data.getStringExtra("secondCode");
			secondName = data.getStringExtra("secondName");
			// This display text is what submitCheck tests to decide whether a category has been
			// chosen.
			tv_type.setText(firstName + " " + secondName);
		}
	}
	
	private void showInputLimitDialog() {
		final JustInputDialog dialog = new JustInputDialog(this);
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newUnit = dialog.getInputText();
				// A custom limit of 0 is shown as unlimited, the same as option 0, so it is also
				// sent as "0".
				if (Integer.parseInt(newUnit) == 0) {
					tv_limit_unit.setText("无限制");
					tv_limit.setText("无限制");
				} else {
					tv_limit_unit.setText(newUnit);
					tv_limit.setText(newUnit);
				}
			}
		});
		dialog.show();
		dialog.setInputTypeNum();
	}
	
	/**
	 * Checks run in display order and stop at the first failure, each showing its own toast. A
	 * dialog asks for confirmation only when every check passes.
	 */
	private void submitCheck() {
		// A size of one means only the placeholder is present, so no photo has been added.
		if (mList.size() == 1) {
			showToast("请至少添加一张商品图片");
		} else if (TextUtils.isEmpty(tv_type.getText().toString().trim())) {
			showToast("请选择商品类别");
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
			// Rejects more than two decimals. For "12.345" the dot is at index 2 and the length is
			// 6, which is greater than 5, so it is rejected. "12.34" has length 5 and passes.
			if (discountPrice.contains(".") && discountPrice.length() > discountPrice.indexOf(".") + 3) {
				showToast("平台销售单价两位小数以内");
			} else {
				double price;
				// Text that is not a number gets the same message as an empty price.
				try {
					price = Double.parseDouble(discountPrice);
				} catch (NumberFormatException e) {
					showToast("请输入平台销售单价");
					return;
				}
				// Caps are inclusive: 19.90 passes for code "1" and 19.91 fails. The
				// processing-technique field has no check and may be empty.
				if (category.equals("1") && price > 19.9) {
					showToast("试喝装不能高于￥19.90");
				} else if (category.equals("2") && price > 299) {
					showToast("工作招待茶不能高于￥299.00");
				} else if (category.equals("3") && price > 599) {
					showToast("礼品装不能高于￥599.00");
				} else if (category.equals("4") && price > 1199) {
					showToast("镇店之宝不能高于￥1199.00");
				} else {
					if (et_describe.getText().toString().trim().isEmpty()) {
						showToast("请输入商品描述");
					} else {
						// The dialog is not cancelable. Only the positive button starts the
						// upload, and nothing is sent before it.
						new AlertDialog.Builder(ProductAddActivity.this).setMessage(R.string.submit_product_warn).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								submitPics();
							}
						}).setNegativeButton("取消", null).create().show();
					}
				}
			}
		}
	}
	
	private void submitPics() {
		ArrayList<String> list = new ArrayList<>();
		int size = mList.size();
		// Stops before the last index to skip the placeholder, so only real photo paths are
		// uploaded, in grid order.
		for (int i = 0; i < size - 1; i++) {
			list.add(mList.get(i).getPath());
		}
		// Submission continues only from onUploadListSuccess, once the whole list has uploaded.
		// The URLs go into a JSON array in the order they are returned.
		UploadPhotoHelper.uploadList(ProductAddActivity.this, list, new UploadPhotoHelper.UploadListener() {
			@Override
			public void onUploadOneSuccess(String imgUrl) {
			}
			
			@Override
			public void onUploadListSuccess(ArrayList<String> imgUrls) {
				JSONArray jArray = new JSONArray();
				for (String string : imgUrls) {
					jArray.put(string);
				}
				submitProduct(jArray);
			}
			
			@Override
			public void onUploadFailure() {
			}
		});
	}
	
	private void submitProduct(JSONArray imgUrls) {
		// netStart shows the progress dialog and netFinish removes it. The other callbacks only
		// report the outcome.
		NetHandler handler = new NetHandler() {
			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					// The server reports success with code "GOOD". Otherwise its content field is
					// shown as the error text.
					if ("GOOD".equals(jObject.getString("code"))) {
						if (needOnShelf) {
							// When needOnShelf is set, the new goodsId chains into onShelf, and
							// that request's success handler does the toast, sync and finish
							// instead.
							onShelf(jObject.getJSONObject("content").getString("goodsId"));
						} else {
							showToast("发布成功");
							// Notifies both managers with a product-info change bundle before
							// closing.
							SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_MODIFY_PRODUCT_INFO);
							MyFragmentManager.getInstance().sync(bundle);
							MyActivityManager.getInstance().sync(bundle);
							finish();
						}
					} else {
						showToast(jObject.getString("content"));
					}
				} catch (JSONException e) {
					showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
			}
			
			@Override
			public void netStart() {
				showProgressDialog(R.string.is_submitting);
			}
			
			@Override
			public void netNull() {
				showToast(R.string.no_net);
			}
			
			@Override
			public void netFinish() {
				removeProgressDialog();
			}
			
			@Override
			public void netFailure() {
				showToast(R.string.unknown_error);
			}
		};
		// Prices, stock and limit are sent as the trimmed strings the user typed, not as numbers.
		// The category codes may be null only if submitCheck was bypassed.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("goodsName", et_name.getText().toString().trim());
			jObject.put("goodsType", category);
			jObject.put("goodsSpec", et_specifications.getText().toString().trim());
			jObject.put("goodsPrice", et_price.getText().toString().trim());
			jObject.put("marketPrice", et_market_price.getText().toString().trim());
			jObject.put("inventoryCount", et_stock.getText().toString().trim());
			jObject.put("goodsTechnic", et_processing_technic.getText().toString().trim());
			jObject.put("firstCategoryCode", firstCode);
			jObject.put("firstCategory", firstName);
			jObject.put("secondCategoryCode", secondCode);
			jObject.put("secondCategory", secondName);
			// Converts the display label back to the wire form, where "0" means no limit and any
			// other value passes through unchanged.
			jObject.put("buyLimit", tv_limit.getText().toString().equals("无限制") ? "0" : tv_limit.getText().toString());
			jObject.put("goodsDes", et_describe.getText().toString().trim());
			jObject.put("thumbnailUrls", imgUrls);
			AbHttpTask.getInstance().post2(NetAddress.PRODUCT_ADD, jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a status change with goodsStatus "1" for the goods id just created, using the same
	 * category code as the publish request.
	 */
	private void onShelf(String goodsId) {
		NetHandler handler = new NetHandler() {
			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					if ("GOOD".equals(jObject.getString("code"))) {
						showToast("上架成功");
						SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_MODIFY_PRODUCT_INFO);
						// Unlike the plain publish path, this bundle also carries the on-shelf
						// action under KEY_PRODUCT_ACTION.
						bundle.add(SyncBundle.KEY_PRODUCT_ACTION, SyncBundle.PRODUCT_ON_SHELF);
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
			public void netStart() {
				showProgressDialog(R.string.is_submitting);
			}
			
			@Override
			public void netNull() {
				showToast(R.string.no_net);
			}
			
			@Override
			public void netFinish() {
				removeProgressDialog();
			}
			
			@Override
			public void netFailure() {
				showToast(R.string.unknown_error);
			}
		};
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("goodsId", goodsId);
			jObject.put("goodsType", category);
			jObject.put("goodsStatus", "1");
			// If building the JSON throws, the request is never posted, so no progress dialog or
			// result toast appears.
			AbHttpTask.getInstance().post2(NetAddress.ON_OR_OFF_SHELF, jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
