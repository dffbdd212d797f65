/*
 * Exercises SMS-code sign-in on IdentifyLoginActivity against the backend stub. The test reads
 * back the code the server sent and stores it in the static field sms. The Inbox provider returns
 * that field when the app queries the phone's inbox after a change notification. The login screen
 * must then take the digits, sign in, store the phone and nick, and set the push alias. The other
 * tests cover a message too short to hold a code, a rejected code, and the screen's own phone and
 * code checks.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.IdentifyLoginActivity;
import com.norveren.business.manager.PrefersConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.jpush.android.api.JPushInterface;

/** J3: sign in with the code the server sends by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Static because Robolectric creates Inbox itself, and Inbox has no other way to reach the
     * test; the inbox tests set it before notifying the inbox.
     */
    private static String sms;
    private IdentifyLoginActivity login;

    @Before
    public void setUp() throws Exception {
        server();
        login = start(IdentifyLoginActivity.class);
    }

    @Test
    public void codeFromTheInboxSignsIn() throws Exception {
        Robolectric.buildContentProvider(Inbox.class).create("sms");
        type(login, R.id.et_tel, "13900000301");
        click(login, R.id.btn_get_code);
        // Right after a request, the button shows 120 as its countdown and cannot be tapped.
        assertEquals("120", text(login, R.id.btn_get_code));
        assertFalse(login.findViewById(R.id.btn_get_code).isClickable());
        assertEquals("验证码短信已经发出，请注意查收", toast());
        sms = server().lastSms();
        Thread.sleep(500); // OnClickUtil: the filled-in code's login tap
        // The change notification on the inbox URI makes the screen read the newest message; the
        // test then waits until the next activity has started.
        login.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The code field holds only the message's digits, so a body whose only digits are the code
        // leaves exactly that code.
        assertEquals(sms.replaceAll("\\D", ""), text(login, R.id.et_code));
        assertTrue(next() instanceof HomeActivity);
        assertTrue(login.isFinishing());
        assertEquals("13900000301", PrefersConfig.getInstance().getAccountPhone());
        // The nick defaults to the phone's last four digits: 13900000301 gives 0301.
        assertEquals("0301", PrefersConfig.getInstance().getAccountNick());
        Field alias = JPushInterface.class.getDeclaredField("alias");
        alias.setAccessible(true);
        // Read by reflection from JPushInterface's static alias field: B followed by the signed-in
        // phone.
        assertEquals("B13900000301", alias.get(null));
    }

    @Test
    public void messageTooShortForACodeIsPassedOver() throws Exception {
        Robolectric.buildContentProvider(Inbox.class).create("sms");
        type(login, R.id.et_tel, "13900000304");
        click(login, R.id.btn_get_code);
        // Only two digits, too few to count as a code, so the code field stays empty.
        sms = "【茶泡泡】验证码：12";
        login.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        idle(100);
        assertEquals("", text(login, R.id.et_code));
    }

    @Test
    public void wrongCodeShowsTheServersMessage() throws Exception {
        type(login, R.id.et_tel, "13900000302");
        type(login, R.id.et_code, "1234");
        click(login, R.id.btn_login);
        assertEquals("验证码错误", toast());
        // A rejected code stores no phone and starts no activity.
        assertEquals("", PrefersConfig.getInstance().getAccountPhone());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void phoneAndCodeAreChecked() throws Exception {
        assertFalse(login.findViewById(R.id.btn_get_code).isClickable());
        // Ten digits keep the code button disabled and make the login tap refuse the number.
        type(login, R.id.et_tel, "1390000030");
        assertFalse(login.findViewById(R.id.btn_get_code).isClickable());
        type(login, R.id.et_code, "1234");
        click(login, R.id.btn_login);
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_tel, "13900000303");
        assertTrue(login.findViewById(R.id.btn_get_code).isClickable());
        // With 11 digits the button is enabled, and an empty code is refused next.
        type(login, R.id.et_code, "");
        click(login, R.id.btn_login);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
    }

    /** The phone's SMS inbox holding the message the server sent. */
    private static class Inbox extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"body"});
            // Every query returns one row whose body column holds the current sms value, whatever
            // the URI or selection.
            cursor.addRow(new Object[] {sms});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
