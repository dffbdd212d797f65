package com.norveren.business.manager;

import com.norveren.business.base.BaseFragment;
import com.norveren.business.entry.SyncBundle;

import java.util.Iterator;
import java.util.Stack;

public class MyFragmentManager {
	private static MyFragmentManager instance;// singleton
	private Stack<BaseFragment> mStack;

	public static MyFragmentManager getInstance() {
		if (instance == null) {
			instance = new MyFragmentManager();
		}
		return instance;
	}

	private MyFragmentManager() {
		mStack = new Stack<BaseFragment>();
	}

	public void add(BaseFragment mFragment) {
		mStack.add(mFragment);
	}

	public void remove(BaseFragment mFragment) {
		mStack.remove(mFragment);
	}

	public BaseFragment getCurrFragment() {
		// Throws NoSuchElementException when no fragment has been added yet.
		return mStack.lastElement();
	}

	/**
	 * Matches the exact class only, so subclasses of cls are skipped. Iteration runs from the
	 * oldest entry, so the earliest added match wins.
	 */
	public BaseFragment get(Class<?> cls) {
		BaseFragment fragment = null;
		Iterator<BaseFragment> iterator = mStack.iterator();
		while (iterator.hasNext()) {
			fragment = iterator.next();
			if (fragment.getClass().equals(cls)) {
				return fragment;
			}
		}
		return null;
	}

	public void sync(SyncBundle sb) {
		// Fragments are synced in the order they were added, bottom of the stack first.
		for (BaseFragment fragment : mStack) {
			fragment.sync(sb);
		}
	}
}
