package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.service.ConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Dialer;
import stubs.Switch;

/** Starting with no saved account. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignupTest {
    private int port;
    private Switch switchStub;
    private ConnectionService service;

    @Before
    public void startSwitch() throws Exception {
        port = Dialer.freePort();
        // The third argument matches the headerLength of 2 set in signUp.
        switchStub = new Switch("127.0.0.1", port, 2);
    }

    @After
    public void stop() {
        service.onDestroy();
        switchStub.close();
    }

    private void signUp(String... settings) throws Exception {
        // The switch settings come first and the test's pairs after them, so a repeated name takes
        // the test's value.
        String[] all = new String[settings.length + 6];
        System.arraycopy(new String[] {"switchIp", "127.0.0.1", "switchPort", "" + port, "headerLength", "2"}, 0, all, 0, 6);
        System.arraycopy(settings, 0, all, 6, settings.length);
        service = Dialer.start(all);
        Dialer.waitFor("registration", 15, () -> service.provider.registered);
        // The account the switch stub created must be the one the service saved.
        assertEquals(switchStub.accounts.get(service.getUserName()), service.getPassword());
    }

    @Test
    public void signsUpOverTcpAndRegisters() throws Exception {
        signUp();
        assertEquals(1, switchStub.count("SIGNUP"));
    }

    @Test
    public void repliesThatComeInPiecesAreReadWhole() throws Exception {
        // The stub pauses 1200 ms, so replies arrive in pieces and must still be read whole.
        switchStub.pause = 1200;
        signUp();
    }

    @Test
    public void signsUpOverTlsAndRegisters() throws Exception {
        int tlsPort = Dialer.freePort();
        switchStub.tls(tlsPort, false);
        signUp("tlsAddress", "127.0.0.1:" + tlsPort);
        assertEquals(1, switchStub.count("SIGNUP"));
        // An answered TLS signup leaves free-data mode off.
        assertFalse(service.provider.freeDataMode);
    }

    @Test
    public void silentTlsSignupFallsBackToFreeData() throws Exception {
        int tlsPort = Dialer.freePort();
        switchStub.tls(tlsPort, true);
        // With TCP signalling off and TLS silent, signup is sent twice and ends in free-data mode.
        signUp("tlsAddress", "127.0.0.1:" + tlsPort, "useTCPforSignaling", "false");
        assertEquals(2, switchStub.count("SIGNUP"));
        assertTrue(service.provider.freeDataMode);
    }
}
