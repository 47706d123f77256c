/*
 * Keeps a process-wide tunnel state string and an in-memory log. updateState records the state,
 * logs its message and notifies every registered state listener. The log methods write to
 * Android's log and to a line list, and each new line is also passed to the single LogListener.
 * getLevel turns the state strings into the ConnectionLevel values that listeners receive.
 */
package com.brisarix.vpnservice.logger;

import android.content.Intent;
import android.util.Log;

import app.strings.Resolver;
import com.fenlanex.udp.PrinceApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tunnel's state and log: states go to every registered VpnStateListener, log lines are kept
 * for the logs drawer and handed to its LogListener.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    public interface VpnStateListener {
        void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent);
    }

    public interface LogListener {
        void onLine(String line);
    }

    /**
     * Copy-on-write lets a listener unregister while it is being notified without a
     * ConcurrentModificationException.
     */
    private static final List<VpnStateListener> stateListeners = new CopyOnWriteArrayList<VpnStateListener>();
    /**
     * Grows until clearLog is called, and is guarded by the class lock.
     */
    private static final List<String> lines = new ArrayList<String>();
    private static LogListener logListener;
    /**
     * isRunning treats this initial value as stopped, so the app starts out not running.
     */
    private static String state = "DESCONECTADO";
    private static String stateMessage = "";

    public static synchronized void updateState(String newState, String message) {
        state = newState;
        stateMessage = message;
        // The state's message also becomes a log line, so every transition shows up in the drawer.
        logInfo(message);
        for (VpnStateListener listener : stateListeners) {
            // Listeners run on the caller's thread while the class lock is held.
            listener.onStateChanged(newState, message, 0, getLevel(newState), null);
        }
    }

    public static String getState() {
        return state;
    }

    public static boolean isRunning() {
        // Every state except the disconnected one counts as running, including waiting and
        // stopping.
        return !"DESCONECTADO".equals(state);
    }

    /**
     * Strings that match none of the branches map to UNKNOWN_LEVEL; for example, "PARANDO" gives
     * LEVEL_NOTCONNECTED and "AGUARDANDO" gives LEVEL_NONETWORK.
     */
    static ConnectionLevel getLevel(String state) {
        if ("AGUARDANDO".equals(state)) {
            return ConnectionLevel.LEVEL_NONETWORK;
        } else if ("PARANDO".equals(state) || "DESCONECTADO".equals(state)) {
            return ConnectionLevel.LEVEL_NOTCONNECTED;
        } else if (Resolver.resolve(-7771029070304L).equals(state)) {
            return ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        } else if (Resolver.resolve(-6010092478944L).equals(state)) {
            return ConnectionLevel.LEVEL_CONNECTED;
        }
        return ConnectionLevel.UNKNOWN_LEVEL;
    }

    public static synchronized void register(VpnStateListener listener) {
        // A second registration of the same listener is ignored; a new listener is told the
        // current state at once instead of waiting for the next change.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.onStateChanged(state, stateMessage, 0, getLevel(state), null);
        }
    }

    public static void unregister(VpnStateListener listener) {
        stateListeners.remove(listener);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
        addLine(message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
        addLine(message);
    }

    public static void logStatus(int resId) {
        // Reads the application context from PrinceApp, so PrinceApp.onCreate must already have
        // run.
        logInfo(PrinceApp.getAppContext().getString(resId));
    }

    private static synchronized void addLine(String line) {
        lines.add(line);
        if (logListener != null) {
            logListener.onLine(line);
        }
    }

    public static synchronized List<String> getLines() {
        // Returns a copy, so callers can iterate over it while other threads add lines.
        return new ArrayList<String>(lines);
    }

    public static synchronized void setLogListener(LogListener listener) {
        // Only one LogListener is kept: a new one replaces the old, and null stops the forwarding.
        logListener = listener;
    }

    public static synchronized void clearLog() {
        // Clears only the stored lines; the listener and the state are kept.
        lines.clear();
    }
}
