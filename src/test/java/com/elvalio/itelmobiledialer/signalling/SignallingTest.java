package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.service.ConnectionService.NetworkType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.Dialer;
import stubs.Switch;

/**
 * Registering as alice with a switch stub; signalling goes over TCP unless a test turns it off.
 */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
    private int port;
    private Switch switchStub;
    private ConnectionService service;

    @Before
    public void startSwitch() throws Exception {
        port = Dialer.freePort();
        switchStub = new Switch("127.0.0.1", port, 0);
        switchStub.accounts.put("alice", "secret");
    }

    @After
    public void stop() {
        service.onDestroy();
        switchStub.close();
    }

    private ConnectionService start(String... settings) {
        // The test's pairs follow these defaults, so they override them, as with userName "".
        String[] all = {"switchIp", "127.0.0.1", "switchPort", "" + port, "userName", "alice", "password", "secret"};
        String[] both = new String[all.length + settings.length];
        System.arraycopy(all, 0, both, 0, all.length);
        System.arraycopy(settings, 0, both, all.length, settings.length);
        return service = Dialer.start(both);
    }

    @Test
    public void registersOverTcpWithTheDigestOnWifi() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start();
        Dialer.waitFor("registration", 5, () -> service.provider.registered);
        assertEquals(NetworkType.WIFI, ConnectionService.networkType);
        // Two REGISTERs: the second answers the challenge with a Digest for alice.
        assertEquals(2, switchStub.count("REGISTER"));
        assertTrue(switchStub.received.get(1).contains("\r\nAuthorization: Digest username=\"alice\""));
    }

    @Test
    public void byteSaverRegistersCompactlyBehindAHeader() throws Exception {
        switchStub.close();
        port = Dialer.freePort();
        // A headerLength of 3 needs a switch stub started with 3.
        switchStub = new Switch("127.0.0.1", port, 3);
        switchStub.accounts.put("alice", "secret");
        start("headerLength", "3", "byteSaver", "2");
        Dialer.waitFor("registration", 5, () -> service.provider.registered);
        String register = switchStub.received.get(1);
        // With byteSaver 2, the compact header names v and t replace Via and To.
        assertTrue(register, register.contains("\r\nv: SIP/2.0/TCP ") && register.contains("\r\nt: <sip:alice@"));
        assertFalse(register.contains("\r\nVia:"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        switchStub.accounts.put("alice", "other");
        start();
        Dialer.waitFor("two REGISTERs", 5, () -> switchStub.count("REGISTER") == 2);
        // The extra half second checks that no registration follows the refused second REGISTER.
        Dialer.idleFor(500);
        assertFalse(service.provider.registered);
    }

    @Test
    public void emptyUserNameSendsNoRegister() throws Exception {
        // The silent switch leaves the signup unanswered.
        switchStub.silent = true;
        start("userName", "");
        Dialer.waitFor("signup", 5, () -> switchStub.count("SIGNUP") == 1);
        // For 1.5 s after the signup, no REGISTER may go out.
        Dialer.idleFor(1500);
        assertEquals(0, switchStub.count("REGISTER"));
    }

    @Test
    public void idleTcpReconnectsToTheNextPortAndRegistersThere() throws Exception {
        start();
        Dialer.waitFor("registration", 5, () -> service.provider.registered);
        // The idle connection is dropped and reopened on port + 1, where a fresh pair of REGISTERs
        // makes four in all.
        Dialer.waitFor("registration on port + 1", 10,
                () -> switchStub.lastPort == port + 1 && switchStub.count("REGISTER") == 4 && service.provider.registered);
        assertEquals(port + 1, service.provider.switchAddress.getPort());
    }

    @Test
    public void connectionThatTheSwitchClosesEndsItsRead() throws Exception {
        start();
        Dialer.waitFor("registration", 5, () -> service.provider.registered);
        switchStub.close();
        // The receiving thread must end once the switch closes the connection.
        Dialer.waitFor("the read to end", 5, () -> !service.provider.tcpRecvThread.isAlive());
    }

    @Test
    public void registersOverUdpOnEtisalat() throws Exception {
        // This operator name yields NetworkType.ETISALAT.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setNetworkOperatorName("Etisalat UAE");
        start("useTCPforSignaling", "false");
        Dialer.waitFor("registration", 5, () -> service.provider.registered);
        assertEquals(NetworkType.ETISALAT, ConnectionService.networkType);
        // The first message carries a UDP Via.
        assertTrue(switchStub.received.get(0).contains("\r\nVia: SIP/2.0/UDP "));
    }
}
