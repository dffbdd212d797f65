package com.norveren.business.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.ProductEditImgPath;
import com.norveren.business.image.ImageLoader;

import java.util.ArrayList;

/**
 * 商品图片网格，最后一项为空路径的添加图片
 */
public class ProductEditPicAdapter extends BaseAdapter {

	private BaseActivity mActivity;
	private ArrayList<ProductEditImgPath> mList;

	public ProductEditPicAdapter(BaseActivity activity, ArrayList<ProductEditImgPath> list) {
		mActivity = activity;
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
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.item_just_img, parent, false);
		}
		ImageView iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
		ProductEditImgPath item = mList.get(position);
		if (item.isLocal()) {
			// 回收的格子不再接收网络图片
			iv_pic.setTag(null);
			if (item.getPath().isEmpty()) {
				iv_pic.setImageResource(R.drawable.addimage);
			} else {
				iv_pic.setImageBitmap(ImageLoader.getInstance().getLocalBitmap(item.getPath(), "orginal"));
			}
		} else {
			ImageLoader.getInstance().loadImage(item.getPath(), "orginal", iv_pic, R.drawable.default_album, mActivity.getKeeper());
		}
		return convertView;
	}
}
