/*
 * Base fragment that inflates its layout and runs setup hooks in the same order as the activity.
 * It records its host as a BaseActivity, registers with MyFragmentManager from attach to detach,
 * and tracks foreground state. Unlike the activity, it always reports page start and end to
 * MobclickAgent.
 */
package com.norveren.business.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norveren.business.entry.SyncBundle;
import com.norveren.business.manager.MyFragmentManager;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

    protected boolean hasReleased = false;

    public boolean isForeground;
    protected BaseActivity mActivity;
    private View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        mActivity = (BaseActivity) activity;
        MyFragmentManager.getInstance().add(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyFragmentManager.getInstance().remove(this);
    }

    @Override
    public void onStart() {
        isForeground = true;
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the view itself. The hooks run after
        // inflation, so findAndCastView works inside them.
        mRootView = inflater.inflate(getRootView(), container, false);

        findViews();
        setViews();
        registerListeners();
        doOtherEvents();
        return mRootView;
    }

    protected abstract int getRootView();

    protected abstract void findViews();

    protected abstract void setViews();

    protected abstract void registerListeners();

    @SuppressWarnings("unchecked")
    protected <T extends View> T findAndCastView(int resId) {
        // Works only after onCreateView has set mRootView; called earlier, mRootView is null.
        return (T) mRootView.findViewById(resId);
    }

    protected abstract void doOtherEvents();

    @Override
    public void onResume() {
        // Always reported here; an activity hosting fragments sets hasFragment to avoid a second
        // page report.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onStop() {
        isForeground = false;
        super.onStop();
    }

    public boolean isForeground() {
        return isForeground;
    }

    /**
     * Lets callers override the flag between onStart and onStop.
     */
    public void setForeground(boolean mIsForeground) {
        isForeground = mIsForeground;
    }

    /*************************
     * 传递刷新信息
     *************************/
    public void sync(SyncBundle bundle) {
    }

}
