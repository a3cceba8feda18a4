// Stand-in for the media relay, not the real proxy: an echo on loopback of what comes over TCP and
// of each UDP datagram, back to its sender.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Relay implements Closeable {
    public final AtomicInteger connections = new AtomicInteger();
    public final AtomicInteger datagrams = new AtomicInteger();
    /** All the bytes that came over TCP. */
    public final ByteArrayOutputStream tcpBytes = new ByteArrayOutputStream();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    public Relay(String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        ServerSocket server = new ServerSocket(port, 50, address);
        Switch.daemon(open, server, () -> {
            Socket socket = server.accept();
            connections.incrementAndGet();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4000];
            Switch.daemon(open, socket, () -> {
                int n = in.read(buffer);
                if (n < 0) {
                    throw new IOException("closed");
                }
                tcpBytes.write(buffer, 0, n);
                socket.getOutputStream().write(buffer, 0, n);
            });
        });
        DatagramSocket udp = new DatagramSocket(port, address);
        byte[] datagram = new byte[2000];
        Switch.daemon(open, udp, () -> {
            DatagramPacket packet = new DatagramPacket(datagram, datagram.length);
            udp.receive(packet);
            datagrams.incrementAndGet();
            udp.send(packet);
        });
    }

    @Override
    public void close() throws IOException {
        for (Closeable closeable : open) {
            closeable.close();
        }
    }
}
