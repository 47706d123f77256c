/*
 * Started with a TunnelSettings extra, it builds and starts a TunnelClient, records the client in
 * TunnelVpnManager and reports the outcome in a local broadcast; when the system revokes the VPN,
 * it stops the client.
 */
package com.brisarix.vpnservice.tunnel.vpn;

import android.content.Intent;
import android.net.VpnService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The VPN service: brings up a TunnelClient with the settings of its start intent and says by a
 * local broadcast whether that worked.
 */
public class TunnelVpnService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry the vpnSettings extra; because START_NOT_STICKY is returned, the
        // system does not restart the service with a null intent.
        TunnelClient client = new TunnelClient(this, (TunnelSettings) intent.getSerializableExtra("vpnSettings"));
        boolean success = client.start();
        // Stores null on failure so no stale client stays, and clears the starting flag either
        // way.
        TunnelVpnManager.getInstance().setClient(success ? client : null);
        Intent started = new Intent("tunnelVpnStartBroadcast");
        started.putExtra("tunnelVpnStartSuccessExtra", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(started);
        // Without an interface the service has nothing to do, so it ends itself after reporting.
        if (!success) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Null when no start succeeded or the client has already stopped; client.stop also stops
        // this service.
        TunnelClient client = TunnelVpnManager.getInstance().getClient();
        if (client != null) {
            client.stop();
        }
    }
}
