/*
 * Robolectric tests of the update that the welcome screen offers when the backend's version check
 * reports a newer build. Declining goes on to sign-in. A forced update hides the decline button,
 * downloads through a progress dialog and opens the package installer on the file. A download
 * without a length fails with a toast, and low memory or a missing card refuse with a toast. setUp
 * saves version.json and writes the file to serve, offer() rewrites version.json for each test,
 * and restore() puts the saved text back afterwards.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.norveren.business.activity.IdentifyLoginActivity;
import com.norveren.business.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J2: the update offered at start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Served as update-2.apk and compared byte for byte with the copy the app downloads.
     */
    private static final byte[] APK = "new version bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * version.json as it was before the test, written back by restore() so the next test sees the
     * file unchanged.
     */
    private String original;

    @Before
    public void setUp() throws Exception {
        server();
        original = Files.readString(new File(data, "version.json").toPath());
        // The name matches the file_name that offer() writes, and the backend's download path
        // serves the file that version.json names.
        Files.write(new File(data, "update-2.apk").toPath(), APK);
    }

    @After
    public void restore() throws Exception {
        Files.writeString(new File(data, "version.json").toPath(), original);
    }

    private static AlertDialog offer(String force) throws Exception {
        // The backend reads version.json on every request, so this rewrite takes effect on the
        // next version check: version_code 2 must exceed the app's versionCode for isUpdate to be
        // 1.
        Files.writeString(new File(data, "version.json").toPath(), "{\"version_code\": \"2\", \"version_num\": \"2.0\","
                + " \"version_info\": \"修复了若干问题\", \"is_force_update\": \"" + force + "\", \"file_name\": \"update-2.apk\"}");
        // The dialog that is latest before start is kept so waitFor can tell when a new one
        // appears; lowMemoryOrNoStorageRefuseTheUpdate calls offer twice, and the first notice
        // stays latest until the second shows.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(WelcomeActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle());
        assertEquals("修复了若干问题", shadowOf(dialog).getMessage());
        return dialog;
    }

    private static void tap(AlertDialog dialog, int button) throws Exception {
        // The click runs the dialog's listener, and idle(100) gives the work it starts time to run
        // before the caller's assertions.
        dialog.getButton(button).performClick();
        idle(100);
    }

    @Test
    public void laterGoesOnToTheSignInCheck() throws Exception {
        // With is_force_update 0 the negative button is offered, and tapping it lets the welcome
        // screen carry on to the sign-in check.
        tap(offer("0"), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(next() instanceof IdentifyLoginActivity);
    }

    @Test
    public void forcedUpdateDownloadsAndInstalls() throws Exception {
        // Enough reported memory and a mounted card pass the two checks that
        // lowMemoryOrNoStorageRefuseTheUpdate shows can refuse an update.
        roomy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlertDialog notice = offer("1");
        // A forced update cannot be put off, so the negative button must be hidden or gone.
        assertNotEquals(View.VISIBLE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        tap(notice, DialogInterface.BUTTON_POSITIVE);
        // Tapping update puts up a progress dialog that holds R.id.update_progress.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在更新", shadowOf(progress).getTitle());
        assertNotNull(progress.findViewById(R.id.update_progress));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file lands in download/ under external storage with the name from file_name, and the
        // install intent must point at that same path.
        File apk = new File(Environment.getExternalStorageDirectory(), "download/update-2.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The progress dialog must be closed by the time the install intent is seen.
        assertFalse(progress.isShowing());
    }

    @Test
    public void downloadWithoutALengthFailsAndClosesItsDialog() throws Exception {
        roomy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlertDialog notice = offer("1");
        // The port is kept so that a chunked server can take the backend's address, which the
        // app's download URL uses, and so the backend can return to it afterwards.
        int port = server().getPort();
        server().stop();
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        chunked.createContext("/", ex -> {
            // A length of 0 makes the JDK server use chunked encoding, so the response has no
            // Content-Length and the app must report the download as failed.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(APK);
            }
        });
        chunked.start();
        try {
            tap(notice, DialogInterface.BUTTON_POSITIVE);
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("下载失败", toast());
            assertFalse(progress.isShowing());
        } finally {
            chunked.stop(0);
            // The backend restarts on the same port so later tests find it where the app expects
            // it.
            server().start(port);
        }
    }

    @Test
    public void lowMemoryOrNoStorageRefuseTheUpdate() throws Exception {
        // The card is mounted but roomy() has not run yet, so only the memory check can refuse
        // this first offer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(offer("0"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("当前内存低，无法更新", ShadowToast.getTextOfLatestToast());
        // Memory now passes and the card is removed, so the storage check refuses the second
        // offer; the final assertion shows neither refusal started an activity.
        roomy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(offer("0"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("当前无SD卡，无法更新", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    private static void roomy() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 512 << 20 is 536,870,912 bytes (512 MiB) of available memory, enough for the app's
        // memory check.
        info.availMem = 512L << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(info);
    }
}
