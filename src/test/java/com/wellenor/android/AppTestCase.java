package com.wellenor.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.wellenor.android.activity.LoginActivity;
import com.wellenor.android.activity.MainActivity;
import com.wellenor.android.request.MediaRequest;
import com.wellenor.android.util.PreferencesUtil;
import com.wellenor.android.util.Wrapper;
import com.wellenor.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh stub backend for each test on one loopback port for the whole
 * run (the app reads its address once), the app's process-wide singletons emptied, and helpers to
 * drive screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        if (System.getProperty("wellenor.server_url") == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("wellenor.server_url", "http://127.0.0.1:" + port);
            System.setProperty("wellenor.video_url", "http://127.0.0.1:" + port + "/files");
        }
        int port = Integer.parseInt(System.getProperty("wellenor.server_url").replaceAll(".*:", ""));
        server = StubServer.start(port, new File("stubs/seed.json"));
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        reset(PreferencesUtil.class, "instance", null);
        reset(Wrapper.class, "instance", null);
        ((Map<?, ?>) get(MediaRequest.class, "mapImages")).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds: background tasks talk to the stub meanwhile.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).create().start().resume().visible().get();
    }

    /**
     * Starts work as the user does, leaves the screen until its background work has ended, and
     * comes back.
     */
    protected static <T extends Activity> T awayAndBack(ActivityController<T> screen, Runnable start) {
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        start.run();
        screen.pause();
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.resume();
        return screen.get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /**
     * Launches the activity that the given one started last, as Android would.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return launch(expected, next);
    }

    /**
     * Opens the login screen (the guide already seen), logs in as a user does, and opens the feed.
     */
    protected static MainActivity logIn(String email, String password) throws Exception {
        preferences().setShowTutorial(false);
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, password);
        login.onLoginClick(null);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login, MainActivity.class);
    }

    /**
     * Opens the login screen (the guide already seen) and skips to the feed as a guest.
     */
    protected static MainActivity skipLogin() {
        preferences().setShowTutorial(false);
        LoginActivity login = launch(LoginActivity.class);
        login.onSkipClick(null);
        return follow(login, MainActivity.class);
    }

    protected static PreferencesUtil preferences() {
        return PreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The message of the dialog shown last, if it is still showing, else null.
     */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        View message = dialog.findViewById(R.id.tv_dialog_message);
        if (message == null) {
            message = dialog.findViewById(android.R.id.message);
        }
        return message == null ? "" : ((TextView) message).getText().toString();
    }
}
