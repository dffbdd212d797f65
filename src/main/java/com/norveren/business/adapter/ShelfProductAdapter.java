/*
 * Lists products to choose from for putting on the shelf; each row shows picture, name and both
 * prices, and its choose button calls onShelf. onShelf posts goodsStatus "1" to the same address
 * that ProductAdapter uses to take products off. On success it broadcasts a SyncBundle marked
 * PRODUCT_ON_SHELF and finishes the host activity, so picking one product closes the screen. There
 * is no refreshList method, so the list passed to the constructor is the one shown.
 */
package com.norveren.business.adapter;

import android.graphics.Paint;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveren.business.R;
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

public class ShelfProductAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private BaseActivity mActivity;
	private ArrayList<ProductInfo> mList;

	public ShelfProductAdapter(BaseActivity activity, ArrayList<ProductInfo> list) {
		mActivity = activity;
		mInflater = mActivity.getLayoutInflater();
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_shelf_product, parent,
					false);
			holder = new ViewHolder();

			holder.iv_product_pic = (ImageView) convertView
					.findViewById(R.id.iv_product_pic);
			holder.tv_product_name = (TextView) convertView
					.findViewById(R.id.tv_product_name);
			holder.tv_discount_price = (TextView) convertView
					.findViewById(R.id.tv_discount_price);
			// The view with id tv_origin_price is held as tv_market_price and filled with the
			// market price.
			holder.tv_market_price = (TextView) convertView
					.findViewById(R.id.tv_origin_price);
			holder.tv_choose = (TextView) convertView
					.findViewById(R.id.tv_choose);

			// The strike-through is set only at inflation, since recycled rows keep their paint
			// flags.
			holder.tv_market_price.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ProductInfo item = mList.get(position);

		ImageLoader.getInstance().loadImage(item.getGoodsImageUrl(), "orginal",
				holder.iv_product_pic, R.drawable.default_album,
				mActivity.getKeeper());

		holder.tv_product_name.setText(item.getGoodsName());
		holder.tv_discount_price.setText(mActivity.getString(R.string.price,
				StrUtil.getPriceStr(item.getGoodsPrice())));
		holder.tv_market_price.setText(mActivity.getString(R.string.price,
				StrUtil.getPriceStr(item.getMarketPrice())));
		// A new listener is set on each bind, so a recycled row's button always acts on its
		// current item.
		holder.tv_choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShelf(item.getGoodsId(), item.getGoodsType());
			}
		});

		return convertView;
	}

	private void onShelf(String goodsId, String goodsType) {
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
					JSONObject jObject = new JSONObject((String) msg.obj);
					// Only code "GOOD" counts as success; any other code shows the server's
					// content text and leaves the screen open for another try.
					if ("GOOD".equals(jObject
							.getString("code"))) {
						mActivity.showToast("上架成功");
						SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_MODIFY_PRODUCT_INFO);
						// Unlike the off-shelf broadcast, this bundle carries PRODUCT_ON_SHELF
						// under KEY_PRODUCT_ACTION, so listeners can tell the two actions apart.
						bundle.add(SyncBundle.KEY_PRODUCT_ACTION, SyncBundle.PRODUCT_ON_SHELF);
						MyFragmentManager.getInstance().sync(bundle);
						MyActivityManager.getInstance().sync(bundle);
						// Finishing here closes the picker after one successful on-shelf action;
						// the dialog is still removed in netFinish.
						mActivity.finish();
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

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance()
					.getAccountPhone());
			jObject.put("goodsId", goodsId);
			jObject.put("goodsType", goodsType);
			// goodsStatus "1" puts the product on the shelf, where ProductAdapter.offShelf sends
			// "0" to the same address.
			jObject.put("goodsStatus", "1");
			AbHttpTask.getInstance().post2(
					NetAddress.ON_OR_OFF_SHELF,
					jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static class ViewHolder {
		ImageView iv_product_pic;
		TextView tv_product_name;
		TextView tv_discount_price;
		TextView tv_market_price;
		TextView tv_choose;
	}

}
