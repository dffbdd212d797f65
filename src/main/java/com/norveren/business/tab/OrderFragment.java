/*
 * Shows orders in five swipeable pages, each an OrderTab listing one order status, above a row of
 * five titles with a sliding underline. A title tap or a swipe selects a page. The page-change
 * listener then recolours the titles, animates the underline and lets the new tab load if it is
 * empty. mCurrIndex, shared by that listener and switchTitleStyle, records the selected page. sync
 * and switchToDeliveryAndRefresh let outside code force particular tabs to reload.
 */
package com.norveren.business.tab;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseFragment;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

public class OrderFragment extends BaseFragment {

	// 待发货，待收货，退货/售后，完成，全部， 共五个
	private ImageView iv_select_line;

	private ViewPager view_pager;

	private OrderTab[] tabs;
	private int mCurrIndex = 0;

	private TextView[] tvStateTitles;

	@Override
	protected int getRootView() {
		return R.layout.fragment_order;
	}

	@Override
	protected void findViews() {
		iv_select_line = findAndCastView(R.id.iv_select_line);
		view_pager = findAndCastView(R.id.view_pager);

		// The array order must match page indices 0–4 and the click cases below, because
		// switchTitleStyle indexes it by page position.
		tvStateTitles = new TextView[] { findAndCastView(R.id.tv_wait_delivery),
				findAndCastView(R.id.tv_wait_receive), findAndCastView(R.id.tv_after_sale),
				findAndCastView(R.id.tv_finish), findAndCastView(R.id.tv_all) };
	}

	@Override
	protected void setViews() {
		ViewGroup.LayoutParams layoutParams = iv_select_line.getLayoutParams();
		// The underline spans one of five equal slots. For example, a 1080 px screen gives 216 px.
		layoutParams.width = (int) (DisplayUtil.screenWPx() / 5F);
		iv_select_line.setLayoutParams(layoutParams);

		tabs = new OrderTab[] { new OrderTab(mActivity, view_pager, 0), new OrderTab(mActivity, view_pager, 1),
				new OrderTab(mActivity, view_pager, 2), new OrderTab(mActivity, view_pager, 3),
				new OrderTab(mActivity, view_pager, 4) };
		// Each page view is built once and reused. destroyItem only detaches it, so a page's list
		// and adapter survive being removed.
		final View[] views = new View[] { tabs[0].getView(), tabs[1].getView(), tabs[2].getView(), tabs[3].getView(),
				tabs[4].getView() };

		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(views[position]);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = views[position];
				container.addView(view);
				return view;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return 5;
			}
		};
		// A limit of 4 with 5 pages keeps every page attached around any selection, so no page
		// view is dropped while swiping.
		view_pager.setOffscreenPageLimit(4);
		view_pager.setAdapter(adapter);
	}

	@Override
	protected void registerListeners() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_wait_delivery:
					view_pager.setCurrentItem(0);
					break;
				case R.id.tv_wait_receive:
					view_pager.setCurrentItem(1);
					break;
				case R.id.tv_after_sale:
					view_pager.setCurrentItem(2);
					break;
				case R.id.tv_finish:
					view_pager.setCurrentItem(3);
					break;
				case R.id.tv_all:
					view_pager.setCurrentItem(4);
					break;
				default:
					break;
				}
			}
		};
		for (TextView tv : tvStateTitles) {
			tv.setOnClickListener(listener);
		}

		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Reselecting the current page is ignored, which avoids a zero-length animation
				// and a duplicate refresh check.
				if (position != mCurrIndex) {
					// 切换页面
					switchTitleStyle(position);
					tabs[position].judgeRefresh();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	@Override
	protected void doOtherEvents() {
		// Only the first tab loads at start. It is the initial page with mCurrIndex 0, so no
		// page-selected event fires for it, and the other tabs load on first selection.
		tabs[0].judgeRefresh();
	}

	@Override
	public void sync(SyncBundle bundle) {
		if (bundle.getType() == SyncBundle.TYPE_ORDER_STATUS_CHANGE) {
			// Old "2" is the code tab 0 requests and new "3" is the code tab 1 requests. Such a
			// change therefore alters both lists and the all-orders tab 4, while other transitions
			// refresh nothing.
			if (bundle.getString(SyncBundle.KEY_ORDER_OLD_STATUS).equals("2")
					&& bundle.getString(SyncBundle.KEY_ORDER_NEW_STATUS).equals("3")) {
				tabs[0].justRefresh();
				tabs[1].justRefresh();
				tabs[4].justRefresh();
			}
		}
	}

	private void switchTitleStyle(int index) {
		MobclickAgent.onEvent(mActivity, "order_tab_" + index);

		tvStateTitles[mCurrIndex].setTextColor(getResources().getColor(R.color.text_dark_1));
		tvStateTitles[index].setTextColor(getResources().getColor(R.color.text_brown));

		float offset = DisplayUtil.screenWPx() / 5.0F;
		// The animation runs from the old slot to the new one. Going from 1 to 3 on a 1080 px
		// screen translates x from 216 to 648. setFillAfter keeps the line there, because its
		// layout position never moves.
		Animation animation = new TranslateAnimation(mCurrIndex * offset, index * offset, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);

		iv_select_line.startAnimation(animation);
		// The index is updated only after the animation is built, so its start point uses the old
		// slot.
		mCurrIndex = index;
	}

	public void switchToDeliveryAndRefresh() {
		view_pager.setCurrentItem(0);
		// justRefresh reloads tab 0 even when it already holds data, which judgeRefresh would
		// skip.
		tabs[0].justRefresh();
	}
}
