package com.norveren.business.manager;

import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.SyncBundle;

import java.util.Stack;

public class MyActivityManager {
	private static MyActivityManager instance;// singleton
	private Stack<BaseActivity> mStack;

	public static MyActivityManager getInstance() {
		if (instance == null) {
			instance = new MyActivityManager();
		}
		return instance;
	}

	private MyActivityManager() {
		mStack = new Stack<BaseActivity>();
	}

	public void addActivity(BaseActivity activity) {
		mStack.add(activity);
	}

	public void removeActivity(BaseActivity activity) {
		mStack.remove(activity);
	}

	/**
	 * The most recently created activity still alive, or null when there is none.
	 */
	public BaseActivity getCurrActivity() {
		return mStack.isEmpty() ? null : mStack.lastElement();
	}

	/**
	 * Finishes every activity of exactly this class; each removes itself later in onDestroy.
	 */
	public void finishActivity(Class<?> cls) {
		for (BaseActivity activity : mStack) {
			if (activity.getClass().equals(cls)) {
				activity.finish();
			}
		}
	}

	public void sync(SyncBundle sb) {
		for (BaseActivity activity : mStack) {
			activity.sync(sb);
		}
	}
}
