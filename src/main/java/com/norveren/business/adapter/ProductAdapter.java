/*
 * Binds a list of ProductInfo rows into the shop's product list, where a row can open with a
 * category header bar and holds either a product card or an empty placeholder for its category.
 * getView reuses inflated rows through HolderProduct and attaches one shared click listener to the
 * header buttons, the edit label, the add icon and the content area. It then sets visibility,
 * colors and text from the row's goodsType, hasTitle, isEmpty and goodsStatus. The off-shelf
 * button calls offShelf, which posts a status change and, on success, broadcasts a SyncBundle so
 * other screens reload; every other click only starts an activity.
 */
package com.norveren.business.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.activity.JustWebActivity;
import com.norveren.business.activity.OnShelfActivity;
import com.norveren.business.activity.ProductAddActivity;
import com.norveren.business.activity.ProductEditActivity;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.ProductInfo;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.image.ImageLoader;
import com.norveren.business.manager.MyActivityManager;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.StrUtil;
import com.norveren.business.constant.NetAddress;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private BaseActivity mActivity;
	/**
	 * Held by reference and never copied, so rows the caller changes in this list show up on the
	 * next getView; refreshList swaps in a different list.
	 */
	private ArrayList<ProductInfo> mList;

	public ProductAdapter(BaseActivity activity, ArrayList<ProductInfo> list) {
		mActivity = activity;
		mInflater = activity.getLayoutInflater();
		mList = list;
	}

	/**
	 * Replacing the list alone would not redraw anything; notifyDataSetChanged makes the ListView
	 * call getCount and getView again for the visible rows.
	 */
	public void refreshList(ArrayList<ProductInfo> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must not be null, whether it came from the constructor or from refreshList, or
		// this throws as soon as the ListView asks for the count.
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable across refreshList and only identify a
		// slot in the current list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderProduct holder;
		// Views are looked up only when a row is first inflated and are then kept in the tag, so
		// recycled rows skip findViewById; attachToRoot is false because the ListView adds the row
		// itself.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_shop_product, parent,
					false);
			holder = new HolderProduct();

			holder.rl_type_bar = (RelativeLayout) convertView
					.findViewById(R.id.rl_type_bar);
			holder.iv_type_icon = (ImageView) convertView
					.findViewById(R.id.iv_type_icon);
			holder.tv_type_name = (TextView) convertView
					.findViewById(R.id.tv_type_name);
			holder.rl_content = (RelativeLayout) convertView
					.findViewById(R.id.rl_content);
			holder.tv_on_shelf = (TextView) convertView
					.findViewById(R.id.tv_on_shelf);
			holder.tv_off_shelf = (TextView) convertView
					.findViewById(R.id.tv_off_shelf);
			holder.iv_product_pic = (ImageView) convertView
					.findViewById(R.id.iv_product_pic);
			holder.tv_product_name = (TextView) convertView
					.findViewById(R.id.tv_product_name);
			holder.tv_type_inner = (TextView) convertView
					.findViewById(R.id.tv_type_inner);
			holder.tv_edit = (TextView) convertView.findViewById(R.id.tv_edit);
			holder.tv_discount_price = (TextView) convertView
					.findViewById(R.id.tv_discount_price);
			holder.tv_origin_price = (TextView) convertView
					.findViewById(R.id.tv_origin_price);
			holder.tv_good_remark = (TextView) convertView
					.findViewById(R.id.tv_good_remark);
			holder.tv_stock = (TextView) convertView.findViewById(R.id.tv_stock);
			holder.iv_add = (ImageView) convertView
					.findViewById(R.id.iv_product_add);

			// The strike-through flag is set once per inflated view and survives recycling, so
			// every row's original price is drawn struck through.
			holder.tv_origin_price.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (HolderProduct) convertView.getTag();
		}

		// Declared final so the listener built below captures this row's item; the listener is
		// rebuilt on each bind, so a recycled view never acts on the row it showed before.
		final ProductInfo item = mList.get(position);
		final String goodsType = item.getGoodsType();
		boolean hasTitle = item.isHasTitle();

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_on_shelf:
					Intent onShelfIntent = new Intent(mActivity,
							OnShelfActivity.class);
					onShelfIntent.putExtra("type", goodsType);
					mActivity.startActivity(onShelfIntent);
					break;
				case R.id.tv_off_shelf:
					offShelf(item.getGoodsId(), item.getGoodsType());
					break;
				case R.id.iv_product_add:
					// Category picker: which is zero-based and becomes the type string which + 1,
					// so the first tea_category entry gives "1" and the fourth gives "4", matching
					// the types handled in the header branches below.
					new AlertDialog.Builder(mActivity)
							.setSingleChoiceItems(
									mActivity.getResources().getStringArray(
											R.array.tea_category), -1,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent intent = new Intent(
													mActivity,
													ProductAddActivity.class);
											intent.putExtra("type", "" + (which + 1));
											mActivity.startActivity(intent);
										}
									}).setCancelable(true).create().show();
					break;
				case R.id.rl_content:
					// Placeholder rows and type "0" rows open no detail page, so a click on their
					// content area does nothing.
					if (item.isEmpty() || item.getGoodsType().equals("0"))
						break;
					Intent intent = new Intent(mActivity, JustWebActivity.class);
					// The detail URL joins the two address constants, then adds the goodsId query
					// and the logged-in account phone as buyerNum.
					intent.putExtra(
							"url",
							NetAddress.PRODUCT_DETAIL_URL + NetAddress.PRODUCT_DETAIL_URL_INDEX + "goodsId="
									+ item.getGoodsId()
									+ "&buyerNum="
									+ PrefersConfig.getInstance()
											.getAccountPhone());
					intent.putExtra("title", item.getGoodsName());
					mActivity.startActivity(intent);
					break;
				case R.id.tv_edit:
					// A type "0" product has no category yet, so the user first picks one and the
					// edit screen gets both type and goodsId; products of other types go straight
					// to edit with goodsId only.
					if(item.getGoodsType().equals("0")) {
						new AlertDialog.Builder(mActivity).setSingleChoiceItems(
								mActivity.getResources().getStringArray(R.array.tea_category),
								-1, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = new Intent(mActivity, ProductEditActivity.class);
										intent.putExtra("type", "" + (which + 1));
										intent.putExtra("goodsId", item.getGoodsId());
										mActivity.startActivity(intent);
									}
								}).setCancelable(true).create().show();
						break;
					}
					Intent editIntent = new Intent(mActivity, ProductEditActivity.class);
					editIntent.putExtra("goodsId", item.getGoodsId());
					mActivity.startActivity(editIntent);
					break;
				default:
					break;
				}
			}
		};

		// Every listener is reattached on each bind, which keeps the recycled views pointing at
		// the current row's item.
		holder.tv_on_shelf.setOnClickListener(listener);
		holder.tv_off_shelf.setOnClickListener(listener);
		holder.tv_edit.setOnClickListener(listener);
		holder.iv_add.setOnClickListener(listener);
		holder.rl_content.setOnClickListener(listener);

		// The header bar shows only on rows flagged hasTitle; types "1" to "4" each get their own
		// icon and title and show both shelf buttons, and rows without hasTitle drop the bar with
		// GONE so it takes no space.
		if (goodsType.equals("1") && hasTitle) {
			holder.rl_type_bar.setVisibility(View.VISIBLE);

			holder.iv_type_icon.setImageResource(R.drawable.try_colorful);
			holder.tv_type_name.setText("试喝装");

			holder.tv_on_shelf.setVisibility(View.VISIBLE);
			holder.tv_off_shelf.setVisibility(View.VISIBLE);
		} else if (goodsType.equals("2") && hasTitle) {
			holder.rl_type_bar.setVisibility(View.VISIBLE);

			holder.iv_type_icon.setImageResource(R.drawable.worktea_colorful);
			holder.tv_type_name.setText("工作招待茶");

			holder.tv_on_shelf.setVisibility(View.VISIBLE);
			holder.tv_off_shelf.setVisibility(View.VISIBLE);
		} else if (goodsType.equals("3") && hasTitle) {
			holder.rl_type_bar.setVisibility(View.VISIBLE);

			holder.iv_type_icon.setImageResource(R.drawable.girft_colorful);
			holder.tv_type_name.setText("礼品茶");

			holder.tv_on_shelf.setVisibility(View.VISIBLE);
			holder.tv_off_shelf.setVisibility(View.VISIBLE);
		} else if (goodsType.equals("4") && hasTitle) {
			holder.rl_type_bar.setVisibility(View.VISIBLE);

			holder.iv_type_icon.setImageResource(R.drawable.theone_colorful);
			holder.tv_type_name.setText("镇店之宝");

			holder.tv_on_shelf.setVisibility(View.VISIBLE);
			holder.tv_off_shelf.setVisibility(View.VISIBLE);
		} else if (goodsType.equals("0") && hasTitle) {
			holder.rl_type_bar.setVisibility(View.VISIBLE);

			holder.iv_type_icon.setImageResource(R.drawable.all_colorful);
			holder.tv_type_name.setText("未上架商品");

			// INVISIBLE rather than GONE keeps the header layout the same size as the other
			// categories while hiding the shelf buttons for type "0".
			holder.tv_on_shelf.setVisibility(View.INVISIBLE);
			holder.tv_off_shelf.setVisibility(View.INVISIBLE);
		} else {
			holder.rl_type_bar.setVisibility(View.GONE);
		}

		// Placeholder row: a type "0" placeholder shows the content area with the add icon and
		// hides the inner tag, while other types hide the whole content area and keep only the
		// header.
		if (item.isEmpty()) {
			if(goodsType.equals("0")) {
				holder.rl_content.setVisibility(View.VISIBLE);
				holder.iv_add.setVisibility(View.VISIBLE);
				holder.tv_type_inner.setVisibility(View.GONE);
			}else
				holder.rl_content.setVisibility(View.GONE);

			// Colors follow the clickable state: on-shelf is blue and active, off-shelf is gray
			// and inactive.
			holder.tv_on_shelf.setTextColor(mActivity.getResources().getColor(
					R.color.text_blue));
			holder.tv_on_shelf
					.setBackgroundResource(R.drawable.shape_blue_frame_has_corners);
			holder.tv_off_shelf.setTextColor(mActivity.getResources().getColor(
					R.color.text_light_1));
			holder.tv_off_shelf
					.setBackgroundResource(R.drawable.shape_gray_frame_has_corners);

			// This must come after setOnClickListener, which makes a view clickable again; done in
			// the other order, the gray off-shelf button would still respond.
			holder.tv_on_shelf.setClickable(true);
			holder.tv_off_shelf.setClickable(false);
		} else {
			// A real product swaps the button states, so off-shelf is active and on-shelf is gray,
			// and the add icon stays hidden while still taking up its space.
			holder.rl_content.setVisibility(View.VISIBLE);
			holder.iv_add.setVisibility(View.INVISIBLE);

			holder.tv_on_shelf.setTextColor(mActivity.getResources().getColor(
					R.color.text_light_1));
			holder.tv_on_shelf
					.setBackgroundResource(R.drawable.shape_gray_frame_has_corners);
			holder.tv_off_shelf.setTextColor(mActivity.getResources().getColor(
					R.color.text_blue));
			holder.tv_off_shelf
					.setBackgroundResource(R.drawable.shape_blue_frame_has_corners);

			holder.tv_on_shelf.setClickable(false);
			holder.tv_off_shelf.setClickable(true);

			// The inner tag and edit label depend on the type first and then on goodsStatus: type
			// "0" gets a gray status tag and a category label on the edit button, goodsStatus "0"
			// gets a colored tag per type, and any other status hides the tag.
			if(goodsType.equals("0")) {
				holder.tv_edit.setText("归类");
				holder.tv_type_inner.setVisibility(View.VISIBLE);
				holder.tv_type_inner.setText("失效");
				holder.tv_type_inner
						.setBackgroundResource(R.drawable.shape_gray_solid_has_corners);
			}else if (item.getGoodsStatus().equals("0")) {
				holder.tv_edit.setText("编辑");
				holder.tv_type_inner.setVisibility(View.VISIBLE);
				if (goodsType.equals("1")) {
					holder.tv_type_inner.setText("试喝");
					holder.tv_type_inner
							.setBackgroundResource(R.drawable.shape_try_drink);
				} else if (goodsType.equals("2")) {
					holder.tv_type_inner.setText("日常");
					holder.tv_type_inner
							.setBackgroundResource(R.drawable.shape_life_tea);
				} else if (goodsType.equals("3")) {
					holder.tv_type_inner.setText("礼品");
					holder.tv_type_inner
							.setBackgroundResource(R.drawable.shape_gift_tea);
				} else if (goodsType.equals("4")) {
					holder.tv_type_inner.setText("店宝");
					holder.tv_type_inner
							.setBackgroundResource(R.drawable.shape_treasure_tea);
				}
			} else {
				holder.tv_edit.setText("编辑");
				holder.tv_type_inner.setVisibility(View.GONE);
			}

			// The picture loads through the shared ImageLoader with the activity's keeper, and
			// default_album is shown until the image arrives.
			ImageLoader.getInstance().loadImage(item.getGoodsImageUrl(),
					"orginal", holder.iv_product_pic,
					R.drawable.default_album, mActivity.getKeeper());

			// The good_remark format string gets the evaluation score, formatted by StrUtil, and
			// the ordered count.
			holder.tv_good_remark.setText(mActivity.getString(
					R.string.good_remark,
					StrUtil.getScoreStr(item.getEvaluateScore()),
					item.getOrderedCount()));
			holder.tv_product_name.setText(item.getGoodsName());
			// Both prices pass through StrUtil.getPriceStr and the same price format, so the sale
			// and market prices look alike apart from the strike-through.
			holder.tv_discount_price.setText(mActivity.getString(R.string.price,
					StrUtil.getPriceStr(item.getGoodsPrice())));
			holder.tv_origin_price.setText(mActivity.getString(R.string.price,
					StrUtil.getPriceStr(item.getMarketPrice())));
			holder.tv_stock.setText(mActivity.getString(R.string.stock,
					item.getInventoryCount()));
		}

		return convertView;
	}

	/**
	 * Takes a product off the shelf by posting goodsStatus "0" to the shared on/off-shelf address;
	 * netStart shows a progress dialog, and netFinish removes it whatever the outcome.
	 */
	private void offShelf(String goodsId, String goodsType) {

		NetHandler handler = new NetHandler() {
			@Override
			public void netNull() {
				mActivity.showToast(R.string.no_net);
			}

			@Override
			public void netStart() {
				mActivity.showProgressDialog(R.string.is_submitting);
			}

			@Override
			public void netSuccess(Message msg) {
				try {
					// The reply in msg.obj is parsed as JSON: code "GOOD" means success, any other
					// code shows the server's content text, and a missing key or bad JSON ends in
					// the parse-error toast.
					JSONObject jObject = new JSONObject((String) msg.obj);
					if ("GOOD".equals(jObject
							.getString("code"))) {
						mActivity.showToast("下架成功");
						// Both the fragment and activity managers get TYPE_MODIFY_PRODUCT_INFO
						// with no action key, so listeners only know product data changed and must
						// reload.
						MyFragmentManager.getInstance().sync(
								new SyncBundle(SyncBundle.TYPE_MODIFY_PRODUCT_INFO));
						MyActivityManager.getInstance().sync(
								new SyncBundle(SyncBundle.TYPE_MODIFY_PRODUCT_INFO));
					} else {
						mActivity.showToast(jObject.getString("content"));
					}
				} catch (JSONException e) {
					mActivity.showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
			}

			@Override
			public void netFailure() {
				mActivity.showToast(R.string.unknown_error);
			}

			@Override
			public void netFinish() {
				mActivity.removeProgressDialog();
			}

		};

		// A JSONException can only come from put here; if one is thrown, no request is sent and
		// the user sees nothing.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance()
					.getAccountPhone());
			jObject.put("goodsId", goodsId);
			jObject.put("goodsType", goodsType);
			jObject.put("goodsStatus", "0");
			AbHttpTask.getInstance().post2(
					NetAddress.ON_OR_OFF_SHELF,
					jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Caches the row's child views in the row's tag; a field stays null if the layout lacks that
	 * id.
	 */
	static class HolderProduct {
		RelativeLayout rl_type_bar;
		ImageView iv_type_icon;
		TextView tv_type_name;
		RelativeLayout rl_content;
		TextView tv_on_shelf;
		TextView tv_off_shelf;
		ImageView iv_product_pic;
		TextView tv_product_name;
		TextView tv_type_inner;
		TextView tv_edit;
		TextView tv_discount_price;
		TextView tv_origin_price;
		TextView tv_good_remark;
		TextView tv_stock;
		ImageView iv_add;
	}

}
