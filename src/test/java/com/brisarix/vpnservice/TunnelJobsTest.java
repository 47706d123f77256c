/*
 * Robolectric tests that drive the tunnel from LaunchVpn through TunnelRestarter and
 * TunnelVpnService. They check the AppLog states, TunnelVpnManager's client, the local broadcasts
 * and any leftover controller threads. The work runs on real background threads, so the tests poll
 * with waitFor and idle the main looper between checks. Each test starts with no client and a
 * configured sshServer, and ends by stopping the tunnel.
 */
package com.brisarix.vpnservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlanex.udp.R;

import com.brisarix.vpnservice.config.Preferences;
import com.brisarix.vpnservice.logger.AppLog;
import com.brisarix.vpnservice.sshtunnel.TunnelController;
import com.brisarix.vpnservice.sshtunnel.TunnelRestarter;
import com.brisarix.vpnservice.tunnel.vpn.TunnelSettings;
import com.brisarix.vpnservice.tunnel.vpn.TunnelVpnManager;
import com.brisarix.vpnservice.tunnel.vpn.TunnelVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import vpndevice.ShadowVpnBuilder;

/**
 * The tunnel's jobs, from LaunchVpn through TunnelRestarter, TunnelController and
 * TunnelVpnService, with Robolectric as the host and the VPN device's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class TunnelJobsTest {
    private Application app;
    /**
     * Filled on the main thread by the recorder, which setUp registers for the start and
     * disconnect actions.
     */
    private final List<Intent> localBroadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localBroadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager is a process singleton, so a client left by an earlier test would otherwise
        // carry into this one.
        TunnelVpnManager.getInstance().setClient(null);
        // commit writes synchronously, so the value is in place before the tunnel starts.
        new Preferences(app).getPrefs().edit().putString("sshServer", "192.0.2.1").commit();
        IntentFilter filter = new IntentFilter("tunnelVpnStartBroadcast");
        filter.addAction("tunnelVpnDisconnectBroadcast");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Stopping when nothing was started is allowed, since TunnelRestarter.stop checks for a
        // controller; waiting keeps one test's shutdown from spilling into the next.
        TunnelRestarter.stop(app);
        waitFor(() -> !AppLog.isRunning());
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    private void waitFor(BooleanSupplier condition) {
        // The deadline keeps a condition that never holds from hanging the run; the test's own
        // assertions then report the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Background threads post to the main looper, which Robolectric runs only when idled,
            // so those posts would otherwise never execute.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One last idle runs posts made just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants VPN permission, taps through LaunchVpn and runs the service intent it leads to. */
    private Intent startTunnel() {
        // A null prepare result means consent is already held, so LaunchVpn takes its direct path.
        ShadowVpnService.setPrepareResult(null);
        // setup runs onCreate, which with consent calls onActivityResult and finishes at once.
        assertTrue(Robolectric.buildActivity(LaunchVpn.class).setup().get().isFinishing());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the controller started no VPN service", service);
        // Robolectric records started services but doesn't run them, so the test builds the
        // service from the recorded intent and calls onStartCommand itself.
        Robolectric.buildService(TunnelVpnService.class, service).create().startCommand(0, 1);
        // LocalBroadcastManager delivers on the main looper, so the recorder sees the start
        // broadcast only through waitFor's idling.
        waitFor(() -> !localBroadcasts.isEmpty());
        return service;
    }

    /** Live threads that are running one of TunnelController's inner tasks. */
    private static List<Thread> controllerTaskThreads() {
        List<Thread> found = new ArrayList<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                // Nested and anonymous classes are named with a '$' after the outer class name, so
                // this matches any frame inside a TunnelController task.
                if (frame.getClassName().startsWith(TunnelController.class.getName() + "$")) {
                    found.add(entry.getKey());
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Returns the latest matching broadcast, or null when none arrived.
     */
    private Intent lastLocalBroadcast(String action) {
        Intent found = null;
        for (Intent intent : localBroadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void grantedVpnBringsUpTheClientWithTheServerAsFirstDns() {
        Intent service = startTunnel();

        TunnelSettings settings = (TunnelSettings) service.getSerializableExtra("vpnSettings");
        assertEquals("127.0.0.1:1080", settings.socksServerAddress);
        assertArrayEquals(new String[]{"192.0.2.1", "8.8.8.8", "8.8.4.4"}, settings.vpnDnsServers);
        assertNotNull(TunnelVpnManager.getInstance().getClient());
        assertTrue(lastLocalBroadcast("tunnelVpnStartBroadcast").getBooleanExtra("tunnelVpnStartSuccessExtra", false));
    }

    @Test
    public void runningTunnelSendsElapsedTime() {
        startTunnel();
        // Reads the global broadcast list rather than the local recorder, because the elapsed-time
        // tick is an ordinary broadcast.
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());

        Intent tick = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("TIMER_DATA", tick.getAction());
        // The pattern allows 0 to 9 seconds, so the first tick must come within ten seconds of the
        // start.
        assertTrue(tick.getStringExtra("timerService").matches("00h:00m:0\\ds"));
    }

    @Test
    public void stopEndsTheClientAndDisconnects() {
        startTunnel();

        TunnelRestarter.stop(app);
        // Checked as soon as stop returns, so the stopping state has to be set synchronously,
        // before the background work ends.
        assertEquals("PARANDO", AppLog.getState());
        waitFor(() -> "DESCONECTADO".equals(AppLog.getState()));

        assertNull(TunnelVpnManager.getInstance().getClient());
        assertNotNull(lastLocalBroadcast("tunnelVpnDisconnectBroadcast"));
        assertFalse(AppLog.isRunning());
        // Waits for the controller's task threads to end, then asserts that none remain.
        waitFor(() -> controllerTaskThreads().isEmpty());
        assertEquals("the latency monitor outlived the stop", List.of(), controllerTaskThreads());
    }

    @Test
    public void unresolvableServerRetriesAndKeepsNoReceiverAfterStop() {
        new Preferences(app).getPrefs().edit().putString("sshServer", "vpn.invalid").commit();
        // Unregistered, so the sendBroadcast calls below return true only while some other
        // receiver, the controller's, is still registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The disconnected message as it is logged, wrapped in strong tags; seeing it twice shows
        // a retry after a failed attempt.
        String failed = "<strong>" + app.getString(R.string.state_disconnected) + "</strong>";
        AppLog.clearLog();

        TunnelRestarter.start(app);
        waitFor(() -> AppLog.getLines().stream().filter(failed::equals).count() >= 2);
        TunnelRestarter.stop(app);
        waitFor(() -> "DESCONECTADO".equals(AppLog.getState()));

        Intent disconnect = new Intent("tunnelVpnDisconnectBroadcast");
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
        // waits for the controller's receiver to go.
        waitFor(() -> !LocalBroadcastManager.getInstance(app).sendBroadcast(disconnect));
        assertFalse("the controller's receiver is still registered",
                LocalBroadcastManager.getInstance(app).sendBroadcast(disconnect));
        // An unresolvable server must never lead to a VPN service start.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void failedStartStopsTheTunnel() {
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(LaunchVpn.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);

        // Stands for TunnelVpnService reporting a failed start, without running the service.
        Intent failed = new Intent("tunnelVpnStartBroadcast").putExtra("tunnelVpnStartSuccessExtra", false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(failed);
        // One idle delivers the local broadcast, and the state must be stopping right after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PARANDO", AppLog.getState());
        waitFor(() -> "DESCONECTADO".equals(AppLog.getState()));

        assertFalse(AppLog.isRunning());
    }

    @Test
    public void withoutNetworkTheControllerWaitsAndStartsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info, which NetworkUtils.isNetworkAvailable reads as no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        TunnelRestarter.start(app);
        waitFor(() -> "AGUARDANDO".equals(AppLog.getState()));

        assertEquals("AGUARDANDO", AppLog.getState());
        // A short pause gives the controller time to start a service, if it were going to, before
        // the check.
        Thread.sleep(200);
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
