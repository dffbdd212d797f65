/*
 * Hosts three tabs (shop, order and my) in one container. Their fragments are shown and hidden
 * rather than replaced, so each one keeps its state once created. The shop fragment is added at
 * start, while the order and my fragments are created the first time their tab is chosen.
 * switchFragment uses mCurrentIndex to update the icons, text colours, visibility and foreground
 * flag of both the old and the new tab in one transaction. The activity also shows one-time guide
 * overlays from ViewStubs, each gated by a PrefersConfig flag that is cleared when it is shown.
 * Leaving the app needs a second back press within three seconds.
 */
package com.norveren.business.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.image.ImageLoader;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.tab.MyFragment;
import com.norveren.business.tab.OrderFragment;
import com.norveren.business.tab.ShopFragment;
import com.norveren.business.util.OnClickUtil;

public class HomeActivity extends BaseActivity {

	/**
	 * Time of the last back press that only showed the exit hint; it is 0 until the first press.
	 */
	private long lastBackTime;
	private LinearLayout ll_shop;
	private ImageView iv_shop;
	private TextView tv_shop;
	private LinearLayout ll_order;
	private ImageView iv_order;
	private TextView tv_order;
	private RelativeLayout rl_my;
	private ImageView iv_my;
	private TextView tv_my;
	/**
	 * Guide overlay stubs. setVisibility(VISIBLE) inflates them, and only after that can the ids
	 * inside them (rl_root_N, iv_already_know_N) be found.
	 */
	private ViewStub view_stub_complete_data;
	private ViewStub view_stub_shop_bind;
	private ViewStub view_stub_my_bind;

	private FragmentManager fManager;
	private ShopFragment shopFragment;
	private OrderFragment orderFragment;
	private MyFragment myFragment;

	/**
	 * 0 is shop, 1 is order and 2 is my. It starts at 0 to match the fragment added in setViews.
	 */
	private int mCurrentIndex = 0;

	@Override
	protected int findContentView() {
		return R.layout.activity_home;
	}

	@Override
	protected void findViews() {
		ll_shop = findAndCastView(R.id.ll_shop);
		iv_shop = findAndCastView(R.id.iv_shop);
		tv_shop = findAndCastView(R.id.tv_shop);
		ll_order = findAndCastView(R.id.ll_order);
		iv_order = findAndCastView(R.id.iv_order);
		tv_order = findAndCastView(R.id.tv_order);
		rl_my = findAndCastView(R.id.rl_my);
		iv_my = findAndCastView(R.id.iv_my);
		tv_my = findAndCastView(R.id.tv_my);

		view_stub_complete_data = findAndCastView(R.id.view_tip_complete_data);
		view_stub_shop_bind = findAndCastView(R.id.view_tip_bind_zfb_shop);
		view_stub_my_bind = findAndCastView(R.id.view_tip_bind_zfb_my);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		fManager = getSupportFragmentManager();
		shopFragment = new ShopFragment();
		// Only the shop fragment goes in at start. Later tabs are added on top of it and toggled
		// with show and hide.
		fManager.beginTransaction().replace(R.id.fl_container, shopFragment).commit();
	}

