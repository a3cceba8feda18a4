package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Dialer;
import stubs.ProviderPage;
import stubs.Switch;

/** Over UDP, against a switch that does not answer. */
@RunWith(RobolectricTestRunner.class)
public class RetransmissionTest {
    private int port;
    private Switch silentSwitch;
    private ProviderPage page;
    private ConnectionService service;

    @Before
    public void startSwitch() throws Exception {
        port = Dialer.freePort();
        silentSwitch = new Switch("127.0.0.1", port, 0);
        silentSwitch.silent = true;
    }

    @After
    public void stop() {
        service.onDestroy();
        silentSwitch.close();
        // page stays null if start was never called.
        if (page != null) {
            page.stop();
        }
    }

    private ConnectionService start(String pageSwitchIp, String userName) throws Exception {
        int pagePort = Dialer.freePort();
        page = new ProviderPage(pagePort, pageSwitchIp);
        // Signalling goes over UDP, and the provider page is looked up at providerUrl.
        return service = Dialer.start("switchIp", "127.0.0.1", "switchPort", "" + port, "useTCPforSignaling", "false",
                "userName", userName, "password", "secret", "providerUrl", "http://127.0.0.1:" + pagePort + "/feed");
    }

    @Test
    public void sixUnansweredSendsLookTheSwitchUpAndRegisterThere() throws Exception {
        // This switch shares the port on another loopback address, so it is reached only after the
        // page names it.
        try (Switch found = new Switch("127.0.0.2", port, 0)) {
            found.accounts.put("alice", "secret");
            start("127.0.0.2", "alice");
            Dialer.waitFor("registration at the switch that the page names", 15, () -> service.provider.registered);
            // Six REGISTERs go to the silent switch before the client moves to the address the
            // page gives.
            assertEquals(6, silentSwitch.count("REGISTER"));
            assertEquals("127.0.0.2", service.provider.switchAddress.getHostString());
        }
    }

    @Test
    public void answeredRegisterIsSentOnce() throws Exception {
        // This switch answers, so retransmission should stop.
        silentSwitch.silent = false;
        silentSwitch.accounts.put("alice", "secret");
        start(null, "alice");
        Dialer.waitFor("registration", 5, () -> service.provider.registered);
        Dialer.idleFor(2500);
        // Two REGISTERs, the second carrying the digest, and no resends during the 2.5 s idle.
        assertEquals(2, silentSwitch.count("REGISTER"));
    }

    @Test
    public void pageWithoutTheAddressKeepsIt() throws Exception {
        start(null, "alice");
        // Six unanswered sends, one lookup that finds no Lite entry, then a seventh REGISTER to
        // the same address.
        Dialer.waitFor("the lookup and a REGISTER after it", 15,
                () -> page.requests.get() == 1 && silentSwitch.count("REGISTER") == 7);
        assertEquals("127.0.0.1", service.provider.switchAddress.getHostString());
        assertEquals(port, service.provider.switchAddress.getPort());
    }

    @Test
    public void unansweredDisconnectIsNotLookedUp() throws Exception {
        // An empty user name starts with a signup instead of a REGISTER.
        start(null, "");
        Dialer.waitFor("the start", 5, () -> silentSwitch.count("SIGNUP") == 1);
        service.provider.retransmissionThread.send(new ByteArray("BYE sip:127.0.0.1 SIP/2.0\r\n\r\n"), State.DISCONNECT);
        Dialer.idleFor(3000);
        // DISCONNECT is also sent six times in all, but the page is never requested.
        assertEquals(6, silentSwitch.count("BYE"));
        assertEquals(0, page.requests.get());
    }
}
