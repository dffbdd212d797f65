/*
 * Shared harness that every test imports statically. server() starts one BackendServer for the
 * whole JVM on a temporary copy of stubs/server, publishes its address as a system property, and
 * wipes the app's singletons whenever Robolectric hands out a new Application. start and next
 * build activities through ActivityController and remember each controller, so leave() can pause
 * and stop that activity later. Time moves only through idle, waitFor and click, which advance the
 * main looper in 100 ms steps and sleep briefly so that real background threads can answer.
 */
package com.norveren.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norveren.business.http.AbHttpTask;
import com.norveren.business.image.ImageLoader;
import com.norveren.business.manager.MyActivityManager;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.push.Notifier;
import com.norveren.business.util.OnClickUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Test helper: the backend replacement on a free port, and the app run as a user runs it. */
public final class Phone {

    /**
     * The seed data's seller phone, used by signedIn().
     */
    public static final String SELLER = "13800000000";
    /**
     * The temporary directory the backend serves from, created on the first server() call only.
     */
    public static File data;
    /**
     * Static, so one server and its data outlive each test: backend changes made by one test stay
     * visible to later tests in the same JVM.
     */
    private static BackendServer server;
    /**
     * The application last seen by server(); a different one marks a new test.
     */
    private static Application application;
    /**
     * Maps each started activity to its controller for leave(). Entries are never removed while
     * the JVM runs.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * Starts the backend replacement once (on a copy of its data) and points the app's address setting at it; the
     * app's singletons start afresh with each test's new application, as they do on a phone with each new process.
     */
    public static BackendServer server() throws Exception {
        // Robolectric gives each test a new Application, so seeing a new one resets the singletons
        // before anything in this test reads them.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            restart();
        }
        // Only the first call in the JVM creates the server; later tests reuse it together with
        // its data.
        if (server == null) {
            data = Files.createTempDirectory("backend").toFile();
            // Copies top-level files only; subdirectories are skipped. The path is relative to the
            // working directory, and if the directory is absent listFiles answers null and the
            // loop throws.
            for (File f : new File("stubs/server").listFiles()) {
                if (f.isFile()) {
                    Files.copy(f.toPath(), new File(data, f.getName()).toPath());
                }
            }
            server = new BackendServer(data);
            // Port 0 lets the operating system pick a free port; getPort then gives the bound one.
            server.start(0);
            // seller() also reads this property, so this line must run before any registration
            // call.
            System.setProperty("norveren.server", "http://127.0.0.1:" + server.getPort());
        }
        return server;
    }

    /** The app's singletons start afresh, as after a restart of the app. */
    public static void restart() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException. setAccessible lets a private field be cleared to null.
        for (Class<?> cls : new Class<?>[] {PrefersConfig.class, MyActivityManager.class, MyFragmentManager.class,
                Notifier.class, ImageLoader.class, AbHttpTask.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The seller of the seed data is signed in, as a finished sign-in leaves it. */
    public static BackendServer signedIn() throws Exception {
        BackendServer server = server();
        // Stores the phone only and makes no backend call, so the seed seller must already exist
        // in the data.
        PrefersConfig.getInstance().setAccountPhone(SELLER);
        return server;
    }

    /** A seller of the test's own, registered with the server's SMS code and signed in. */
    public static BackendServer signedInAs(String phone) throws Exception {
        BackendServer server = server();
        // getVerifyCode must come before register, because the code is read from the server's last
        // SMS in between, with every non-digit stripped: a message "code 123456" yields 123456.
        seller("getVerifyCode", "{phoneNum:'" + phone + "'}");
        seller("register", "{phoneNum:'" + phone + "',verifyCode:'" + server.lastSms().replaceAll("\\D", "") + "'}");
        PrefersConfig.getInstance().setAccountPhone(phone);
        return server;
    }

    /**
     * Posts the JSON body to the seller endpoint, naming the method in the query string. Any reply
     * without GOOD counts as a refusal, while an HTTP error status makes getInputStream throw
     * IOException instead.
     */
    private static void seller(String method, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("norveren.server")
                + "/service/teabubble/seller?methods=" + method).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        if (!new String(c.getInputStream().readAllBytes(), "UTF-8").contains("GOOD")) {
            throw new AssertionError("seller " + method + " refused");
        }
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // showing and laid out.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens the screen the app has just started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        // getNextStartedActivity consumes the queue, so each started screen can be opened only
        // once, in the order the screens were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen started");
        }
        // Reuses the started intent so its extras reach the new activity. An intent without an
        // explicit component makes getComponent answer null and throw here.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Sends the screen to the background, as the home key does. */
    public static void leave(Activity activity) {
        // Throws NullPointerException for an activity that was not built through start().
        controllers.get(activity).pause().stop();
    }

    /** Runs the phone until cond holds: its clock moves on and background calls get time to answer. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 501 rounds of 100 ms looper time plus 10 ms real sleep, roughly 50 s of app clock
        // and at least 5 s of wall time, before it gives up.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i > 500) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets threads off the looper, such as calls to the backend, make
            // progress.
            Thread.sleep(10);
        }
    }

    /** Lets the phone run for the given time. */
    public static void idle(long millis) throws InterruptedException {
        // Rounds up to whole 100 ms steps: idle(500) runs 5 steps and idle(550) runs 6.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** A user's tap: slower than the app's double-tap guard (OnClickUtil, on the real clock). */
    public static void click(View view) throws Exception {
        // 600 ms of looper time first, so timers started by the previous step can run.
        idle(600);
        // Zeroing OnClickUtil's static lastTime makes every tap count as a first tap, however
        // little real time has passed since the last one.
        Field lastTime = OnClickUtil.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        lastTime.set(null, 0L);
        view.performClick();
        // Runs the tasks the click posted without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) throws Exception {
        click(activity.findViewById(id));
    }

    /**
     * Sets the text directly with no key events, so only text-change listeners notice it.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a toast and answers its text. */
    public static String toast() throws InterruptedException {
        // Returns as soon as any toast exists, so a later call in the same test answers the newest
        // toast at once, whatever step showed it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Writes a PNG of what the screen shows. */
    public static void shot(Activity activity, File png) throws Exception {
        // Needs a laid-out window: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the parent directories; a bare file name with no parent makes getParentFile
        // answer null.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
