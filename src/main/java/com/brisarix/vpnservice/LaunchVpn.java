/*
 * Gets VPN consent from the user, then hands off to TunnelRestarter and closes itself whatever the
 * answer.
 */
package com.brisarix.vpnservice;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.brisarix.vpnservice.sshtunnel.TunnelRestarter;

/**
 * Asks for VPN permission, starts the tunnel once it is given, and finishes.
 */
public class LaunchVpn extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null when this app already holds VPN consent, so no system dialog is
        // needed.
        Intent permission = VpnService.prepare(this);
        if (permission == null) {
            // Calling the result handler directly with RESULT_OK sends both paths through the same
            // start-and-finish code.
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(permission, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            TunnelRestarter.start(getApplicationContext());
        }
        // Finishes on refusal too, so this screen never stays open.
        finish();
    }
}
