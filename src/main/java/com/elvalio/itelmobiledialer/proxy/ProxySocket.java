package com.elvalio.itelmobiledialer.proxy;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A TCP connection to the proxy that carries whole messages: each write is one message with its
 * 2-byte big-endian length before it, and each read returns one.
 */
public class ProxySocket implements Closeable {
    private InetSocketAddress remoteAddress;
    private int timeout;
    private volatile Socket socket;
    private DataInputStream in;

    protected Socket createSocket() throws IOException {
        return new Socket();
    }

    public final void setRemoteAddress(InetSocketAddress address) {
        this.remoteAddress = address;
    }

    /** The connect and read timeout, in milliseconds, of the next connect. */
    public final void setTimeout(int milliseconds) {
        this.timeout = milliseconds;
    }

    public final void setSoTimeout(int milliseconds) throws SocketException {
        this.socket.setSoTimeout(milliseconds);
    }

    public final void connect(InetSocketAddress address) throws IOException {
        setRemoteAddress(address);
        connect();
    }

    public final void connect() throws IOException {
        Socket s = createSocket();
        s.connect(this.remoteAddress, this.timeout);
        s.setSoTimeout(this.timeout);
        s.setTcpNoDelay(true);
        this.in = new DataInputStream(s.getInputStream());
        this.socket = s;
    }

    public final boolean isReady() {
        return this.socket != null && this.socket.isConnected() && !this.socket.isClosed();
    }

    public final boolean isClosed() {
        return this.socket != null && this.socket.isClosed();
    }

    public final boolean isDisconnected() {
        return !isReady();
    }

    public final synchronized void write(byte[] data, int offset, int length) throws IOException {
        byte[] message = new byte[length + 2];
        message[0] = (byte) (length >> 8);
        message[1] = (byte) length;
        System.arraycopy(data, offset, message, 2, length);
        this.socket.getOutputStream().write(message);
    }

    /** Reads one message into buffer and returns its length; the peer closing closes this socket. */
    public final int read(byte[] buffer) throws IOException {
        try {
            int length = this.in.readUnsignedShort();
            this.in.readFully(buffer, 0, length);
            return length;
        } catch (EOFException e) {
            close();
            throw e;
        }
    }

    @Override
    public final void close() throws IOException {
        if (this.socket != null) {
            this.socket.close();
        }
    }
}
