/*
 * Holds the app's one process thread and TunnelController in static fields guarded by the class
 * lock. start launches the process thread, then runs a controller on a new thread, and the
 * controller's stop callback interrupts the process thread. stop asks the controller to stop the
 * service, and restart replaces only the process thread.
 */
package com.brisarix.vpnservice.sshtunnel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts and stops the tunnel: the process thread that runs the tunnel binary, and the
 * controller that brings the VPN service up.
 */
public class TunnelRestarter {
    private static TunnelProcessThread processThread;
    private static TunnelController controller;

    public static synchronized void start(Context context) {
        startProcess(context);
        // The controller gets a Handler on the main looper, so it can post work back to the UI
        // thread.
        controller = new TunnelController(new Handler(Looper.getMainLooper()), context);
        controller.setListener(new TunnelController.TunnelListener() {
            @Override
            public void onTunnelStopped() {
                stopProcess();
            }
        });
        // The controller is a Runnable on its own thread, so start returns at once.
        new Thread(controller).start();
    }

    public static synchronized void stop(Context context) {
        // Does nothing before the first start; the process thread is stopped later, through the
        // controller's onTunnelStopped callback.
        if (controller != null) {
            controller.stopService();
        }
    }

    /**
     * Starts a fresh process thread; the VPN stays up.
     */
    public static synchronized void restart(Context context) {
        startProcess(context);
    }

    private static void startProcess(Context context) {
        processThread = new TunnelProcessThread(context);
        processThread.start();
    }

    private static synchronized void stopProcess() {
        if (processThread != null) {
            // An interrupt only signals the thread, which ends once its code notices; clearing the
            // field makes a second stopProcess do nothing.
            processThread.interrupt();
            processThread = null;
        }
    }
}
