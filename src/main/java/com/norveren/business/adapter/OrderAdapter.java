/*
 * Binds a list of OrderInfo records to order rows, turning status and goods-type codes into labels
 * and wiring each row's dial and detail buttons. getView inflates item_order only when no view is
 * available for reuse and caches its children in a ViewHolder stored as the view's tag. It then
 * rebinds every field from the item at that position. The list is held by reference, so changes to
 * it appear only after notifyDataSetChanged.
 */
package com.norveren.business.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.activity.OrderDetailActivity;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.OrderInfo;
import com.norveren.business.image.ImageLoader;
import com.norveren.business.util.StrUtil;

import java.util.ArrayList;

/**
 * 订单ListViewAdapter
 * 
 */
public class OrderAdapter extends BaseAdapter {

	private BaseActivity mActivity;
	private LayoutInflater mInflater;

	private ArrayList<OrderInfo> mList;

	/**
	 * The caller's list is stored, not copied; getCount and getView read it live.
	 */
	public OrderAdapter(BaseActivity activity, ArrayList<OrderInfo> list) {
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
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available for reuse; otherwise the cached holder is
		// pulled from the tag, which only this method sets.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_order, parent, false);
			holder = new ViewHolder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_state = (TextView) convertView
					.findViewById(R.id.tv_state);
			holder.tv_buyer_name = (TextView) convertView
					.findViewById(R.id.tv_buyer_name);
			holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
			holder.tv_dial = (TextView) convertView.findViewById(R.id.tv_dial);
			holder.iv_product_pic = (ImageView) convertView
					.findViewById(R.id.iv_product_pic);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_product_name = (TextView) convertView
					.findViewById(R.id.tv_product_name);
			holder.tv_real_price = (TextView) convertView
					.findViewById(R.id.tv_real_price);
			holder.tv_see_detail = (TextView) convertView
					.findViewById(R.id.tv_see_detail);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		final OrderInfo item = mList.get(position);
		holder.tv_time.setText(item.getOrderCreateTime());

		String orderStatus = item.getOrderStatus();
		if (orderStatus.equals("0")) {
			holder.tv_state.setText("已关闭");
		} else if (orderStatus.equals("1")) {
			holder.tv_state.setText("待付款");
		} else if (orderStatus.equals("2")) {
			holder.tv_state.setText("待发货");
		} else if (orderStatus.equals("3")) {
			holder.tv_state.setText("待收货");
		} else if ((orderStatus.equals("4") || orderStatus.equals("5"))
				&& !item.isPayed()) {
			holder.tv_state.setText(mActivity.getString(
					R.string.finish_and_back_money_time,
					StrUtil.getBackMoneyDays(item.getReceiveTime())));
		} else if (orderStatus.equals("6")) {
			holder.tv_state.setText("售后中");
		} else if (orderStatus.equals("7")) {
			holder.tv_state.setText("售后完成");
		}
		// This check runs after the status chain, so payment overrides it: status "2" with isPayed
		// true ends as "已回款", not "待发货".
		if (item.isPayed()) {
			holder.tv_state.setText("已回款");
		}
		holder.tv_buyer_name.setText(item.getReceiveName());
		holder.tv_phone.setText(item.getReceivePhone());
		ImageLoader.getInstance().loadImage(item.getGoodsImageUrl(), "orginal",
				holder.iv_product_pic, R.drawable.default_album,
				mActivity.getKeeper());

		// Goods types "1" to "4" each get a text label and a matching background shape.
		String type = item.getGoodsType();
		if (type.equals("1")) {
			holder.tv_type.setText("试喝");
			holder.tv_type.setBackgroundResource(R.drawable.shape_try_drink);
		} else if (type.equals("2")) {
			holder.tv_type.setText("日常");
			holder.tv_type.setBackgroundResource(R.drawable.shape_life_tea);
		} else if (type.equals("3")) {
			holder.tv_type.setText("礼品");
			holder.tv_type.setBackgroundResource(R.drawable.shape_gift_tea);
		} else if (type.equals("4")) {
			holder.tv_type.setText("店宝");
			holder.tv_type.setBackgroundResource(R.drawable.shape_treasure_tea);
		}
		holder.tv_product_name.setText(item.getGoodsName());
		holder.tv_price.setText(mActivity.getString(R.string.price,
				item.getGoodsPrice()));
		holder.tv_count.setText(mActivity.getString(R.string.buy_count,
				item.getBuyCount()));
		holder.tv_real_price.setText(mActivity.getString(R.string.price,
				item.getPayPrice()));

		// A new listener is built on every bind and captures this row's item. A recycled row
		// therefore dials and opens the order it currently shows, not the one it showed before.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_dial:
					try {
						Uri uri = Uri.parse("tel:" + item.getReceivePhone());
						// ACTION_DIAL only opens the dialer with the number filled in and does not
						// place the call; the catch covers devices where no activity handles it.
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
						mActivity.startActivity(dialIntent);
					} catch (Exception e) {
						mActivity.showToast("找不到系统拨号程序");
					}
					break;
				case R.id.tv_see_detail:
					Intent intent = new Intent(mActivity,
							OrderDetailActivity.class);
					// The detail screen receives the order id under the same "orderId" extra key
					// that RemarkReplyActivity uses when it relaunches that screen.
					intent.putExtra("orderId", item.getOrderId());
					mActivity.startActivity(intent);
					break;
				}
			}
		};
		holder.tv_dial.setOnClickListener(listener);
		holder.tv_see_detail.setOnClickListener(listener);
		return convertView;
	}

	/**
	 * Holds the child views looked up once per inflated row, so rebinding avoids repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		TextView tv_time;
		TextView tv_state;
		TextView tv_buyer_name;
		TextView tv_phone;
		TextView tv_dial;
		ImageView iv_product_pic;
		TextView tv_type;
		TextView tv_product_name;
		TextView tv_price;
		TextView tv_count;
		TextView tv_real_price;
		TextView tv_see_detail;
	}
}
