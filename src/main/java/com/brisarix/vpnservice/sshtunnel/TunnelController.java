package com.brisarix.vpnservice.sshtunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlanex.udp.R;
import com.brisarix.vpnservice.config.Preferences;
import com.brisarix.vpnservice.logger.AppLog;
import com.brisarix.vpnservice.tunnel.vpn.TunnelClient;
import com.brisarix.vpnservice.tunnel.vpn.TunnelSettings;
import com.brisarix.vpnservice.tunnel.vpn.TunnelVpnManager;
import com.brisarix.vpnservice.tunnel.vpn.TunnelVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TunnelController implements Runnable {
    public boolean ready;
    private boolean stopping;
    private static final String TAG = TunnelController.class.getSimpleName();
    private Context context;
    /**
     * Only grows, by 1000 on each timer tick, and is read by publishElapsedTime to build the
     * displayed time.
     */
    private long elapsedMillis = 0;
    /**
     * Volatile because stopService's helper thread sets it while run's loop reads it;
     * startTimerAndTunnel clears it again.
     */
    private volatile boolean stopRequested = false;
    private Preferences prefs;
    private Timer timer;
    /**
     * Set by run just before starting and cleared by stop or a failed start; startTunnel and
     * startLatencyMonitor throw while it is false, and the latency thread loops only while it is
     * true.
     */
    private volatile boolean running = false;
    /**
     * -1 means no measurement yet; the latency thread logs and ends once this is positive.
     */
    private long latencyMs = -1;
    /**
     * A new latch is created on each run; stopService counts it down once to release run's wait.
     */
    private CountDownLatch stopLatch;
    private TunnelListener listener;

    /**
     * Only the context is kept, and Preferences built from it is read later when the tunnel
     * starts.
     */
    public TunnelController(Handler statusUiHandler, Context context) {
        this.context = context;
        prefs = new Preferences(context);
    }

    private boolean connected;
    private Thread pingerThread;

    public interface TunnelListener {
        void onTunnelStopped();
    }

    /**
     * A dotted-quad literal becomes an address without any DNS lookup; any other text, such as a
     * host name, goes to InetAddress.getByName, which may throw UnknownHostException.
     */
    public static InetAddress resolveHost(String addr) throws UnknownHostException {
        InetAddress ret;

        if ((ret = parseIpv4Address(addr)) != null) {
            return ret;
        } else {
            ret = InetAddress.getByName(addr);
        }

        return ret;
    }

    /**
     * Counts as running from markStarting, before any client exists, and also while the manager
     * holds a client.
     */
    public static boolean isServiceRunning() {
        TunnelVpnManager vpnMgr = TunnelVpnManager.getInstance();
        return vpnMgr.isStarting() || vpnMgr.getClient() != null;
    }

    private static InetAddress parseIpv4Address(String addr) throws UnknownHostException {
        if (addr == null)
            return null;

        String[] octetStrings = StringSplitter.split(addr, '.');
        if (octetStrings == null || octetStrings.length != 4)
            return null;

        byte[] octets = new byte[4];
        for (int i = 0; i < 4; ++i) {
            if (octetStrings[i].length() == 0 || octetStrings[i].length() > 3)
                return null;

            int octet = 0;
            for (int j = 0; j < octetStrings[i].length(); ++j) {
                if (octetStrings[i].charAt(j) < '0' || octetStrings[i].charAt(j) > '9')
                    return null;

                octet *= 10;
                octet += octetStrings[i].charAt(j) - '0';
            }

            // Three digits allow values up to 999, so this range check is still needed.
            if (octet > 255)
                return null;

            // Values 128 to 255 wrap to negative bytes, for example 200 becomes -56, which
            // getByAddress reads back as the same unsigned bits.
            octets[i] = (byte) octet;
        }
        return InetAddress.getByAddress(addr, octets);
    }

    /**
     * A start broadcast without the success extra counts as success because the default is true; a
     * failed start or any disconnect ends the session through stopService.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("tunnelVpnStartBroadcast".equals(action)) {
                boolean success = intent.getBooleanExtra("tunnelVpnStartSuccessExtra", true);
                if (!success) {
                    stopService();
                }
            } else if ("tunnelVpnDisconnectBroadcast".equals(action)) {
                stopService();
            }
        }
    };

    /**
     * Interrupts and drops a live pinger thread; a null or finished thread is left untouched.
     */
    private synchronized void stopPinger() {
        if (pingerThread != null && pingerThread.isAlive()) {
            AppLog.logInfo("stopping pinger");
            pingerThread.interrupt();
            pingerThread = null;
        }
    }

    /**
     * For example, 90061000 ms is 1 day, 1 h, 1 min and 1 s, which prints 01d:01h:01m:01s; under a
     * day only hours, minutes and seconds are printed.
     */
    private void publishElapsedTime() {
        // Days are taken first, then each smaller unit comes from what remains after subtracting
        // the larger ones.
        long days = TimeUnit.MILLISECONDS.toDays(elapsedMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedMillis
                - TimeUnit.DAYS.toMillis(days));
        long minute = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis
                - TimeUnit.DAYS.toMillis(days)
                - TimeUnit.HOURS.toMillis(hours));
        long second = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis
                - TimeUnit.DAYS.toMillis(days)
                - TimeUnit.HOURS.toMillis(hours)
                - TimeUnit.MINUTES.toMillis(minute));
        String displayTime;
        if (days > 0)
            displayTime = String.format(Locale.getDefault(), "%02dd:%02dh:%02dm:%02ds", days, hours, minute, second);
        else {
            displayTime = String.format(Locale.getDefault(),
                    "%02dh:%02dm:%02ds", hours,minute,second);
            }

        // Sent with the application context's sendBroadcast, not LocalBroadcastManager, so a
        // listener for TIMER_DATA must register with the system.
        Intent timerTick = new Intent("TIMER_DATA");
        timerTick.putExtra("timerService", displayTime);
        context.getApplicationContext().sendBroadcast(timerTick);
    }

    /**
     * Clears running, which ends the latency monitor, then stops the tunnel, then the pinger, then
     * cancels the timer, which ends the elapsed-time ticks.
     */
    public synchronized void stop() {
        running = false;
        disconnect();
        stopPinger();
        if (timer != null) timer.cancel();
    }

    public void setListener(TunnelListener listener) {
        this.listener = listener;
    }

    /**
     * The timer's first tick runs with no delay, so the first published time is already one
     * second. On failure running is cleared before rethrowing, and the timer keeps ticking until
     * run's catch calls stop.
     */
    protected void startTimerAndTunnel() throws Exception {
        stopRequested = false;
        try {
            //Timer that constantly update the time used.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    elapsedMillis += 1000;
                    publishElapsedTime();
                }
            }, 0, 1000);


            startLatencyMonitor(1080);

        } catch (Exception e) {
            running = false;
            throw e;
        }
    }

    /**
     * Throws before doing anything when running is false. Otherwise it starts the tunnel first,
     * then a background thread that wakes every 2 s and ends on interrupt, once running clears, or
     * after logging one positive latency.
     */
    protected void startLatencyMonitor(int localPort) throws Exception {
        if (!running) throw new Exception();

        startTunnel();

        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        break;
                    }

                    if (latencyMs > 0) {
                        AppLog.logInfo(String.format("Ping Latency: %d ms",latencyMs));
                        break;
                    }
                }
            }
        }).start();
    }

    protected void startTunnel() throws IOException {
        if (!running) {
            throw new IOException();
        }

        AppLog.logInfo("Starting tunnel service");

        // The receiver is registered before the server is resolved, so a failed lookup below still
        // leaves it registered until stopTunnel removes it.
        IntentFilter filter = new IntentFilter("tunnelVpnDisconnectBroadcast");
        filter.addAction("tunnelVpnStartBroadcast");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);

        String sshUser = null;
        if (prefs.hasSshUser()) {
            sshUser = prefs.getSshUser();
        }
        String sshPeer = prefs.getString("sshServer");
        String serverAddress;
        try {
            // A lookup failure becomes an IOException with a localized message, which run handles
            // like any start failure: stop, wait 500 ms, retry.
            serverAddress = resolveHost(sshPeer).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IOException(context.getString(R.string.error_server_ip_invalid));
        }
        String[] sshDnsServers = new String[]{
                "8.8.8.8",
                "8.8.4.4"};
        // The server's resolved address is listed first, ahead of the two public resolvers.
        String[] tunnelDnsServers = new String[]{
                serverAddress,
                "8.8.8.8",
                "8.8.4.4"};

        // When a service is already starting or has a client, no second service is launched; at
        // most the existing client is pointed at the local SOCKS address.
        if (isServiceRunning()) {
            Log.d(TAG, "already running service");
            TunnelClient vpnClient = TunnelVpnManager.getInstance().getClient();
            if (vpnClient != null) {
                vpnClient.setSocksServerAddress("127.0.0.1:1080");
            }
        } else {

            Intent service = new Intent(context, TunnelVpnService.class);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TunnelSettings tunnelSettings = new TunnelSettings(
                    "127.0.0.1:1080",
                    true, sshDnsServers, sshUser == null, sshUser,
                    tunnelDnsServers, prefs.isAppFilterEnabled(), prefs.isAppFilterBypassMode(),
                    prefs.getFilteredApps(), prefs.isTetheringSubnetEnabled(), true);
            service.putExtra("vpnSettings", tunnelSettings);

            // startService returns null when the service cannot be found, which is reported as an
            // IOException.
            if (context.startService(service) == null) {
                AppLog.logInfo("failed to start tunnel vpn service");
                throw new IOException("Vpn Service failed to start");
            }

            // Marks the manager as starting so isServiceRunning reports true before any client
            // exists.
            TunnelVpnManager.getInstance().markStarting();
        }

    }

    /**
     * Each pass either sleeps 5 s and retries when there is no network, starts and leaves the
     * loop, or on an exception stops, sleeps 500 ms and retries. An interrupt during either sleep
     * calls stopService and then reaches the final break.
     */
    public void run() {
        stopLatch = new CountDownLatch(1);
        AppLog.logInfo( "<strong>" + context.getString(R.string.starting_service_ssh) + "</strong>");

        while (true) {
            // Checked at the top of each pass so a stop request ends the retry loop.
            if (stopRequested) break;
            try {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    AppLog.updateState("AGUARDANDO", context.getString(R.string.state_nonetwork));
                    AppLog.logStatus(R.string.state_nonetwork);

                    try {
                        Thread.sleep(5000);
                        continue;
                    } catch (InterruptedException e1) {
                        stopService();
                    }
                } else {
                    running = true;
                    startTimerAndTunnel();
                    break;
                }
            } catch (Exception e) {
                AppLog.logError("<strong>" + context.getString(R.string.state_disconnected) + "</strong>");
                stop();

                try {
                    Thread.sleep(500);
                    continue;
                } catch (InterruptedException e1) {
                    stopService();
                }
            }
            break;
        }

        // The wait is skipped when a stop was already requested, since stopService may have
        // counted the latch down already.
        if (!stopRequested) {
            try {
                stopLatch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the listener is still notified below.
                Thread.currentThread().interrupt();
            }
        }

        if (listener != null) {
            listener.onTunnelStopped();
        }
    }

    /**
     * Teardown runs on a new thread so callers such as the broadcast receiver do not block on stop
     * and the 1 s pause.
     */
    public void stopService() {
        if (stopRequested) {
            return;
        }
        AppLog.updateState("PARANDO", context.getString(R.string.stopping_service_ssh));
        AppLog.logInfo( "<strong>" + context.getString(R.string.stopping_service_ssh) + "</strong>");

        (new Thread(new Runnable() {
            public void run() {
                // Set before the latch is released so run's loop cannot begin another start once
                // it wakes.
                stopRequested = true;
                if (stopLatch != null) {
                    stopLatch.countDown();
                }
                stop();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                AppLog.updateState("DESCONECTADO", context.getString(R.string.state_disconnected));
                connected = false;
                stopping = false;
                ready = false;
            }
        })).start();
    }

    protected void disconnect() {
        stopTunnel();
    }

    /**
     * Stops the client only while the service is starting or has a client, and always removes the
     * receiver that startTunnel registered.
     */
    protected synchronized void stopTunnel() {
        if (isServiceRunning()) {
            AppLog.logInfo("stopping tunnel service");
            TunnelClient client = TunnelVpnManager.getInstance().getClient();
            if (client != null) {
                client.stop();
            }
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
    }

}
