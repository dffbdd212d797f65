/*
 * Drives the app's new-order push path under Robolectric by broadcasting the push SDK's message
 * action to the app and checking what the signed-in seller sees. push() is the single entry point
 * every test uses. setUp signs in first and keeps a shadow of the notification manager, so each
 * test can count and inspect what the app posts. In front, a push shows a popup window and posts
 * nothing. Behind, it posts notification 1 according to the push settings, and with push turned
 * off it does neither.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.WelcomeActivity;
import com.norveren.business.entry.OrderInfo;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** J20: a new-order push reaching the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    /**
     * Taken from the notification service in setUp, so size() and getNotification(id) see every
     * notification the app posts during a test.
     */
    private ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        signedIn();
        app = RuntimeEnvironment.getApplication();
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void push() throws InterruptedException {
        // Category and package are both set to the app's own package so the broadcast goes to the
        // app's receiver for this action; the idle afterwards gives the receiver time to act
        // before the caller asserts.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()));
        idle(100);
    }

    @Test
    public void inFrontThePopOpensTheDeliveryList() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // These two clicks move the order pager to page 3, so the later return to page 0 proves
        // that the popup's intent switched pages rather than the pager starting there.
        click(home.get(), R.id.ll_order);
        click(home.get(), R.id.tv_finish);
        ViewPager pager = home.get().findViewById(R.id.view_pager);
        assertEquals(3, pager.getCurrentItem());
        push();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // The popup must close by itself within 5000 ms; the second push then shows the same
        // PopupWindow instance again, which is why pop is not fetched anew.
        idle(5000);
        assertFalse(pop.isShowing());
        push();
        assertTrue(pop.isShowing());
        // While the app is in front, no notification is posted, even after two pushes.
        assertEquals(0, notes.size());
        pop.getContentView().performClick();
        idle(100);
        assertFalse(pop.isShowing());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // The started intent is delivered to the running home activity as a new intent; the pager
        // must then land on page 0 with the waiting-delivery tab coloured text_brown.
        home.newIntent(open);
        idle(100);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(app.getResources().getColor(R.color.text_brown),
                ((TextView) home.get().findViewById(R.id.tv_wait_delivery)).getCurrentTextColor());
        ListView list = pager.getChildAt(0).findViewById(R.id.list_view);
        // The list loads asynchronously, so it is polled until it has rows; every row must then
        // carry order status "2".
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals("2", ((OrderInfo) list.getItemAtPosition(i)).getOrderStatus());
        }
    }

    @Test
    public void behindANotificationFollowsTheSettings() throws Exception {
        // Starting and then leaving the home activity puts the app in the background before the
        // push arrives.
        leave(start(HomeActivity.class));
        push();
        assertNull(shadowOf(app).getLatestPopupWindow());
        // Notification id 1 must show the new-order ticker, use sound, vibration and lights, and
        // open WelcomeActivity when tapped.
        Notification note = notes.getNotification(1);
        assertEquals("您有一条新订单", note.tickerText.toString());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                note.defaults);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        PrefersConfig.getInstance().setPushSound(false);
        push();
        // With sound off, the next push replaces notification 1 instead of adding a second one,
        // and its defaults lose only DEFAULT_SOUND.
        assertEquals(1, notes.size());
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notes.getNotification(1).defaults);
    }

    @Test
    public void nothingWhilePushIsOff() throws Exception {
        // Turning push off before the activity starts means neither the in-front popup nor the
        // background notification appears.
        PrefersConfig.getInstance().setPush(false);
        HomeActivity home = start(HomeActivity.class);
        push();
        assertNull(shadowOf(app).getLatestPopupWindow());
        leave(home);
        push();
        assertEquals(0, notes.size());
    }
}
