// Stand-in for the phone's audio engine, not the real one: sends RTP packets to the media port on
// loopback and takes what comes back.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AudioEngine {
    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final List<byte[]> sent = new ArrayList<>();
    private int sequence;

    public AudioEngine() throws IOException {
        socket.setSoTimeout(300);
    }

    /** Sends RTP packets (PCMU, 20 ms) to the port until one of them comes back; false after that many. */
    public boolean talk(int mediaPort, int packets) throws IOException {
        byte[] buffer = new byte[2000];
        for (int i = 0; i < packets; i++) {
            byte[] rtp = new byte[172];
            rtp[0] = (byte) 0x80;
            rtp[2] = (byte) (++sequence >> 8);
            rtp[3] = (byte) sequence;
            rtp[7] = (byte) (sequence * 160);
            rtp[11] = 7;
            Arrays.fill(rtp, 12, rtp.length, (byte) sequence);
            sent.add(rtp);
            socket.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), mediaPort));
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] back = Arrays.copyOf(buffer, packet.getLength());
                if (sent.stream().anyMatch(packetSent -> Arrays.equals(packetSent, back))) {
                    System.out.println("audio engine: RTP packet " + (((back[2] & 0xff) << 8) | (back[3] & 0xff)) +
                            " came back, " + back.length + " bytes");
                    return true;
                }
            } catch (SocketTimeoutException e) {
                // nothing back yet
            }
        }
        return false;
    }
}
