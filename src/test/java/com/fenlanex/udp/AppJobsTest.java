/*
 * Robolectric tests drive the app side through real activities, preferences, files and views and
 * check what is stored or shown afterwards. Work posted to the main looper, by the login click or
 * by AppLog's live lines, is run with an explicit idle before any check. Process-wide state the
 * tests touch, the default uncaught-exception handler and the drawer's listening, is undone in
 * finally blocks.
 */
package com.fenlanex.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import app.strings.Resolver;
import com.brisarix.vpnservice.config.Preferences;
import com.brisarix.vpnservice.logger.AppLog;
import com.fenlanex.udp.activities.LoginActivity;
import com.fenlanex.udp.util.ConfigManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app side's jobs: login, the saved config, the logs drawer and the crash log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Robolectric gives each test a fresh application, so preferences and files written here do
     * not carry over; the config test's opening defaults rely on this.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private LoginActivity logIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void loginStoresWhatWasTyped() {
        LoginActivity activity = logIn("alice", "secret");

        SharedPreferences prefs = new Preferences(app).getPrefs();
        assertEquals("alice", prefs.getString(Resolver.resolve(-2277765898720L), null));
        assertEquals("secret", prefs.getString(Resolver.resolve(-2312125637088L), null));
        assertTrue(new Preferences(app).hasSshUser());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void loginRefusesAnEmptyField() {
        // An empty password alone blocks the save: not even the user name is stored, the activity
        // stays open and the login_empty toast shows.
        LoginActivity activity = logIn("alice", "");

        assertNull(new Preferences(app).getPrefs().getString(Resolver.resolve(-2277765898720L), null));
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedConfigGivesServersAndVersion() throws Exception {
        // With no saved file the version falls back to 0 and the server list is empty instead of
        // null.
        assertEquals("0", new ConfigManager(app).getVersion());
        assertEquals(0, new ConfigManager(app).getServers().length());

        String json = "{\"" + Resolver.resolve(-916261265888L) + "\":\"1.2\",\"servers\":[{\"name\":\"a\"},{\"name\":\"b\"}]}";
        File saved = new File(app.getFilesDir().getAbsolutePath() + Resolver.resolve(-847541789152L));
        // The JSON is Base64 encoded with DEFAULT flags, which add line breaks, and the
        // ConfigManager built after the write must decode it.
        Files.write(saved.toPath(), Base64.encode(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        ConfigManager config = new ConfigManager(app);

        assertEquals("1.2", config.getVersion());
        assertEquals(2, config.getServers().length());
    }

    @Test
    public void loggedLinesShowInTheLogsDrawer() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        activity.setContentView(R.layout.activity_main_drawer);
        DrawerManager drawer = new DrawerManager(activity);
        drawer.setup(activity);
        try {
            // Logged before resume: the drawer must also show lines AppLog already holds, not only
            // ones arriving while it listens.
            AppLog.logInfo("kept before");
            drawer.resume();
            AppLog.logInfo("<strong>live line</strong>");
            shadowOf(Looper.getMainLooper()).idle();

            TextView log = activity.findViewById(R.id.log_text);
            // contains, not equals, since AppLog is static and may hold lines from earlier tests;
            // the tags are expected stripped and each line ended by a newline.
            assertTrue(log.getText().toString().contains("kept before\nlive line\n"));
            assertFalse(drawer.getDrawerLayout().isDrawerOpen(Gravity.END));
            drawer.getDrawerLayout().openDrawer(Gravity.END);
            assertTrue(drawer.getDrawerLayout().isDrawerOpen(Gravity.END));

            // Starting the VPN clears both the shown text and AppLog's stored lines.
            drawer.onVpnStarting();
            assertEquals("", log.getText().toString());
            assertTrue(AppLog.getLines().isEmpty());
        } finally {
            drawer.release();
        }
    }

    @Test
    public void crashHandlerWritesTheTraceAndHandsItOn() throws Exception {
        // The JVM-wide default handler is saved and restored in finally so later tests keep the
        // original.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        RuntimeException crash = new RuntimeException("tunnel crashed");
        try {
            // Called directly instead of throwing, so the test thread lives on; the handler set
            // above must get the same throwable during this call, since it is restored right
            // after.
            new CrashHandler(app).uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("RuntimeException: tunnel crashed"));
        assertSame(crash, handedOn[0]);
    }
}
