// Stand-in for the switch, not the real one: a SIP registrar that checks REGISTER's MD5 digest
// against its accounts, and a signup that creates real accounts. TCP on the given port, +1 and
// +22, UDP on the port, and TLS signup where asked; messages framed as SIPProvider frames them.
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Switch implements Closeable {
    private static final String REALM = "switch";
    private static final String STORE_PASSWORD = "switchstub";

    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Every message received, its header stripped. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The port of the last message received. */
    public volatile int lastPort;
    /** Receives without answering. */
    public volatile boolean silent;
    /** Over TCP, waits this long (ms) after the first byte of each reply's length. */
    public volatile int pause;

    private final InetAddress address;
    private final int headerLength;
    private final Random random = new Random();
    private final String nonce = Long.toHexString(random.nextLong());
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    interface Loop {
        void run() throws Exception;
    }

    static void daemon(List<Closeable> open, Closeable closeable, Loop loop) {
        open.add(closeable);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    loop.run();
                }
            } catch (Exception e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public Switch(String host, int port, int headerLength) throws IOException {
        this.address = InetAddress.getByName(host);
        this.headerLength = headerLength;
        for (int p : new int[] {port, port + 1, port + 22}) {
            ServerSocket server = new ServerSocket(p, 50, address);
            daemon(open, server, () -> serve(server.accept(), p, headerLength, false));
        }
        DatagramSocket udp = new DatagramSocket(port, address);
        byte[] buffer = new byte[2000];
        daemon(open, udp, () -> {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()), port, false);
            if (reply != null) {
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        });
    }

    /**
     * Opens signup over TLS at the port, with a key that the JDK's keytool makes now, and points
     * this JVM's default trust store at that key. A silent TLS signup never answers.
     */
    public void tls(int port, boolean silentTls) throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "switch-stub-" + ProcessHandle.current().pid() + ".p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "RSA", "-alias", "switch", "-dname", "CN=localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            store.deleteOnExit();
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory().createServerSocket(port, 50, address);
        daemon(open, server, () -> serve(server.accept(), port, 0, silentTls));
    }

    /** Reads framed messages from one connection and answers them, in a thread of its own. */
    private void serve(Socket socket, int port, int outerHeader, boolean silentHere) {
        daemon(open, socket, () -> {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readFully(new byte[outerHeader]);
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            byte[] reply = answer(body, port, silentHere);
            if (reply != null) {
                byte[] framed = new byte[outerHeader + 2 + reply.length];
                framed[outerHeader] = (byte) (reply.length >> 8);
                framed[outerHeader + 1] = (byte) reply.length;
                System.arraycopy(reply, 0, framed, outerHeader + 2, reply.length);
                OutputStream out = socket.getOutputStream();
                int split = pause > 0 ? outerHeader + 1 : framed.length;
                out.write(framed, 0, split);
                Thread.sleep(pause);
                out.write(framed, split, framed.length - split);
            }
        });
    }

    /** The reply's body, its header first, or null for none. */
    private byte[] answer(byte[] body, int port, boolean silentHere) {
        String request = new String(body, headerLength, body.length - headerLength, StandardCharsets.ISO_8859_1);
        received.add(request);
        lastPort = port;
        String reply;
        if (silent || silentHere) {
            return null;
        } else if (request.startsWith("SIGNUP")) {
            String user = "user" + (accounts.size() + 1);
            String password = Long.toHexString(random.nextLong());
            accounts.put(user, password);
            reply = "SIGNUP OK\r\nUser: " + user + "\r\nPassword: " + password + "\r\n\r\n";
        } else if (request.startsWith("REGISTER")) {
            reply = register(request);
        } else {
            return null;
        }
        byte[] text = reply.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[headerLength + text.length];
        System.arraycopy(text, 0, out, headerLength, text.length);
        return out;
    }

    private String register(String request) {
        StringBuilder headers = new StringBuilder();
        String authorization = null;
        for (String line : request.split("\r\n")) {
            if (line.matches("(Via|v|From|f|To|t|Call-ID|i|CSeq):.*")) {
                headers.append(line).append("\r\n");
            } else if (line.startsWith("Authorization: Digest ")) {
                authorization = line;
            }
        }
        String status;
        if (authorization == null) {
            status = "401 Unauthorized";
            headers.append("WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n");
        } else {
            String user = parameter(authorization, "username");
            String password = accounts.get(user);
            String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" +
                    md5("REGISTER:" + parameter(authorization, "uri")));
            boolean valid = password != null && nonce.equals(parameter(authorization, "nonce")) &&
                    expected.equals(parameter(authorization, "response"));
            status = valid ? "200 OK" : "403 Forbidden";
        }
        return "SIP/2.0 " + status + "\r\n" + headers + "Content-Length: 0\r\n\r\n";
    }

    private static String parameter(String header, String name) {
        Matcher matcher = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public long count(String method) {
        return received.stream().filter(message -> message.startsWith(method)).count();
    }

    @Override
    public void close() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
