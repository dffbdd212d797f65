/*
 * Drives the payout-account screen end to end under Robolectric. Each test registers a fresh
 * seller, opens BindZFBActivity from HomeActivity's my tab through open(), then checks both
 * screens and the backend replacement's record for that seller. The field home is set by open()
 * and read afterwards, because the payout row on the home screen shows the account and its review
 * state once the bind screen saves or loads.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.norveren.business.activity.BindZFBActivity;
import com.norveren.business.activity.HomeActivity;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** J18: the payout account, from the my tab; on a seller of its own. */
@RunWith(RobolectricTestRunner.class)
public class PayoutTest {

    /**
     * A number of its own rather than Phone.SELLER, so the seller record read in the first test
     * was made by this test's registration, not by the seed data.
     */
    private static final String PHONE = "13600180001";
    /**
     * Set by each open() call; read only after open(), for the payout row left behind the bind
     * screen.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Runs before any screen starts, so the backend address property is already set when the
        // app makes its first call.
        signedInAs(PHONE);
    }

    @Test
    public void accountSubmittedForReview() throws Exception {
        BindZFBActivity bind = open();
        type(bind, R.id.et_nick, "tea@example.com");
        type(bind, R.id.et_name, "张三");
        // With both fields filled, save must toast, finish the bind screen and store account, name
        // and a tradeAccountStatus of 0 on the seller record.
        click(bind, R.id.tv_save);
        assertEquals("提交成功，等待后台审核", toast());
        assertTrue(bind.isFinishing());
        JsonObject seller = server().seller(PHONE);
        assertEquals("tea@example.com", seller.get("tradeAccount").getAsString());
        assertEquals("张三", seller.get("tradeAccountName").getAsString());
        assertEquals("0", seller.get("tradeAccountStatus").getAsString());
        // home was not restarted, so these checks show that its payout row is refreshed in place
        // after the bind screen finishes.
        assertEquals("tea@example.com", text(home, R.id.tv_zfb));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_check).getVisibility());
        assertEquals("审核中", text(home, R.id.tv_check));
    }

    @Test
    public void emptyAccountOrNameIsRefused() throws Exception {
        BindZFBActivity bind = open();
        // With nothing typed the account check fires first. Then, with an account and a single
        // space as the name, the name check fires, so whitespace-only input counts as empty.
        click(bind, R.id.tv_save);
        assertEquals("账号不能为空", toast());
        type(bind, R.id.et_nick, "tea@example.com");
        type(bind, R.id.et_name, " ");
        click(bind, R.id.tv_save);
        assertEquals("姓名不能为空", toast());
        assertFalse(bind.isFinishing());
    }

    @Test
    public void checkedAccountIsLockedAndUnbindDialsTheService() throws Exception {
        // Preferences are set before open(), so the home row and the bind screen both load an
        // already checked account.
        PrefersConfig.getInstance().setZFBAccount("old@example.com");
        PrefersConfig.getInstance().setRealName("李四");
        PrefersConfig.getInstance().setZFBCheck(true);
        BindZFBActivity bind = open();
        assertEquals("已审核", text(home, R.id.tv_check));
        assertEquals("old@example.com", text(bind, R.id.et_nick));
        assertFalse(bind.findViewById(R.id.et_nick).isEnabled());
        assertFalse(bind.findViewById(R.id.et_name).isEnabled());
        assertEquals(View.VISIBLE, bind.findViewById(R.id.rl_unbind).getVisibility());
        // On a checked account, save does nothing visible: 500 ms gives any toast time to show,
        // and none may appear nor may the screen close.
        click(bind, R.id.tv_save);
        idle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(bind.isFinishing());
        // Unbinding is not done in the app: the tap must start a dial intent to the customer
        // service number from the string resources.
        click(bind, R.id.rl_unbind);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + bind.getString(R.string.customer_service_phone), dial.getDataString());
    }

    /** Home, the my tab, its payout row. */
    private BindZFBActivity open() throws Exception {
        // Takes the user's path: start home, tap the my tab, tap the payout row. next() then
        // builds whatever activity that last tap started, cast to BindZFBActivity.
        home = start(HomeActivity.class);
        click(home, R.id.rl_my);
        click(home, R.id.rl_zfb);
        return next();
    }

    /** A seller call to the backend, as the app's SMS sign-in makes them (a new seller comes only from register). */
}
