/*
 * All three methods have empty bodies and no native library is loaded.
 */
package tun2socks;

import android.os.ParcelFileDescriptor;

/**
 * Stand-in for tun2socks, the native library that moves the VPN interface's packets to the SOCKS
 * server; no registry serves it. It accepts the interface and the address and forwards nothing.
 */
public class Tun2Socks {

    public static void start(ParcelFileDescriptor vpnInterface, String socksServerAddress) {
    }

    public static void setSocksServerAddress(String socksServerAddress) {
    }

    public static void stop() {
    }
}
