/*
 * Robolectric tests of where the welcome screen leads. With no saved phone it waits and then opens
 * the sign-in screen. With a saved phone it signs in, takes the nickname the server holds and
 * opens home. With a phone the backend refuses, it toasts the server's message and goes to
 * sign-in. Each test calls server() first, and reads the next started activity from the
 * application's shadow.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.IdentifyLoginActivity;
import com.norveren.business.activity.WelcomeActivity;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the start and its sign-in check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    @Test
    public void withoutSavedPhoneTheSignInScreenOpens() throws Exception {
        start(WelcomeActivity.class);
        // Nothing may have started after idle(1500), so the switch to sign-in has to come later,
        // which the waitFor below then catches.
        idle(1500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(next() instanceof IdentifyLoginActivity);
    }

    @Test
    public void savedPhoneSignsInAndOpensHome() throws Exception {
        // The server's nickname is read and a different one is saved, so the last assertion proves
        // that signing in wrote the server's value over the saved one.
        String nick = signedIn().seller(SELLER).get("nickName").getAsString();
        PrefersConfig.getInstance().setAccountNick("旧昵称");
        start(WelcomeActivity.class);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(next() instanceof HomeActivity);
        assertEquals(nick, PrefersConfig.getInstance().getAccountNick());
    }

    @Test
    public void refusedSignInShowsTheServersMessageThenTheSignInScreen() throws Exception {
        // The expected toast is the message the backend's seller lookup raises for a phone that
        // has no seller record.
        PrefersConfig.getInstance().setAccountPhone("13900000009");
        WelcomeActivity welcome = start(WelcomeActivity.class);
        assertEquals("该手机号尚未注册", toast());
        assertTrue(welcome.isFinishing());
        assertTrue(next() instanceof IdentifyLoginActivity);
    }
}
