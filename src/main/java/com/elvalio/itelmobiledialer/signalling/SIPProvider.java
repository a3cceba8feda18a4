package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.itelmobiledialer.media.MediaHandler;
import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.tls.ProxySocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Holds the transports: registers with the switch over TCP or UDP, signs up an account when none
 * is saved, looks the switch's address up when it stops answering, and starts the link to the
 * audio engine.
 */
public final class SIPProvider {
    private static final String TAG = "SIPProvider";
    private static final String[] HEADER_NAMES = {"Via", "From", "To", "Call-ID", "Contact", "Content-Length"};
    private static final String[] COMPACT_HEADER_NAMES = {"v", "f", "t", "i", "m", "l"};
    private static final ByteArray SIGNUP_REQUEST = new ByteArray("SIGNUP\r\n\r\n");

    public static Config config;
    public static final List<InetSocketAddress> proxyAddresses = new ArrayList<>();
    public static volatile boolean proxyConnectFailed;
    public static volatile boolean tcpSignalingActive;

    final ConnectionService context;
    public MediaHandler mediaHandler;
    final FileTransferManager fileTransferManager = new FileTransferManager();
    final InCallRetransmissionThread retransmissionThread = new InCallRetransmissionThread(this);
    volatile boolean signalingRunning;
    volatile boolean reconnectEnabled = true;
    volatile boolean reconnecting;
    volatile long lastSendTime;
    volatile long lastReceiveTime;
    volatile InetSocketAddress switchAddress;
    volatile Socket signalingSocket;
    volatile Socket autoSignupSocket;
    volatile ProxySocket autoSignupTlsSocket;
    InetSocketAddress tlsAddress;
    volatile boolean freeDataMode;
    public volatile boolean registered;

    private DatagramSocket signalingDatagramSocket;
    volatile TcpRecvThread tcpRecvThread;
    private AutoSignupTcpRecvThread autoSignupTcpThread;
    private AutoSignupTlsRecvThread autoSignupTlsThread;
    private final String callId = UUID.randomUUID().toString();
    private int cseq;
    private String realm;
    private String nonce;

