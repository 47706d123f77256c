/*
 * Robolectric tests pin small rules the tunnel code leans on, each feeding hand-made input
 * straight to a static helper or small object and checking the result, with no network or VPN
 * involved. Only the state test touches shared state: AppLog's state and listeners are static, so
 * it starts and ends at DESCONECTADO and unregisters its listener in a finally block.
 */
package com.brisarix.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import app.strings.Resolver;
import com.brisarix.vpnservice.config.ExpiryUtils;
import com.brisarix.vpnservice.logger.AppLog;
import com.brisarix.vpnservice.logger.ConnectionLevel;
import com.brisarix.vpnservice.sshtunnel.TunnelController;
import com.brisarix.vpnservice.sshtunnel.TunnelProcessThread;
import com.brisarix.vpnservice.util.OutputPump;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the tunnel's jobs rest on: server addresses, tunnel output, states and expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {

    /**
     * Passes only if resolveHost throws UnknownHostException, taken to mean the text went to a
     * name lookup instead of being parsed as a literal; a returned address fails the test.
     */
    private static void assertLookedUp(String host) {
        try {
            TunnelController.resolveHost(host);
            fail(host + " was taken as an address");
        } catch (UnknownHostException e) {
            // the tests' JVM resolves no names, so a lookup fails
        }
    }

    @Test
    public void resolveHostParsesOnlyFourDecimalFieldsUpTo255() throws Exception {
        // Leading zeros are read as decimal, so 010 gives 10, and the host name keeps the text as
        // typed.
        InetAddress parsed = TunnelController.resolveHost("010.200.0.255");
        assertEquals("10.200.0.255", parsed.getHostAddress());
        assertEquals("010.200.0.255", parsed.getHostName());

        // Each case breaks one rule: a field over 255, four digits, an empty field, five fields, a
        // letter, a plain name.
        assertLookedUp("10.0.0.256");
        assertLookedUp("10.0.0.1000");
        assertLookedUp("10..0.1");
        assertLookedUp("10.0.0.1.5");
        assertLookedUp("10.0.0.a");
        assertLookedUp("vpn.example");
    }

    @Test
    public void firstIpv4AddressSkipsIpv6AndAllowsNone() throws Exception {
        InetAddress v6 = InetAddress.getByName("::1");
        InetAddress v4 = InetAddress.getByName("192.0.2.7");

        assertSame(v4, TunnelProcessThread.firstIpv4Address(new InetAddress[]{v6, v4}));
        assertNull(TunnelProcessThread.firstIpv4Address(new InetAddress[]{v6}));
        assertNull(TunnelProcessThread.firstIpv4Address(new InetAddress[0]));
    }

    @Test
    public void outputPumpHandsOnEveryLineInOrder() throws Exception {
        List<String> lines = new ArrayList<String>();
        OutputPump pump = new OutputPump(new ByteArrayInputStream("one\n\nthree".getBytes(StandardCharsets.UTF_8)),
                lines::add);
        pump.start();
        // join waits for end of stream with a 5 s cap; the final line has no newline yet must
        // still arrive.
        pump.join(5000);

        assertEquals(List.of("one", "", "three"), lines);
    }

    @Test
    public void statesReachListenersWithTheirLevel() {
        List<ConnectionLevel> levels = new ArrayList<ConnectionLevel>();
        AppLog.VpnStateListener listener = (String state, String message, int resId, ConnectionLevel level, Intent intent)
                -> levels.add(level);
        AppLog.updateState("DESCONECTADO", "stopped");
        // register at once delivers the current DESCONECTADO, which gives the first NOTCONNECTED;
        // the second register adds nothing, so six levels come from that call plus five updates.
        AppLog.register(listener);
        AppLog.register(listener);
        try {
            AppLog.updateState("AGUARDANDO", "no network");
            AppLog.updateState(Resolver.resolve(-7771029070304L), "connecting");
            AppLog.updateState(Resolver.resolve(-6010092478944L), "connected");
            assertTrue(AppLog.isRunning());
            AppLog.updateState("PARANDO", "stopping");
            AppLog.updateState("something else", "?");
        } finally {
            // Unregistered before the reset, so the closing DESCONECTADO is not recorded and
            // AppLog is left stopped.
            AppLog.unregister(listener);
            AppLog.updateState("DESCONECTADO", "stopped");
        }

        assertEquals(List.of(ConnectionLevel.LEVEL_NOTCONNECTED, ConnectionLevel.LEVEL_NONETWORK,
                ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, ConnectionLevel.LEVEL_CONNECTED,
                ConnectionLevel.LEVEL_NOTCONNECTED, ConnectionLevel.UNKNOWN_LEVEL), levels);
        assertFalse(AppLog.isRunning());
    }

    @Test
    public void expiredOnlyForASetTimeInThePast() {
        long now = System.currentTimeMillis();

        // 0 counts as no set time and is not expired; a minute either side of now checks the
        // comparison with the clock.
        assertFalse(ExpiryUtils.isExpired(0));
        assertTrue(ExpiryUtils.isExpired(now - 60000));
        assertFalse(ExpiryUtils.isExpired(now + 60000));
    }
}
