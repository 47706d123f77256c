package tun2socks;

import android.os.ParcelFileDescriptor;

/**
 * Stand-in for tun2socks, the native library that moves the VPN interface's packets to the SOCKS
 * server; no registry serves it. It takes the interface and the address and forwards nothing.
 */
public class Tun2Socks {
    private static ParcelFileDescriptor vpnInterface;
    private static String socksServerAddress;

    public static synchronized void start(ParcelFileDescriptor vpnInterface, String socksServerAddress) {
        Tun2Socks.vpnInterface = vpnInterface;
        Tun2Socks.socksServerAddress = socksServerAddress;
    }

    public static synchronized void setSocksServerAddress(String socksServerAddress) {
        Tun2Socks.socksServerAddress = socksServerAddress;
    }

    public static synchronized void stop() {
        vpnInterface = null;
        socksServerAddress = null;
    }
}