    public SIPProvider(ConnectionService context) {
        this.context = context;
        config = new Config(context.getSharedPreferences(Config.PREFS, Context.MODE_PRIVATE));
        proxyAddresses.clear();
        for (String address : config.proxyAddresses.split(",")) {
            if (!address.isEmpty()) {
                proxyAddresses.add(toAddress(address));
            }
        }
        if (!config.tlsAddress.isEmpty()) {
            this.tlsAddress = toAddress(config.tlsAddress);
        }
        this.switchAddress = new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT);
    }

    public static Config getConfig() {
        return config;
    }

    public final void start() {
        this.signalingRunning = true;
        this.lastReceiveTime = System.currentTimeMillis();
        tcpSignalingActive = config.useTCPforSignaling;
        try {
            if (tcpSignalingActive) {
                this.signalingSocket = connectTo(this.switchAddress);
                this.tcpRecvThread = new TcpRecvThread(this, "SIPRecvThreadTCP", this.signalingSocket);
                this.tcpRecvThread.start();
            } else {
                this.signalingDatagramSocket = new DatagramSocket();
                new UdpRecvThread(this, "SIPRecvThread", this.signalingDatagramSocket).start();
                register();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not open signalling to " + this.switchAddress + ": " + e.getMessage());
        }
        if (this.context.getUserName().isEmpty() || this.context.getPassword().isEmpty()) {
            startAutoSignup();
        }
        if (config.mediaPort > 0) {
            try {
                this.mediaHandler = new MediaHandler(this);
                this.mediaHandler.start();
            } catch (IOException e) {
                Log.e(TAG, "Could not open the media port: " + e.getMessage());
            }
        }
    }

    public final void stop() {
        this.signalingRunning = false;
        this.retransmissionThread.shutdown();
        endAutoSignup();
        close(this.signalingSocket);
        close(this.signalingDatagramSocket);
        if (this.mediaHandler != null) {
            this.mediaHandler.shutdown();
        }
    }

    private static InetSocketAddress toAddress(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        return new InetSocketAddress(hostAndPort.substring(0, colon).trim(),
                Integer.parseInt(hostAndPort.substring(colon + 1).trim()));
    }

    private static Socket connectTo(InetSocketAddress address) throws IOException {
        Socket socket = new Socket();
        socket.connect(address, 10000);
        socket.setTcpNoDelay(true);
        return socket;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not close: " + e.getMessage());
        }
    }

    /** Sends REGISTER, compact with ByteSaver, when the switch's address and the account are set. */
    private void register() {
        if (!config.invalidSwitchIpAndPort() && this.context.getUserName().length() > 0 &&
                this.context.getPassword().length() > 0) {
            if (config.byteSaver == 2) {
                sendByteSaverRegister();
            } else {
                sendRegister();
            }
        }
    }

    final void sendRegister() {
        sendRegister(HEADER_NAMES);
    }

    final void sendByteSaverRegister() {
        sendRegister(COMPACT_HEADER_NAMES);
    }

    /** Answers the last digest challenge, if any, with the MD5 digest of the saved password. */
    private void sendRegister(String[] names) {
        String user = this.context.getUserName();
        String host = this.switchAddress.getHostString();
        String uri = "sip:" + host;
        String aor = "<sip:" + user + "@" + host + ">";
        this.cseq++;
        StringBuilder message = new StringBuilder("REGISTER " + uri + " SIP/2.0\r\n")
                .append(names[0]).append(": SIP/2.0/").append(tcpSignalingActive ? "TCP" : "UDP")
                .append(" dialer.invalid;branch=z9hG4bK").append(this.cseq).append("\r\n")
                .append(names[1]).append(": ").append(aor).append(";tag=").append(this.callId, 0, 8).append("\r\n")
                .append(names[2]).append(": ").append(aor).append("\r\n")
                .append(names[3]).append(": ").append(this.callId).append("\r\n")
                .append("CSeq: ").append(this.cseq).append(" REGISTER\r\n")
                .append(names[4]).append(": ").append(aor).append("\r\n");
        if (this.nonce != null) {
            String response = md5(md5(user + ":" + this.realm + ":" + this.context.getPassword()) + ":" +
                    this.nonce + ":" + md5("REGISTER:" + uri));
            message.append("Authorization: Digest username=\"").append(user).append("\", realm=\"")
                    .append(this.realm).append("\", nonce=\"").append(this.nonce).append("\", uri=\"")
                    .append(uri).append("\", response=\"").append(response).append("\"\r\n");
            this.nonce = null;
        }
        message.append(names[5]).append(": 0\r\n\r\n");
        this.retransmissionThread.send(new ByteArray(message.toString()), State.REGISTER);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the first header line of that name, or null. */
    private static String headerValue(String message, String name) {
        int line = message.indexOf("\n" + name + ":");
        if (line < 0) {
            return null;
        }
        int start = line + name.length() + 2;
        int end = message.indexOf('\r', start);
        return message.substring(start, end < 0 ? message.length() : end).trim();
    }

    /** A quoted parameter of a digest header, or null. */
    private static String parameter(String header, String name) {
        int start = header.indexOf(name + "=\"");
        return start < 0 ? null : header.substring(start + name.length() + 2, header.indexOf('"', start + name.length() + 2));
    }

    /**
     * The header of getHeaderLength() bytes before the message and, for TCP, that header and the
     * 2-byte length of the rest before it all.
     */
    private static ByteArray frame(ByteArray message, boolean tcp) {
        int header = config.getHeaderLength();
        int start = tcp ? 2 * header + 2 : header;
        ByteArray data = new ByteArray(start + message.length);
        if (tcp) {
            data.arr[header] = (byte) ((header + message.length) >> 8);
            data.arr[header + 1] = (byte) (header + message.length);
        }
        System.arraycopy(message.arr, 0, data.arr, start, message.length);
        data.length = data.arr.length;
        return data;
    }

    private void write(Socket socket, ByteArray message) throws IOException {
        ByteArray data = frame(message, true);
        this.lastSendTime = System.currentTimeMillis();
        socket.getOutputStream().write(data.arr, 0, data.length);
    }

    public final void sendMessage(ByteArray message) {
        try {
            if (tcpSignalingActive) {
                write(this.signalingSocket, message);
            } else {
                ByteArray data = frame(message, false);
                this.lastSendTime = System.currentTimeMillis();
                this.signalingDatagramSocket.send(new DatagramPacket(data.arr, data.length, this.switchAddress));
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not send to " + this.switchAddress + ": " + e.getMessage());
        }
    }

    public static void removeHeader(ByteArray data) {
        int header = config.getHeaderLength();
        System.arraycopy(data.arr, header, data.arr, 0, data.length - header);
        data.length -= header;
    }

    public static boolean checkSocket(Socket socket) {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * One read for the TCP receive threads. The end of the stream closes the socket, which ends the
     * thread; a read timeout in the middle of a message reads nothing, so the message goes on.
     */
    static int read(Socket socket, byte[] buffer, int offset, int length, boolean inMessage) throws IOException {
        try {
            int count = socket.getInputStream().read(buffer, offset, length);
            if (count < 0) {
                socket.close();
                throw new EOFException("Connection closed by " + socket.getRemoteSocketAddress());
            }
            return count;
        } catch (SocketTimeoutException e) {
            if (inMessage) {
                return 0;
            }
            throw e;
        }
    }

    /** Put before media on mobile networks when the RTP header is 183 bytes or more. */
    public static byte[] getLongRtpHeader() {
        return config.RTP_HEADER.getBytes();
    }

    /** Put before media on mobile networks, padded with random bytes, below 183 bytes. */
    public static byte[] getShortRtpHeader() {
        byte[] header = config.RTP_HEADER.getBytes();
        return Arrays.copyOf(header, Math.min(12, header.length));
    }

    final void onPacketReceived() {
        this.lastReceiveTime = System.currentTimeMillis();
    }

    final void handleReceivedPacket(ByteArray data, InetSocketAddress from) {
        onPacketReceived();
        if (config.getHeaderLength() > 0) {
            removeHeader(data);
        }
        processSignalingMessage(data);
    }

    /** Answers REGISTER's responses: 401 with the digest, 200 registers, other finals refuse. */
    final void processSignalingMessage(ByteArray data) {
        String message = new String(data.arr, 0, data.length, StandardCharsets.ISO_8859_1);
        String cseq = headerValue(message, "CSeq");
        if (!message.startsWith("SIP/2.0 ") || cseq == null || !cseq.endsWith("REGISTER")) {
            return;
        }
        this.retransmissionThread.cancelPending(State.REGISTER);
        int code = Integer.parseInt(message.substring(8, 11));
        if (code == 401) {
            String challenge = headerValue(message, "WWW-Authenticate");
            this.realm = parameter(challenge, "realm");
            this.nonce = parameter(challenge, "nonce");
            register();
        } else if (code >= 200) {
            this.registered = code == 200;
            Log.w(TAG, message.substring(0, message.indexOf('\r')) + " for " + this.context.getUserName() +
                    " at " + this.switchAddress + (this.registered ? ": registered" : ": not registered"));
        }
    }

    private void startAutoSignup() {
        if (this.tlsAddress == null) {
            startTcpSignup();
            return;
        }
        try {
            this.autoSignupTlsSocket = new ProxySocket();
            this.autoSignupTlsSocket.connect(this.tlsAddress);
            this.autoSignupTlsThread = new AutoSignupTlsRecvThread(this, "AutoSignupTLS", this.autoSignupTlsSocket);
            this.autoSignupTlsThread.start();
            ByteArray request = frame(SIGNUP_REQUEST, false);
            this.autoSignupTlsSocket.write(request.arr, 0, request.length);
            this.lastSendTime = System.currentTimeMillis();
            Log.w(TAG, "Signing up over TLS at " + this.tlsAddress);
        } catch (IOException e) {
            Log.e(TAG, "Could not sign up over TLS at " + this.tlsAddress + ": " + e.getMessage());
        }
    }

    private void startTcpSignup() {
        try {
            this.autoSignupSocket = connectTo(this.switchAddress);
            this.autoSignupTcpThread = new AutoSignupTcpRecvThread(this, "AutoSignupTCP", this.autoSignupSocket);
            this.autoSignupTcpThread.start();
            write(this.autoSignupSocket, SIGNUP_REQUEST);
            Log.w(TAG, "Signing up over TCP at " + this.switchAddress);
        } catch (IOException e) {
            Log.e(TAG, "Could not sign up over TCP at " + this.switchAddress + ": " + e.getMessage());
        }
    }

    private void endAutoSignup() {
        if (this.autoSignupTcpThread != null) {
            this.autoSignupTcpThread.running = false;
        }
        if (this.autoSignupTlsThread != null) {
            this.autoSignupTlsThread.running = false;
        }
        close(this.autoSignupSocket);
        close(this.autoSignupTlsSocket);
    }

    /** Saves the account that the signup reply names and registers with it. */
    final void handleAutoSignupPacket(byte[] data, int length) {
        String reply = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        String user = headerValue(reply, "User");
        String password = headerValue(reply, "Password");
        if (user == null || password == null) {
            return;
        }
        this.context.getSharedPreferences(Config.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ConnectionService.USER_NAME, user).putString(ConnectionService.PASSWORD, password).apply();
        Log.w(TAG, "Signed up as " + user);
        endAutoSignup();
        register();
    }

    final void switchToFreeData() {
        this.freeDataMode = true;
        endAutoSignup();
        startTcpSignup();
    }

    /**
     * Moves TCP signalling to a new connection to switchAddress on a thread of its own. With
     * ifUnanswered, only when nothing came from the switch since the last send, and the
     * retransmission thread sends its message again; else it registers there.
     */
    final void reconnectSignaling(final boolean ifUnanswered) {
        if (!ifUnanswered || this.lastReceiveTime < this.lastSendTime) {
            new Thread(() -> openSignaling(!ifUnanswered)).start();
        }
    }

    private boolean openSignaling(boolean register) {
        try {
            this.reconnecting = true;
            this.signalingSocket = connectTo(this.switchAddress);
            if (this.tcpRecvThread.isAlive()) {
                this.tcpRecvThread.changeSocket(this.signalingSocket, register, "reconnect");
            } else {
                // A connection that the switch closed ended the old thread; a new one registers as it is built
                this.tcpRecvThread = new TcpRecvThread(this, "SIPRecvThreadTCP", this.signalingSocket);
                this.tcpRecvThread.start();
                this.reconnecting = false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not reconnect to " + this.switchAddress + ": " + e.getMessage());
            return false;
        }
    }

    final void handleNoResponse() {
        Log.w(TAG, "No response from " + this.switchAddress + ", looking its address up");
        new Handler(Looper.getMainLooper()).post(() -> new FetchProviderIpTask(this, (byte) 0).execute());
    }

    final String downloadProviderJson() {
        try (InputStream in = new URL(config.providerUrl).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + config.providerUrl + ": " + e.getMessage());
            return null;
        }
    }

    /** Points switchAddress at the IP that FetchProviderIpTask saved; an empty file keeps it. */
    final void reloadProviderIp() {
        try (InputStream in = this.context.openFileInput("FB_PROV_IP.txt")) {
            String ip = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!ip.isEmpty()) {
                this.switchAddress = new InetSocketAddress(ip, config.SWITCH_PORT);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read FB_PROV_IP.txt: " + e.getMessage());
        }
    }

    final void refreshConnection() {
        this.registered = false;
    }

    /** Brings signalling to switchAddress, with up to that many TCP connection attempts, and registers. */
    final void reconnect(final int attempts) {
        if (!tcpSignalingActive) {
            register();
            return;
        }
        new Thread(() -> {
            for (int i = 0; i < attempts && !openSignaling(true); i++) {
                Log.w(TAG, "Reconnect attempt " + (i + 1) + " failed");
            }
        }).start();
    }
}
