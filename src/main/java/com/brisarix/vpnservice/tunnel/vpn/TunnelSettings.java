/*
 * An unmodifiable, serializable set of everything TunnelVpnService needs, passed as the
 * vpnSettings extra of its start intent. Of these fields TunnelClient reads the SOCKS address, the
 * VPN DNS servers and the three app-filter fields.
 */
package com.brisarix.vpnservice.tunnel.vpn;

import java.io.Serializable;

/**
 * What TunnelVpnService needs to bring up the VPN, handed to it in the start intent.
 */
public class TunnelSettings implements Serializable {
    /**
     * A host:port string that is passed to tun2socks unchanged.
     */
    public final String socksServerAddress;
    public final boolean dnsForwarding;
    public final String[] sshDnsServers;
    public final boolean anonymous;
    public final String sshUser;
    /**
     * Added to the VPN interface in array order.
     */
    public final String[] vpnDnsServers;
    public final boolean appFilterEnabled;
    public final boolean appFilterBypassMode;
    /**
     * Package names, read only when appFilterEnabled is set; appFilterBypassMode decides whether
     * they are allowed or disallowed.
     */
    public final String[] filteredApps;
    public final boolean tetheringSubnetEnabled;
    public final boolean udpForwarding;

    /**
     * The arrays are stored without copying, so later changes to an array passed in show through
     * these settings.
     */
    public TunnelSettings(String socksServerAddress, boolean dnsForwarding, String[] sshDnsServers,
            boolean anonymous, String sshUser, String[] vpnDnsServers, boolean appFilterEnabled,
            boolean appFilterBypassMode, String[] filteredApps, boolean tetheringSubnetEnabled,
            boolean udpForwarding) {
        this.socksServerAddress = socksServerAddress;
        this.dnsForwarding = dnsForwarding;
        this.sshDnsServers = sshDnsServers;
        this.anonymous = anonymous;
        this.sshUser = sshUser;
        this.vpnDnsServers = vpnDnsServers;
        this.appFilterEnabled = appFilterEnabled;
        this.appFilterBypassMode = appFilterBypassMode;
        this.filteredApps = filteredApps;
        this.tetheringSubnetEnabled = tetheringSubnetEnabled;
        this.udpForwarding = udpForwarding;
    }
}
