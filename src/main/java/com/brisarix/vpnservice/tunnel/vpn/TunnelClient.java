/*
 * Sets up the VPN interface with a single address, a route for all IPv4 traffic, the DNS servers
 * and an optional per-app filter, then hands it and the SOCKS address to tun2socks.
 * TunnelVpnService calls start from onStartCommand and stop from onRevoke. stop undoes start,
 * clears the manager's client, sends the disconnect broadcast locally and stops the service.
 */
package com.brisarix.vpnservice.tunnel.vpn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisarix.vpnservice.logger.AppLog;

import java.io.IOException;

import tun2socks.Tun2Socks;

/**
 * Builds the VPN interface from the settings and hands it, with the SOCKS server's address, to
 * tun2socks, which moves the interface's packets through the tunnel.
 */
public class TunnelClient {
    private static final String INTERFACE_ADDRESS = "10.0.0.2";

    private final TunnelVpnService service;
    private final TunnelSettings settings;
    private ParcelFileDescriptor vpnInterface;

    public TunnelClient(TunnelVpnService service, TunnelSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    /**
     * Returns false when the VPN interface could not be made.
     */
    public boolean start() {
        // Builder is an inner class of VpnService, so it has to be created through the service
        // instance.
        VpnService.Builder builder = service.new Builder();
        builder.addAddress(INTERFACE_ADDRESS, 32);
        // A prefix length of 0 routes every IPv4 destination into the interface.
        builder.addRoute("0.0.0.0", 0);
        for (String dnsServer : settings.vpnDnsServers) {
            builder.addDnsServer(dnsServer);
        }
        // One builder cannot mix allowed and disallowed apps, so the bypass flag picks one kind
        // for the whole list: in bypass mode the listed apps skip the VPN, otherwise only they use
        // it.
        if (settings.appFilterEnabled) {
            for (String app : settings.filteredApps) {
                try {
                    if (settings.appFilterBypassMode) {
                        builder.addDisallowedApplication(app);
                    } else {
                        builder.addAllowedApplication(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.logError("app not found: " + app);
                }
            }
        }
        // establish returns null when the app does not hold VPN consent, for example after it was
        // revoked.
        vpnInterface = builder.establish();
        if (vpnInterface == null) {
            AppLog.logError("VPN interface not established");
            return false;
        }
        // Only reached with a valid interface; from here on tun2socks reads and writes its
        // packets.
        Tun2Socks.start(vpnInterface, settings.socksServerAddress);
        return true;
    }

    public void setSocksServerAddress(String socksServerAddress) {
        // Goes straight to tun2socks, so the address can change without rebuilding the interface;
        // the settings object keeps the first address.
        Tun2Socks.setSocksServerAddress(socksServerAddress);
    }

    public void stop() {
        // tun2socks stops before the descriptor closes, so it is no longer using the interface
        // when the interface goes away.
        Tun2Socks.stop();
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
            }
        } catch (IOException e) {
            AppLog.logError("closing the VPN interface: " + e);
        }
        // Set to null even when close failed, so a second stop skips the close.
        vpnInterface = null;
        // Clearing the client also resets the manager's starting flag.
        TunnelVpnManager.getInstance().setClient(null);
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("tunnelVpnDisconnectBroadcast"));
        service.stopSelf();
    }
}
