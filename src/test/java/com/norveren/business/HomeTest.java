/*
 * Robolectric tests of the home screen, each starting signed in through Phone's helpers. Tapping
 * the three bottom tabs swaps icons, label colours and which page's views are shown. Back presses
 * timed across the double-press window either toast or finish. The first-run overlays appear only
 * until dismissed, or not at all once an address and ZFB account are stored. assertTab reads the
 * icon's resource id through Robolectric's shadow, and later advances both the scheduler and real
 * time.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norveren.business.activity.HomeActivity;
import com.norveren.business.base.BaseApplication;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J4: the home tabs, leaving by back, and the first-run tips. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by each test so that assertTab can look up its views.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        signedIn();
    }

    @Test
    public void tabsSwitchWithTheirIconsAndBackTwiceLeaves() throws Exception {
        home = start(HomeActivity.class);
        click(home, R.id.ll_order);
        assertTab(R.id.iv_order, R.id.tv_order, R.drawable.navigate_myorder_checked, R.color.text_green);
        assertTab(R.id.iv_shop, R.id.tv_shop, R.drawable.navigate_myshop_unchecked, R.color.text_light_1);
        assertTrue(home.findViewById(R.id.tv_wait_delivery).isShown());
        assertFalse(home.findViewById(R.id.tv_use_guide).isShown());
        click(home, R.id.rl_my);
        assertTab(R.id.iv_my, R.id.tv_my, R.drawable.navigate_myself_checked, R.color.text_green);
        assertTab(R.id.iv_order, R.id.tv_order, R.drawable.navigate_myorder_unchecked, R.color.text_light_1);
        assertTrue(home.findViewById(R.id.rl_zfb).isShown());
        assertFalse(home.findViewById(R.id.tv_wait_delivery).isShown());
        click(home, R.id.ll_shop);
        assertTab(R.id.iv_shop, R.id.tv_shop, R.drawable.navigate_myshop_checked, R.color.text_green);
        assertTab(R.id.iv_my, R.id.tv_my, R.drawable.navigate_myself_unchecked, R.color.text_light_1);
        assertTrue(home.findViewById(R.id.tv_use_guide).isShown());
        assertFalse(home.findViewById(R.id.rl_zfb).isShown());

        // The first press only toasts. After 3100 ms, beyond the window, a second press toasts
        // again (the count rises by one) and does not finish. A third press 2500 ms later, within
        // the window since the second press, finishes.
        home.onBackPressed();
        assertEquals("再次点击退出", toast());
        later(3100);
        // Counted here so that the next assertion sees exactly one new toast.
        int toasts = ShadowToast.shownToastCount();
        home.onBackPressed();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(home.isFinishing());
        later(2500);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void firstRunTipsShowOnceEach() throws Exception {
        home = start(HomeActivity.class);
        View tip = home.findViewById(R.id.rl_root_1);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip is visible at once but is tapped only after hasShelf() holds.
        waitFor(() -> BaseApplication.getInstance().hasShelf());
        click(tip);
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_tip_1).getVisibility());
        click(tip);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.iv_tip_2).getVisibility());
        click(home, R.id.iv_already_know_1);
        assertEquals(View.INVISIBLE, tip.getVisibility());
        // Opening the my tab brings up the third overlay, which is checked after idle(100) lets
        // the switch settle.
        click(home, R.id.rl_my);
        idle(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_root_3).getVisibility());
        click(home, R.id.iv_already_know_3);
        assertEquals(View.GONE, home.findViewById(R.id.rl_root_3).getVisibility());
        leave(home);
        // The address is cleared before the second start, so the missing tips then come from their
        // dismissal and not from a stored address.
        PrefersConfig.getInstance().setAddress("");

        home = start(HomeActivity.class);
        click(home, R.id.rl_my);
        idle(100);
        // assertNull rather than a visibility check: dismissed overlays are not in the view tree
        // at all.
        assertNull(home.findViewById(R.id.rl_root_1));
        assertNull(home.findViewById(R.id.rl_root_3));
    }

    @Test
    public void noTipsOnceAddressAndPayoutAccountAreSet() throws Exception {
        // With the address and ZFB account stored before start, neither overlay is added, even on
        // a first run.
        PrefersConfig.getInstance().setAddress("杭州市西湖区");
        PrefersConfig.getInstance().setZFBAccount("seller@example.com");
        home = start(HomeActivity.class);
        click(home, R.id.rl_my);
        idle(100);
        assertNull(home.findViewById(R.id.rl_root_1));
        assertNull(home.findViewById(R.id.rl_root_3));
    }

    /** HomeActivity's 3 s back window runs on the wall clock: both clocks move on. */
    private static void later(long millis) throws Exception {
        idle(millis);
        Thread.sleep(millis);
    }

    /**
     * Compares the icon's source resource id through its shadow, and the label's current colour
     * with the resolved colour resource.
     */
    private void assertTab(int icon, int label, int drawable, int colour) {
        ImageView iv = home.findViewById(icon);
        assertEquals(drawable, shadowOf(iv.getDrawable()).getCreatedFromResId());
        assertEquals(home.getColor(colour), ((TextView) home.findViewById(label)).getCurrentTextColor());
    }
}
