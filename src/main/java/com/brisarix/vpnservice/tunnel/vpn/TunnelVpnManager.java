/*
 * A process-wide singleton through which TunnelVpnService, TunnelClient and callers share the live
 * client and a starting flag; every access is synchronized.
 */
package com.brisarix.vpnservice.tunnel.vpn;

/**
 * Holds the running TunnelClient, and whether a VPN service start is under way.
 */
public class TunnelVpnManager {
    private static final TunnelVpnManager instance = new TunnelVpnManager();

    private TunnelClient client;
    private boolean starting;

    public static TunnelVpnManager getInstance() {
        return instance;
    }

    public synchronized void markStarting() {
        // Set by whoever begins a start; setClient clears it whether the start succeeded or not.
        starting = true;
    }

    public synchronized boolean isStarting() {
        return starting;
    }

    public synchronized TunnelClient getClient() {
        return client;
    }

    public synchronized void setClient(TunnelClient client) {
        // Also ends the starting phase, so both the success and the failure paths have to call
        // setClient.
        this.client = client;
        starting = false;
    }
}
