/*
 * Reads frames from the auto-signup TCP connection on its own thread and passes each frame body to
 * handleAutoSignupPacket. A frame has an optional header of config.getHeaderLength() bytes, then a
 * two-byte big-endian length, then the body. All of it is read with SIPProvider.read into one
 * buffer of 2000 bytes. The socket field is shared with the provider: after an idle timeout the
 * thread may connect a new socket, store it in provider.autoSignupSocket and swap it in through
 * changeSocket. The loop ends when signalling stops, when running is cleared, or when the socket
 * is null or closed.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

@SuppressWarnings("DefaultFileTemplate")
final class AutoSignupTcpRecvThread extends Thread {
    /**
     * Written by changeSocket and read by the loop, hence volatile. Every socket stored here gets
     * a 1000 ms read timeout, and that timeout is how the loop notices idle periods.
     */
    volatile Socket socket;
    volatile boolean running;
    final SIPProvider provider;
    String name;

    public AutoSignupTcpRecvThread(SIPProvider p, String name, Socket sock) {
        this.socket = null;
        this.running = false;

        this.name = "";

        this.provider = p;
        Log.w("AutoSignupRecvThreadTCP", " new SIPRecvThreadTCP() : " + name);
        this.socket = sock;
        try {
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.name = name;
        this.running = true;
    }

    /**
     * Installs the new socket and closes the old one. Closing a socket makes any read still
     * blocked on it throw a SocketException, so the loop moves to the new socket on its next pass.
     */
    public final synchronized void changeSocket(Socket sock, String reason) {
        Log.w("AutoSignupRecvThreadTCP", "changeSocket called from : " + reason);
        Socket oldsock = this.socket;
        this.socket = sock;
        try {
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldsock != null) {
            try {
                oldsock.close();
            } catch (Exception e) {
                Log.e("AutoSignupRecvThreadTCP", "In " + this.name + " Could not close Socket");
            }
        }
        this.interrupt();
    }

    public final void run() {
        ByteArray rxData = new ByteArray(2000);
        this.running = true;

        while (this.provider.signalingRunning && this.running) {
            rxData.reset();

            try {

                if (this.socket == null || this.socket.isClosed()) {
                    Log.e("AutoSignupRecvThreadTCP",
                            "In " + this.name +
                                    " socket is null or closed. So closing thread in SIPProvider line number 5442");
                    break;
                } else {

                    int offset =
                            0;    // read the ByteSaver header first

                    // The header bytes land at the start of the buffer and are then overwritten by
                    // the length prefix. The last argument to read is false only for the very
                    // first read of a frame.
                    while (offset < SIPProvider.config.getHeaderLength()) {
                        offset += SIPProvider.read(this.socket, rxData.arr, offset,
                                        (SIPProvider.config.getHeaderLength()) - offset, offset > 0);
                    }

                    int receivedlength =
                            2;    // Receive the first 2 bytes, which tells us the length of the message

                    // The length prefix is read until both of its bytes are in.
                    int lengthRead = 0;
                    while (lengthRead < receivedlength) {
                        lengthRead += SIPProvider.read(this.socket, rxData.arr, lengthRead, receivedlength - lengthRead,
                                SIPProvider.config.getHeaderLength() > 0 || lengthRead > 0);
                    }
                    // Unsigned big-endian length: bytes 0x01 0x2C give 256 + 44 = 300. Values run
                    // from 0 to 65535, so anything over the buffer size is rejected before the
                    // body is read.
                    int dataLength = (((rxData.arr[0]) & 0xff) << 8) | ((rxData.arr[1]) & 0xFF);

                    if (dataLength > rxData.arr.length) {
                        throw new IOException("Message length " + dataLength +
                                " exceeds receive buffer size " + rxData.arr.length);
                    }

                    rxData.reset();    // Now Receive the whole message

                    // A length of 0 skips the body loop and hands the handler an empty body.
                    int totalRead = 0;

                    // A closed peer ends the read with an EOFException and closes the socket.
                    while (totalRead < dataLength) {
                        totalRead +=
                                SIPProvider.read(this.socket, rxData.arr, totalRead, dataLength - totalRead, true);
                    }

                    this.provider.onPacketReceived();

                    rxData.length = dataLength;
                    this.provider.handleAutoSignupPacket(rxData.arr, rxData.length);
                }
            } catch (SocketTimeoutException e) {
                // An idle read times out every 1000 ms. A reconnect is tried only when
                // reconnection is enabled and nothing has been sent for over 3000 ms; otherwise
                // the loop simply reads again, starting a new frame at offset 0.
                if (this.provider.reconnectEnabled && (
                        System.currentTimeMillis() - this.provider.lastSendTime) > 3000) {
                    Log.e("AutoSignupRecvThreadTCP",
                            "In " + this.name + " AutoSignupRecvThreadTCP->SocketTimeoutException : " +
                                    e.getMessage());
                    try {
                        this.provider.autoSignupSocket = new Socket();
                        // The connect waits up to 10 s. The new socket is published in
                        // provider.autoSignupSocket before changeSocket takes it over.
                        this.provider.autoSignupSocket.connect(this.provider.switchAddress, 10000);
                        if (!this.provider.autoSignupSocket.getTcpNoDelay()) {
                            this.provider.autoSignupSocket.setTcpNoDelay(true);
                        }

                        this.changeSocket(this.provider.autoSignupSocket, "SocketTimeoutException");
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        // The provider gets back the connection that this thread still reads
                        this.provider.autoSignupSocket = this.socket;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Other failures, including the oversized-length IOException, are only logged. The
                // loop goes on and stops at the next pass if the socket has been closed.
                if ((e instanceof IOException) && SIPProvider.checkSocket(this.socket)) {

                    Log.e("AutoSignupRecvThreadTCP", "In " + this.name +
                            " AutoSignupRecvThreadTCP->Exception: " + e.getMessage());
                }
            }
        }

        Log.e("out of while", "grrrr:(");
    }
}
