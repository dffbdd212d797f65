package com.norveren.business.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 在touchView上向右滑动超过三分之一宽度时整体滑出，否则弹回；scrollOrigin()滑回原位
 */
public class SildingFinishLayout extends RelativeLayout {

	private View mTouchView;
	private Scroller mScroller;
	private int mTouchSlop;
	private float mDownX, mDownY;

	public SildingFinishLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SildingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setTouchView(View touchView) {
		mTouchView = touchView;
	}

	public void scrollOrigin() {
		startScroll(-getScrollX());
	}

	private void startScroll(int dx) {
		mScroller.abortAnimation();
		mScroller.startScroll(getScrollX(), 0, dx, 0);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			Rect rect = new Rect();
			if (mTouchView == null || !mTouchView.getGlobalVisibleRect(rect) || !rect.contains((int) mDownX, (int) mDownY)) {
				mDownX = Float.MAX_VALUE;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = ev.getRawX() - mDownX;
			return dx > mTouchSlop && dx > Math.abs(ev.getRawY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 只处理拦截下来的横向滑动
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			return false;
		}
		int dx = (int) Math.max(ev.getRawX() - mDownX, 0);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			scrollTo(-dx, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startScroll(dx > getWidth() / 3 ? -getWidth() - getScrollX() : -getScrollX());
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
