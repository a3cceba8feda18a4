package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AudioEngine;
import stubs.Dialer;
import stubs.Relay;

/** RTP from the audio engine to the relay and back, with no account and no switch. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Twenty bytes: "POST /v HTTP/1.1" followed by two CRLFs.
     */
    private static final String RTP_HEADER = "POST /v HTTP/1.1\r\n\r\n";

    private final List<Relay> relays = new ArrayList<>();
    private final List<ConnectionService> services = new ArrayList<>();
    private int mediaPort;

    @After
    public void stop() throws IOException {
        for (ConnectionService service : services) {
            // Services are destroyed before their relays close.
            service.onDestroy();
        }
        for (Relay relay : relays) {
            relay.close();
        }
    }

    private MediaHandler start(int relayCount, String... settings) throws Exception {
        StringBuilder proxies = new StringBuilder();
        for (int i = 0; i < relayCount; i++) {
            int port = Dialer.freePort();
            relays.add(new Relay("127.0.0.1", port));
            proxies.append(i == 0 ? "" : ",").append("127.0.0.1:").append(port);
        }
        mediaPort = Dialer.freePort();
        // The caller's pairs come first and the four fixed entries follow them, so for a repeated
        // name the fixed value wins.
        String[] all = Arrays.copyOf(settings, settings.length + 4);
        System.arraycopy(new String[] {"proxyAddresses", proxies.toString(), "mediaPort", "" + mediaPort}, 0,
                all, settings.length, 4);
        ConnectionService service = Dialer.start(all);
        services.add(service);
        // The handler appears while the service runs, so the main looper is polled until it does.
        Dialer.waitFor("the media handler", 5, () -> service.provider.mediaHandler != null);
        return service.provider.mediaHandler;
    }

    /** The header before the first packet that the relay got over TCP. */
    private byte[] tcpHeader(Relay relay) {
        // If fewer bytes came in, Arrays.copyOf pads the result with zeros.
        return Arrays.copyOf(relay.tcpBytes.toByteArray(), RTP_HEADER.length());
    }

    @Test
    public void tcpMediaComesBackAfterStopAndResumeWithRtpHeaderOnWifi() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MediaHandler media = start(1, "mediaTransport", "tcp", "rtpHeader", RTP_HEADER);
        AudioEngine engine = new AudioEngine();
        // true means a sent packet came back through the relay.
        assertTrue(engine.talk(mediaPort, 20));
        assertArrayEquals(RTP_HEADER.getBytes(), tcpHeader(relays.get(0)));

        // Stopping and then resuming must bring the media path back.
        media.tcpSocketManager.stop();
        media.tcpSocketManager.resume();
        assertTrue(engine.talk(mediaPort, 20));
    }

    @Test
    public void tcpHeaderOnMobileIsShortPaddedOrLong() throws Exception {
        start(1, "mediaTransport", "tcp", "rtpHeader", RTP_HEADER);
        assertTrue(new AudioEngine().talk(mediaPort, 20));
        byte[] header = tcpHeader(relays.get(0));
        // Without the Wi-Fi setting, only the first 12 of the 20 header bytes match, and the whole
        // header does not.
        assertArrayEquals(Arrays.copyOf(RTP_HEADER.getBytes(), 12), Arrays.copyOf(header, 12));
        assertFalse(Arrays.equals(RTP_HEADER.getBytes(), header));

        String longHeader = RTP_HEADER.repeat(10);
        start(1, "mediaTransport", "tcp", "rtpHeader", longHeader);
        assertTrue(new AudioEngine().talk(mediaPort, 20));
        byte[] sent = relays.get(1).tcpBytes.toByteArray();
        // The long header, 200 bytes, goes out whole.
        assertArrayEquals(longHeader.getBytes(), Arrays.copyOf(sent, longHeader.length()));
    }

    @Test
    public void tcpTakesANewSocketAfterTheSendingLimit() throws Exception {
        // With a limit of 3, a few packets past the first exchange must open a new TCP connection.
        start(1, "mediaTransport", "tcp", "socialPacketSendingLimit", "3");
        AudioEngine engine = new AudioEngine();
        assertTrue(engine.talk(mediaPort, 20));
        int connections = relays.get(0).connections.get();
        engine.talk(mediaPort, 1);
        engine.talk(mediaPort, 1);
        engine.talk(mediaPort, 1);
        Dialer.waitFor("a new connection", 5, () -> relays.get(0).connections.get() > connections);
    }

    @Test
    public void proxyMediaComesBackAfterStopAndResume() throws Exception {
        MediaHandler media = start(1, "mediaTransport", "proxy");
        AudioEngine engine = new AudioEngine();
        assertTrue(engine.talk(mediaPort, 20));

        media.proxySocketManager.stop();
        media.proxySocketManager.resume();
        assertTrue(engine.talk(mediaPort, 20));
    }

    @Test
    public void proxyTakesANewSocketAfterTheSendingLimit() throws Exception {
        // The flag is static, so it is cleared here so that an earlier test cannot make this one
        // fail.
        SIPProvider.proxyConnectFailed = false;
        start(1, "mediaTransport", "proxy", "socialPacketSendingLimit", "3");
        AudioEngine engine = new AudioEngine();
        assertTrue(engine.talk(mediaPort, 20));
        int connections = relays.get(0).connections.get();
        // Thirty packets against a limit of 3 must give at least three new connections.
        for (int i = 0; i < 30; i++) {
            engine.talk(mediaPort, 1);
        }
        Dialer.waitFor("three new connections", 5, () -> relays.get(0).connections.get() >= connections + 3);
        assertFalse(SIPProvider.proxyConnectFailed);
    }

    @Test
    public void udpMediaComesBackAndBypassTakesTheProxiesInTurn() throws Exception {
        // Two relays with a limit of 2: the sending should switch between the proxies.
        start(2, "mediaTransport", "udp", "socialPacketSendingLimit", "2");
        AudioEngine engine = new AudioEngine();
        assertTrue(engine.talk(mediaPort, 20));
        for (int i = 0; i < 6; i++) {
            engine.talk(mediaPort, 1);
        }
        // The counts are compared as doubles with a delta of 1, so the two relays may differ by
        // one datagram.
        assertEquals(relays.get(0).datagrams.get(), relays.get(1).datagrams.get(), 1);
    }
}
