/*
 * Connects the main screen's log TextView to AppLog. setup registers this object as AppLog's
 * single LogListener; lines arriving from any thread are posted to the main looper and appended as
 * HTML. resume rebuilds the view from AppLog's stored lines, and release unregisters. setup must
 * run after the content view is set, because append uses logView.
 */
package com.fenlanex.udp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.brisarix.vpnservice.logger.AppLog;

/**
 * The logs drawer of the main screen: shows AppLog's lines as they come.
 */
public class DrawerManager implements AppLog.LogListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DrawerLayout drawerLayout;
    private TextView logView;

    public DrawerManager(Activity activity) {
    }

    public void setup(Activity activity) {
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        logView = activity.findViewById(R.id.log_text);
        // Replaces any earlier LogListener, so only the screen set up last receives lines.
        AppLog.setLogListener(this);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void onLine(final String line) {
        // AppLog calls onLine on the logging thread while it holds its lock; posting moves the
        // view update to the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                append(line);
            }
        });
    }

    private void append(String line) {
        // Lines are parsed as legacy HTML, so markup such as strong tags shows as formatting.
        logView.append(Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY));
        logView.append("\n");
    }

    public void onVpnStarting() {
        // Empties both the stored log and the view, so a new connection starts with a fresh log.
        AppLog.clearLog();
        logView.setText("");
    }

    public void resume() {
        // Cleared first, so showing the screen again doesn't repeat lines already shown.
        logView.setText("");
        for (String line : AppLog.getLines()) {
            append(line);
        }
    }

    public void release() {
        AppLog.setLogListener(null);
    }
}
