/*
 * Tests each row of the my tab, starting signed in with the first-run tips off and the tab already
 * open. Push settings persist across a restart, and feedback reaches the server. About shows the
 * version, sharing emits a WeChat request per scene, and logging out clears the account but keeps
 * the version code. Follow-on screens are taken from the intents the app starts, and dialogs
 * through ShadowAlertDialog.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.norveren.business.activity.AboutActivity;
import com.norveren.business.activity.FeedbackActivity;
import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.IdentifyLoginActivity;
import com.norveren.business.activity.PushSettingActivity;
import com.norveren.business.activity.WelcomeActivity;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import cn.jpush.android.api.JPushInterface;

/** J19, J21-J24: the rows of the "my" tab. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        signedIn();
        PrefersConfig.getInstance().setTip1(false); // first-run tips already seen (J4)
        PrefersConfig.getInstance().setTip3(false);
        home = start(HomeActivity.class);
        // Every test begins on the my tab, so its rows can be clicked directly.
        click(home, R.id.rl_my);
    }

    private static boolean checked(PushSettingActivity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void pushSettingsAreKept() throws Exception {
        click(home, R.id.rl_push_setting);
        PushSettingActivity screen = next();
        View shade = screen.findViewById(R.id.view_shade);
        assertTrue(checked(screen, R.id.cb_push) && checked(screen, R.id.cb_sound) && checked(screen, R.id.cb_vibrate)
                && checked(screen, R.id.cb_light));
        assertNotEquals(View.VISIBLE, shade.getVisibility());
        // Turning off cb_light changes only that option; turning off cb_push then makes the shade
        // visible.
        click(screen, R.id.cb_light);
        click(screen, R.id.cb_push);
        assertEquals(View.VISIBLE, shade.getVisibility());
        // After restart the screen is started directly, so the states read back come from storage:
        // push and light off, sound and vibrate still on.
        restart();
        screen = start(PushSettingActivity.class);
        assertFalse(checked(screen, R.id.cb_push) || checked(screen, R.id.cb_light));
        assertTrue(checked(screen, R.id.cb_sound) && checked(screen, R.id.cb_vibrate));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_shade).getVisibility());
        click(screen, R.id.cb_push);
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.view_shade).getVisibility());
        // Re-ticking cb_push hides the shade and is stored, as canPush() reads back.
        assertTrue(PrefersConfig.getInstance().canPush());
    }

    @Test
    public void feedbackIsSent() throws Exception {
        click(home, R.id.rl_feedback);
        FeedbackActivity screen = next();
        click(screen, R.id.tv_submit);
        assertEquals("请输入内容", toast());
        // nanoTime keeps the text unique, so the server's feedback log cannot match an entry from
        // another run.
        String text = "包装很好 " + System.nanoTime();
        type(screen, R.id.et_feedback, text);
        click(screen, R.id.tv_submit);
        waitFor(screen::isFinishing);
        assertEquals("提交成功", toast());
        // The server keeps each entry prefixed with SELLER and ": ".
        assertTrue(server().feedback().contains(SELLER + ": " + text));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        click(home, R.id.rl_about);
        AboutActivity screen = next();
        assertEquals("V1.0", text(screen, R.id.tv_version));
    }

    @Test
    public void shareGoesToWeChatChatOrMoments() throws Exception {
        // Scene 0 is the chat item and 1 the moments item. The dialog is reopened each round, and
        // the item at index scene is the one clicked.
        for (int scene = 0; scene < 2; scene++) {
            click(home, R.id.rl_share);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(scene == 0 ? "分享给微信好友" : "分享到朋友圈", shadowOf(choice).getItems()[scene]);
            shadowOf(choice).clickOnItem(scene);
            idle(100);
            // The share shows up as an activity intent for package com.tencent.mm. Its extras
            // carry the scene, title, description, link and a non-empty thumbnail.
            Intent req = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", req.getPackage());
            assertEquals(scene, req.getIntExtra("scene", -1));
            assertEquals("茶泡泡商家", req.getStringExtra("title"));
            assertEquals("农场主茶叶预购平台", req.getStringExtra("description"));
            assertEquals("http://www.shop.example:8080/", req.getStringExtra("webpageUrl"));
            assertTrue(req.getByteArrayExtra("thumbData").length > 0);
            assertFalse(choice.isShowing());
        }
    }

    @Test
    public void logOutClearsTheAccount() throws Exception {
        // The version code and nick are set first, so the logout can be seen to clear the nick
        // while leaving the version code at 3.
        PrefersConfig.getInstance().setVersionCode(3);
        PrefersConfig.getInstance().setAccountNick("茶园");
        // An alias is registered first so that its clearing can be checked after logout.
        JPushInterface.setAlias(home, "B" + SELLER, null);
        click(home, R.id.tv_login_out);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注销该帐号，将清除该帐号在本地的信息", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(SELLER, PrefersConfig.getInstance().getAccountPhone());
        click(home, R.id.tv_login_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(home.isFinishing());
        assertEquals("", PrefersConfig.getInstance().getAccountPhone());
        assertEquals("", PrefersConfig.getInstance().getAccountNick());
        assertEquals(3, PrefersConfig.getInstance().getVersionCode());
        // Reads JPushInterface's static alias field by reflection; logout leaves it as an empty
        // string.
        Field alias = JPushInterface.class.getDeclaredField("alias");
        alias.setAccessible(true);
        assertEquals("", alias.get(null));
        // With no account left, WelcomeActivity's next screen is IdentifyLoginActivity.
        start(WelcomeActivity.class);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(next() instanceof IdentifyLoginActivity);
    }
}
