package com.norveren.business.widget.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 包住一个列表：列表在顶部时下拉刷新，在底部时上拉加载更多
 */
public class AbPullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(AbPullToRefreshView view);
	}

	public interface OnFooterLoadListener {
		void onFooterLoad(AbPullToRefreshView view);
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private LinearLayout mHeaderView, mFooterView;
	private AdapterView<?> mAdapterView;
	private OnHeaderRefreshListener mHeaderListener;
	private OnFooterLoadListener mFooterListener;
	private boolean mLoadMoreEnable = true;
	private boolean mRefreshing, mLoading;
	private int mPullState = PULL_NONE;
	private int mBarHeight, mTouchSlop;
	private float mDownX, mDownY;

	public AbPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mBarHeight = (int) (50 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = createBar();
		addView(mHeaderView);
	}

	private LinearLayout createBar() {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setGravity(Gravity.CENTER);
		bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(GONE);
		bar.addView(progressBar);
		bar.addView(new TextView(getContext()));
		return bar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
				// 列表占去头尾之外的高度
				LayoutParams lp = (LayoutParams) mAdapterView.getLayoutParams();
				lp.height = 0;
				lp.weight = 1;
			}
		}
		mFooterView = createBar();
		addView(mFooterView);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mHeaderListener = listener;
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		mFooterListener = listener;
	}

	public void setLoadMoreEnable(boolean enable) {
		mLoadMoreEnable = enable;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * 显示刷新中的头部并回调刷新；正在刷新或加载时忽略
	 */
	public void headerRefreshing() {
		if (mRefreshing || mLoading) {
			return;
		}
		mRefreshing = true;
		setBar(mHeaderView, mBarHeight, "正在刷新...", true);
		if (mHeaderListener != null) {
			mHeaderListener.onHeaderRefresh(this);
		}
	}

	private void footerLoading() {
		mLoading = true;
		setBar(mFooterView, mBarHeight, "正在加载...", true);
		if (mFooterListener != null) {
			mFooterListener.onFooterLoad(this);
		}
	}

	public void onHeaderRefreshFinish() {
		mRefreshing = false;
		setBar(mHeaderView, 0, "", false);
	}

	public void onFooterLoadFinish() {
		mLoading = false;
		setBar(mFooterView, 0, "", false);
	}

	private void setBar(LinearLayout bar, int height, String text, boolean busy) {
		bar.getLayoutParams().height = height;
		bar.getChildAt(0).setVisibility(busy ? VISIBLE : GONE);
		((TextView) bar.getChildAt(1)).setText(text);
		bar.requestLayout();
	}

	private boolean isAtTop() {
		View first = mAdapterView.getChildAt(0);
		return first == null || (mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= mAdapterView.getPaddingTop());
	}

	private boolean isAtBottom() {
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		return last != null && mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPullState = PULL_NONE;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && !mLoading && mAdapterView != null) {
			float dy = ev.getY() - mDownY;
			if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
				if (dy > 0 && isAtTop()) {
					mPullState = PULL_DOWN;
				} else if (dy < 0 && mLoadMoreEnable && isAtBottom()) {
					mPullState = PULL_UP;
				}
			}
		}
		return mPullState != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPullState == PULL_NONE) {
			return false;
		}
		// 拉动距离的一半作为头尾高度
		int distance = (int) Math.abs(ev.getY() - mDownY) / 2;
		boolean down = mPullState == PULL_DOWN;
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			String text = distance >= mBarHeight ? (down ? "松开刷新" : "松开加载更多") : (down ? "下拉刷新" : "上拉加载更多");
			setBar(down ? mHeaderView : mFooterView, distance, text, false);
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			mPullState = PULL_NONE;
			if (ev.getAction() == MotionEvent.ACTION_UP && distance >= mBarHeight) {
				if (down) {
					headerRefreshing();
				} else {
					footerLoading();
				}
			} else {
				setBar(down ? mHeaderView : mFooterView, 0, "", false);
			}
		}
		return true;
	}
}