	@Override
	protected void registerListeners() {
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!OnClickUtil.isTooFast()) {
					switch (v.getId()) {
					case R.id.ll_shop:
						switchFragment(0);
						break;
					case R.id.ll_order:
						switchFragment(1);
						break;
					case R.id.rl_my:
						switchFragment(2);
						break;
					default:
						break;
					}
				}
			}
		};
		ll_shop.setOnClickListener(listener);
		ll_order.setOnClickListener(listener);
		rl_my.setOnClickListener(listener);
	}

	@Override
	protected void doOtherEvents() {
		hasFragment = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shown only when no address is stored and tip1 is still set. The flag is cleared first,
		// so a later onResume won't show the overlay again.
		if (PrefersConfig.getInstance().getAddress().isEmpty() && PrefersConfig.getInstance().getTip1()) {
			PrefersConfig.getInstance().setTip1(false);
			view_stub_complete_data.setVisibility(View.VISIBLE);
			final RelativeLayout rl_root = findAndCastView(R.id.rl_root_1);
			final ImageView iv1 = findAndCastView(R.id.iv_tip_1);
			final ImageView iv2 = findAndCastView(R.id.iv_tip_2);
			final ImageView iv_already_know = findAndCastView(R.id.iv_already_know_1);
			// Each tap on the overlay root reveals the next hint: iv1 first, then iv2 only if
			// hasShelf is false, then the "already know" button. Tapping that button hides the
			// overlay. When there is a shelf, the second tap skips iv2 and shows the button.
			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_root_1:
						if (iv1.getVisibility() == View.INVISIBLE) {
							iv1.setVisibility(View.VISIBLE);
						} else if (iv2.getVisibility() == View.INVISIBLE && !BaseApplication.getInstance().hasShelf()) {
							iv2.setVisibility(View.VISIBLE);
						} else {
							if (iv_already_know.getVisibility() == View.INVISIBLE) {
								iv_already_know.setVisibility(View.VISIBLE);
							}
						}
						break;
					case R.id.iv_already_know_1:
						rl_root.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
					}
				}
			};
			rl_root.setOnClickListener(listener);
			iv_already_know.setOnClickListener(listener);
		}
	}

	@Override
	public void onBackPressed() {
		// The first press only records the time and shows the hint. A press under 3000 ms later
		// clears the image cache and exits.
		if (System.currentTimeMillis() - lastBackTime < 3000) {
			ImageLoader.getInstance().clearCache();
			super.onBackPressed();
		} else {
			showToast("再次点击退出");
			lastBackTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A "refresh_order" extra moves to the order tab and asks it to switch to deliveries and
		// refresh.
		if (intent.getBooleanExtra("refresh_order", false)) {
			switchToOrder();
		}
	}

	@Override
	public void sync(SyncBundle bundle) {
		// After a product is put on the shelf, the bind overlay is shown once, and only if tip2 is
		// set and no ZFB account is stored.
		if (bundle.getType() == SyncBundle.TYPE_MODIFY_PRODUCT_INFO) {
			if (SyncBundle.PRODUCT_ON_SHELF.equals(bundle.getString(SyncBundle.KEY_PRODUCT_ACTION))) {
				if (PrefersConfig.getInstance().getTip2() && PrefersConfig.getInstance().getZFBAccount().isEmpty()) {
					PrefersConfig.getInstance().setTip2(false);
					view_stub_shop_bind.setVisibility(View.VISIBLE);
					final ImageView iv_already_know = findAndCastView(R.id.iv_already_know_2);
					final View view_root = findAndCastView(R.id.rl_root_2);
					OnClickListener listener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.iv_already_know_2:
								view_root.setVisibility(View.INVISIBLE);
								break;
							default:
								break;
							}
						}
					};
					iv_already_know.setOnClickListener(listener);
					view_root.setOnClickListener(listener);
				}
			}
		}
	}

	@SuppressLint("CommitTransaction")
	private void switchFragment(int index) {
		// Choosing the tab that is already current does nothing.
		if (index != mCurrentIndex) {
			FragmentTransaction ft = fManager.beginTransaction();
			switch (index) {
			case 0:
				iv_shop.setImageResource(R.drawable.navigate_myshop_checked);
				tv_shop.setTextColor(getResources().getColor(R.color.text_green));
				ft.show(shopFragment);
				shopFragment.setForeground(true);
				break;
			case 1:
				iv_order.setImageResource(R.drawable.navigate_myorder_checked);
				tv_order.setTextColor(getResources().getColor(R.color.text_green));
				// The first time this tab is chosen, the fragment is added (which makes it
				// visible) instead of shown, and setForeground isn't called in that branch.
				if (orderFragment == null) {
					orderFragment = new OrderFragment();
					ft.add(R.id.fl_container, orderFragment);
				} else {
					ft.show(orderFragment);
					orderFragment.setForeground(true);
				}
				break;
			case 2:
				iv_my.setImageResource(R.drawable.navigate_myself_checked);
				tv_my.setTextColor(getResources().getColor(R.color.text_green));
				if (myFragment == null) {
					myFragment = new MyFragment();
					ft.add(R.id.fl_container, myFragment);
					// Posted so the tip runs on a later pass of the UI queue, after this method
					// has committed the transaction.
					ll_shop.post(new Runnable() {

						@Override
						public void run() {
							showBindZfbTip();
						}
					});
				} else {
					ft.show(myFragment);
					myFragment.setForeground(true);
				}
				break;
			default:
				break;
			}
			// Hides the old tab. Cases 1 and 2 need their fragment to exist, which holds because
			// mCurrentIndex only becomes 1 or 2 after that fragment has been created.
			switch (mCurrentIndex) {
			case 0:
				iv_shop.setImageResource(R.drawable.navigate_myshop_unchecked);
				tv_shop.setTextColor(getResources().getColor(R.color.text_light_1));
				ft.hide(shopFragment);
				shopFragment.setForeground(false);
				break;
			case 1:
				iv_order.setImageResource(R.drawable.navigate_myorder_unchecked);
				tv_order.setTextColor(getResources().getColor(R.color.text_light_1));
				ft.hide(orderFragment);
				orderFragment.setForeground(false);
				break;
			case 2:
				iv_my.setImageResource(R.drawable.navigate_myself_unchecked);
				tv_my.setTextColor(getResources().getColor(R.color.text_light_1));
				ft.hide(myFragment);
				myFragment.setForeground(false);
				break;
			default:
				break;
			}
			ft.commit();
			mCurrentIndex = index;
		}
	}

	public void switchToOrder() {
		switchFragment(1);
		// orderFragment is set by this point: switchFragment(1) creates it when it is missing, and
		// it already exists when the current tab is 1. The call is posted so that it runs after
		// the switch.
		ll_shop.post(new Runnable() {

			@Override
			public void run() {
				orderFragment.switchToDeliveryAndRefresh();
			}
		});
	}

	/**
	 * Called the first time the my tab is created, and acts only if no ZFB account is stored and
	 * tip3 is set. Unlike the other overlays, this one is removed with GONE rather than INVISIBLE.
	 */
	private void showBindZfbTip() {
		if (PrefersConfig.getInstance().getZFBAccount().isEmpty() && PrefersConfig.getInstance().getTip3()) {
			PrefersConfig.getInstance().setTip3(false);
			view_stub_my_bind.setVisibility(View.VISIBLE);
			final ImageView iv_already_know = findAndCastView(R.id.iv_already_know_3);
			final View view_root = findAndCastView(R.id.rl_root_3);
			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.iv_already_know_3:
						view_root.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				}
			};
			view_root.setOnClickListener(listener);
			iv_already_know.setOnClickListener(listener);
		}
	}
}
