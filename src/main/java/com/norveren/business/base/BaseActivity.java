/*
 * Base activity for the app's screens. It locks portrait orientation and keeps the keyboard
 * hidden. It runs subclass setup hooks in a fixed order, then registers the activity with
 * MyActivityManager until onDestroy. It tracks whether the activity is visible so toasts show only
 * then, reports page views to MobclickAgent, and keeps at most one progress dialog. It also shows
 * a new-order popup that hides itself five seconds after the latest call.
 */
package com.norveren.business.base;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.norveren.business.entry.SyncBundle;
import com.norveren.business.image.ImgViewKeeper;
import com.norveren.business.manager.MyActivityManager;
import com.norveren.business.widget.pop.NewOrderPop;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * When true, onResume and onPause skip the page start and end reports, leaving only the
     * session calls.
     */
    protected boolean hasFragment;
    protected boolean hasReleased = false;
    /**
     * Set true in onStart and false in onStop; showToast drops messages while it is false.
     */
    public boolean isForeground;

    private ImgViewKeeper mKeeper;
    private ProgressDialog mProgressDialog;

    private Handler mPopHandler;
    private static final int MSG_HIDE_POP = 600;
    /**
     * Delay in milliseconds before the pending hide message dismisses the new-order popup: 5 *
     * 1000 = 5000.
     */
    private static final int HIDE_DELAY_TIME = 5 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //强制收起键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A layout id of 0 means the subclass sets its content itself. findContentView is called
        // twice, so it should return the same value each time.
        if (findContentView() != 0) {
            setContentView(findContentView());
        }

        // Hooks run after the content view is set so findViewById can resolve views. Listeners are
        // registered after views are configured.
        findViews();
        setViews(savedInstanceState);
        registerListeners();
        doOtherEvents();

        MyActivityManager.getInstance().addActivity(this);
    }

    protected abstract int findContentView();

    protected abstract void findViews();

    protected abstract void setViews(Bundle savedInstanceState);

    protected abstract void registerListeners();

    protected abstract void doOtherEvents();

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
    }

    @Override
    protected void onResume() {
        if (!hasFragment) {
            MobclickAgent.onPageStart(this.getClass().getSimpleName());
        }
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (!hasFragment) {
            MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        }
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        isForeground = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The pending hide message must be removed before mOrderPop is cleared below; otherwise
        // handleMessage would later call dismiss on a null popup.
        if (mPopHandler != null) {
            mPopHandler.removeMessages(MSG_HIDE_POP);
            mPopHandler = null;
        }
        if (mOrderPop != null && mOrderPop.isShowing()) {
            mOrderPop.dismiss();
        }
        mOrderPop = null;

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // The keeper is told to drop its references but is not set to null.
        if (mKeeper != null) {
            mKeeper.removeReference();
        }

        MyActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /********************
     * 工具类
     ********************/
    public void sync(SyncBundle bundle) {
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findAndCastView(int resId) {
        return (T) findViewById(resId);
    }

    public void showToast(String showText) {
        if (isForeground) {
            Toast.makeText(this, showText, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int stringResId) {
        showToast(getString(stringResId));
    }

    /**
     * At most one dialog exists. The first call creates, configures and shows it; later calls only
     * replace its message. The dialog cannot be cancelled by the user, so removeProgressDialog or
     * onDestroy must close it.
     */
    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
        mProgressDialog.setMessage(message);
    }

    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    public void removeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Created lazily on first request and released in onDestroy.
     */
    public ImgViewKeeper getKeeper() {
        if (mKeeper == null) {
            mKeeper = new ImgViewKeeper();
        }
        return mKeeper;
    }

    /********************
     * 弹窗
     ********************/
    private NewOrderPop mOrderPop;

    /**
     * Each call restarts the five-second hide timer. For example, a call at 0 s shows the popup
     * and schedules a hide at 5 s; a second call at 3 s removes that message and posts a new one,
     * so the popup hides at 8 s.
     */
    public void showNewOrderPop() {
        if (mPopHandler == null) {
            mPopHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    mOrderPop.dismiss();
                }
            };
        }
        if (mOrderPop == null) {
            mOrderPop = new NewOrderPop(this);
        }
        if (mOrderPop.isShowing()) {
            mPopHandler.removeMessages(MSG_HIDE_POP);
        } else {
            // Anchors to the first child of the content frame, so the content view must already be
            // set.
            mOrderPop.showAtLocation(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), Gravity.BOTTOM, 0, 0);
        }
        mPopHandler.sendEmptyMessageDelayed(MSG_HIDE_POP, HIDE_DELAY_TIME);
    }

}
