/*
 * Shows the shop owner's page: a header with background, head image, nickname, phone and address
 * sits above a list of products. The header is first filled from values cached in PrefersConfig. A
 * pull-down refresh, also started on open and after product changes, calls getShopInfos. That
 * method posts the account phone, caches the returned shop fields and rebuilds the list through
 * formatList. sync lets other screens report edits, so the header is redrawn from the cache
 * without a network call, and one click listener opens the guide page and the screens for editing
 * info, background and location.
 */
package com.norveren.business.tab;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norveren.business.R;
import com.norveren.business.activity.EditLocActivity;
import com.norveren.business.activity.GetPhotoActivity;
import com.norveren.business.activity.JustWebActivity;
import com.norveren.business.activity.MyInfoActivity;
import com.norveren.business.adapter.ProductAdapter;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.base.BaseFragment;
import com.norveren.business.entry.ProductInfo;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.image.ImageLoader;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.widget.pullrefreshview.AbPullToRefreshView;
import com.norveren.business.constant.NetAddress;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends BaseFragment {
	private TextView tv_use_guide , tv_nick, tv_phone, tv_address, tv_modify_info,
	tv_modify_bg, tv_to_locate;
	private AbPullToRefreshView pull_view;
	private ListView list_view; 
	private ProductAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter; formatList clears and refills it, then tells the adapter
	 * to redraw.
	 */
	private ArrayList<ProductInfo> mList ; 
	private ImageView iv_head , iv_shop_bg;
	private View headerView;
	
	@Override
	protected int getRootView() {
		return R.layout.fragment_shop;
	}

	@Override
	protected void findViews() {
		tv_use_guide = findAndCastView(R.id.tv_use_guide);
		pull_view = findAndCastView(R.id.pull_view);
		list_view = findAndCastView(R.id.list_view);
         // Inflated with list_view as parent but not attached, so it gets list layout params; the
         // list takes it in setViews through addHeaderView, which needs this method to have run
         // first.
         headerView = mActivity.getLayoutInflater().inflate(R.layout.header_for_shop, list_view,false);
        iv_shop_bg= (ImageView) headerView.findViewById(R.id.iv_bg);
        iv_head = (ImageView) headerView.findViewById(R.id.iv_head);
        tv_nick = (TextView) headerView.findViewById(R.id.tv_nick);
        tv_phone = (TextView) headerView.findViewById(R.id.tv_phone);
        tv_modify_info = (TextView) headerView.findViewById(R.id.tv_modify_info);
        tv_modify_bg = (TextView) headerView.findViewById(R.id.tv_modify_bg);
        tv_address = (TextView) headerView.findViewById(R.id.tv_address);
        tv_to_locate = (TextView) headerView.findViewById(R.id.tv_to_locate);
	}

	@Override
	protected void setViews() {
		// Only pull-down refresh is used, because the whole product list comes from one request
		// with no paging.
		pull_view.setLoadMoreEnable(false);
		// The header is added before setAdapter, since older Android versions reject addHeaderView
		// once an adapter is set.
		list_view.addHeaderView(headerView);
		mList = new ArrayList<ProductInfo>();
		mAdapter = new ProductAdapter(mActivity,mList );
		list_view.setAdapter(mAdapter);
		// The header is drawn from cached preferences so it shows something before the network
		// reply; the drawables are the fallbacks when no image loads.
		ImageLoader.getInstance().loadImage(PrefersConfig.getInstance().getShopBgUrl(), "orginal", iv_shop_bg, R.drawable.shop_default_bg, mActivity.getKeeper());
		ImageLoader.getInstance().loadImage(PrefersConfig.getInstance().getAccountHeadUrl(), "head_round", iv_head, R.drawable.default_head_round, mActivity.getKeeper());
		tv_nick.setText(PrefersConfig.getInstance().getAccountNick());
		tv_phone.setText(PrefersConfig.getInstance().getAccountPhone());
		tv_address.setText(PrefersConfig.getInstance().getAddress());
	}

	@Override
	protected void registerListeners() {
		pull_view.setOnHeaderRefreshListener(new AbPullToRefreshView.OnHeaderRefreshListener() {
			
			@Override
			public void onHeaderRefresh(AbPullToRefreshView view) {
				getShopInfos();	
			}
		});
		// One listener serves the four header links and picks the action by view id; any other id
		// does nothing.
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_use_guide:
					Intent intent = new Intent(mActivity, JustWebActivity.class);
					intent.putExtra("url", "http://picture.shop-app.example/151112/zbsp-tip/index.html");
					intent.putExtra("title", "使用须知");
					mActivity.startActivity(intent);
					break;
				case R.id.tv_modify_info:
					startActivity(new Intent(mActivity, MyInfoActivity.class));
					break;
				case R.id.tv_modify_bg:
					Intent intent1 = new Intent(mActivity, GetPhotoActivity.class);
					intent1.putExtra("type", GetPhotoActivity.TYPE_SHOP_BG);
					startActivity(intent1);
					break;
				case R.id.tv_to_locate:
					startActivity(new Intent(mActivity, EditLocActivity.class));
					
					break;
					
				default:
					break;
				}
				
			}
		} ;
		tv_use_guide.setOnClickListener(listener);
		tv_modify_bg.setOnClickListener(listener);
		tv_modify_info.setOnClickListener(listener);
		tv_to_locate.setOnClickListener(listener);
	}

	@Override
	protected void doOtherEvents() {
		// getShopInfos is reached only from the header-refresh listener, so the first load on open
		// goes through this refresh state.
		pull_view.headerRefreshing();
	}

	@Override
	public void sync(SyncBundle bundle) {
		// A product change needs the server list again, so it reuses the refresh path; shop and
		// account changes only re-read values that other screens already saved to PrefersConfig.
		if (bundle.getType() == SyncBundle.TYPE_MODIFY_PRODUCT_INFO) {//下拉刷新
			pull_view.headerRefreshing();
		}else if (bundle.getType() == SyncBundle.TYPE_MODIFY_SHOP_INFO) {//改地址
			ImageLoader.getInstance().loadImage(PrefersConfig.getInstance().getShopBgUrl(), "orginal", iv_shop_bg, R.drawable.shop_default_bg, mActivity.getKeeper());
			tv_address.setText(PrefersConfig.getInstance().getAddress());
		}
		else if (bundle.getType() == SyncBundle.TYPE_MODIFY_ACCOUNT_INFO) {
			// Account edits touch only the head image, nickname and phone, so the address and
			// background are left alone.
			ImageLoader.getInstance().loadImage(PrefersConfig.getInstance().getAccountHeadUrl(), "head_round", iv_head, R.drawable.default_head_round, mActivity.getKeeper());
			tv_nick.setText(PrefersConfig.getInstance().getAccountNick());
			tv_phone.setText(PrefersConfig.getInstance().getAccountPhone());
		}
		
	}

	/**
	 * The phone number saved in PrefersConfig identifies the shop in the request.
	 */
	private void getShopInfos() {
		NetHandler handler = new NetHandler() {
			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String)msg.obj);
					// On "GOOD", content is an object of shop fields; otherwise content holds a
					// message shown as a toast. Each value is saved to PrefersConfig as soon as it
					// is read, so if a later key is missing the JSONException leaves the earlier
					// ones saved and the list unchanged.
					if ("GOOD".equals(jObject.getString("code"))) {
						jObject = jObject.getJSONObject("content");
						String bgUrl = jObject.getString("backgroundUrl");
						PrefersConfig.getInstance().setShopBgUrl(bgUrl);
						ImageLoader.getInstance().loadImage(bgUrl,"orginal",iv_shop_bg , R.drawable.shop_default_bg, mActivity.getKeeper());
						String address = jObject.getString("address");
						PrefersConfig.getInstance().setAddress(address);
						tv_address.setText(address);
						PrefersConfig.getInstance().setLatitude(jObject.getString("lat"));
						PrefersConfig.getInstance().setLongitude(jObject.getString("lng"));
						Type type = new TypeToken<List<ProductInfo>>(){}.getType();
						// productList is a JSON string inside content, parsed by Gson into
						// ProductInfo objects; the same list is stored in BaseApplication and then
						// passed to formatList, which removes entries from it.
						List<ProductInfo> tmpList = new Gson().fromJson(jObject.getString("productList"), type);
						BaseApplication.getInstance().setProductInfos(tmpList);
						formatList(tmpList);
					}
				else{
					mActivity.showToast(jObject.getString("content"));
				}
				
				} catch (JSONException e) {
					mActivity.showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void netNull() {
				mActivity.showToast(R.string.no_net);
			}
			
			@Override
			public void netFinish() {
				// Closes the refresh header only if it is showing, so the next pull can start a
				// new request.
				if (pull_view.isRefreshing()) {
					pull_view.onHeaderRefreshFinish();
				}
		  
			}
			
			@Override
			public void netFailure() {
				mActivity.showToast(R.string.load_failure);
			}
		};
		// The reply is handled entirely in the handler callbacks above; this only builds the body
		// and posts it.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			AbHttpTask.getInstance().post2(NetAddress.GET_SHOP_INFO, jObject.toString(), handler);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	

	/**
	 * 对陈列中服务等等进行切分
	 * @param originList
	 */
	private void formatList(List<ProductInfo> originList) {
		// Rebuilds mList with four fixed slots, indexes 0 to 3, one for each goods type "1" to
		// "4", then a ProductInfo("0") entry, then every item not moved into a slot. Items with
		// status "1" leave originList and replace the placeholder of their type, marked to show a
		// title. A later one of the same type replaces an earlier one, and one of any other type
		// is dropped.
		mList.clear();
		mList.add(new ProductInfo("1"));
		mList.add(new ProductInfo("2"));
		mList.add(new ProductInfo("3"));
		mList.add(new ProductInfo("4"));
		mList.add(new ProductInfo("0"));
		// Removing during the loop is balanced by size-- and i--, so the next item, which shifts
		// into index i, is not skipped. Example: originList [A status 1 type 2, B status 0, C
		// status 1 type 1] gives mList [C, A, placeholder 3, placeholder 4, placeholder 0, B].
		int size = originList.size();
		for (int i = 0; i < size; i++) {
			ProductInfo item = originList.get(i);
			if (item.getGoodsStatus().equals("1")) {
				item.setHasTitle(true);
				originList.remove(item);
				size--;
				i--;
				if (item.getGoodsType().equals("1")) {
					// Removing and then adding at the same index replaces the placeholder without
					// shifting the other slots.
					mList.remove(0);
					mList.add(0, item);
				}
				else if (item.getGoodsType().equals("2")) {
					mList.remove(1);
					mList.add(1, item);
				}
				else if (item.getGoodsType().equals("3")) {
					mList.remove(2);
					mList.add(2, item);
				}
				else if (item.getGoodsType().equals("4")) {
					mList.remove(3);
					mList.add(3, item);
				}
			}
		}
		// What remains in originList follows the fixed slots in its original order.
		mList.addAll(originList);
		mAdapter.refreshList(mList);
	}

}
