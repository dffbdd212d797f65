/*
 * Lists the merchant's products of one type for putting on the shelf. The type arrives as the
 * "type" extra; setViews uses it to pick the header icon and label, then filterProductList copies
 * the matching products out of BaseApplication's product list into mList, which feeds the adapter.
 * doOtherEvents then checks that list and, when it is empty, offers to add a product of the same
 * type instead.
 */
package com.norveren.business.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.adapter.ShelfProductAdapter;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.entry.ProductInfo;

import java.util.ArrayList;

public class OnShelfActivity extends BaseActivity {
	
	private RelativeLayout rl_back;
	private ImageView iv_type_icon;
	private TextView tv_type_name;
	private ListView list_view;
	
	/**
	 * Built by filterProductList and shared with the adapter; doOtherEvents reads it, so setViews
	 * must have run first.
	 */
	private ArrayList<ProductInfo> mList;
	private ShelfProductAdapter mAdapter;

	@Override
	protected int findContentView() {
		return R.layout.activity_on_shelf;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		iv_type_icon = findAndCastView(R.id.iv_type);
		tv_type_name = findAndCastView(R.id.tv_type);
		list_view = findAndCastView(R.id.list_view);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		String type = getIntent().getStringExtra("type");
		// Only "1" to "4" change the header; any other value keeps the layout's defaults, but it
		// is still used unchanged for filtering.
		if(type.equals("1")){
			iv_type_icon.setImageResource(R.drawable.try_colorful);
			tv_type_name.setText("试喝装");
			
		}else if(type.equals("2")){
			iv_type_icon.setImageResource(R.drawable.worktea_colorful);
			tv_type_name.setText("工作招待茶");
			
		}else if(type.equals("3")){
			iv_type_icon.setImageResource(R.drawable.girft_colorful);
			tv_type_name.setText("礼品茶");
			
		}else if(type.equals("4")){
			iv_type_icon.setImageResource(R.drawable.theone_colorful);
			tv_type_name.setText("镇店之宝");
		}
		
		// 从商家的商品列表筛选符合条件的商品
		filterProductList(type);
		
		mAdapter = new ShelfProductAdapter(this, mList);
		list_view.setAdapter(mAdapter);
	}

	@Override
	protected void registerListeners() {
		rl_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void doOtherEvents() {
		// An empty list leads to a dialog whose two buttons both close this screen.
		if(mList.isEmpty()){
			new AlertDialog.Builder(OnShelfActivity.this).setMessage("暂无该类型商品，现在添加？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(OnShelfActivity.this, ProductAddActivity.class);
						// Passes the same type on, with needOnShelf set to true, to
						// ProductAddActivity.
						intent.putExtra("type", getIntent().getStringExtra("type"));
						intent.putExtra("needOnShelf", true);
						startActivity(intent);
						finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
		}
	}

	/**
	 * Builds a new list on each call, keeping products whose goodsType equals type and whose
	 * goodsStatus is "0". For example, with type "2", the products (2,"0"), (2,"1") and (3,"0")
	 * leave only the first.
	 */
	private void filterProductList(String type) {
		mList = new ArrayList<ProductInfo>();
		ArrayList<ProductInfo> allProductInfos = BaseApplication.getInstance().getProductInfos();
		for(ProductInfo productInfo : allProductInfos){
			if(productInfo.getGoodsType().equals(type) && productInfo.getGoodsStatus().equals("0")){
				mList.add(productInfo);
			}
		}
	}

}
