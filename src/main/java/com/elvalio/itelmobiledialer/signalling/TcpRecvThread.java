/*
 * Reads SIP signalling frames from the TCP signalling connection on its own thread and passes each
 * one to processSignalingMessage. When a header is configured, it is removed first. Frames use the
 * same layout as the auto-signup TCP reader: optional header, two-byte big-endian length, then
 * body, all read into a 2000-byte buffer. Registration is sent when the thread is created and
 * again after each reconnect, but only if the switch address is valid and the user name and
 * password are both non-empty; ByteSaver mode 2 picks the ByteSaver form. On a read timeout more
 * than 3 s after the last send, it reconnects to a port derived from SWITCH_PORT and swaps the
 * socket through changeSocket.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class TcpRecvThread extends Thread {
    volatile Socket socket;
    final SIPProvider provider;
    String name;

    public TcpRecvThread(SIPProvider p, String name, Socket soc) {
        this.socket = null;

        this.name = "";

        this.provider = p;

        Log.w("SIPRecvThreadTCP", " new SIPRecvThreadTCP() : " + name);
        this.socket = soc;
        try {
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.name = name;
        if (!SIPProvider.config.invalidSwitchIpAndPort()) {

            if (this.provider.context.getUserName().length() > 0 &&
                    this.provider.context.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTCP", "Sending registration message");
                if (SIPProvider.config.byteSaver == 2) {
                    this.provider.sendByteSaverRegister();
                } else {
                    this.provider.sendRegister();
                }

            }
        }

    }

    /**
     * Closing the old socket makes a read blocked on it throw a SocketException, which the loop
     * logs before it goes on with the new socket. With resendRegister, the same checks as in the
     * constructor decide whether to register again. reconnecting is cleared last, whether or not a
     * registration is sent.
     */
    public final synchronized void changeSocket(final Socket sock,
                                                boolean resendRegister, String reason) {

        Log.w("SIPRecvThreadTCP", "changeSocket called from : " + reason);

        Socket oldSocket = this.socket;
        this.socket = sock;
        try {
            this.socket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (Exception e) {
                Log.e("SIPRecvThreadTCP", "In " + this.name + " Could not close Socket");
            }
        }

        this.interrupt();

        if (resendRegister) {
            if (!SIPProvider.config.invalidSwitchIpAndPort()) {
                if (this.provider.context.getUserName().length() > 0 &&
                        this.provider.context.getPassword().length() > 0) {
                    Log.w("SIPRecvThreadTCP", "Sending registration message");
                    if (SIPProvider.config.byteSaver == 2) {
                        this.provider.sendByteSaverRegister();
                    } else {
                        this.provider.sendRegister();
                    }

                }
            }

        }
        this.provider.reconnecting = false;

    }

    public final void run() {

        ByteArray rxData = new ByteArray(2000);
        while (this.provider.signalingRunning) {
            rxData.reset();
            try {

                if (this.socket == null || this.socket.isClosed()) {
                    Log.e("SIPRecvThreadTCP",
                            "In " + this.name +
                                    " socket is null or closed. So closing thread in SIPProvider line number 5442");
                    break;
                } else {

                    int offset =
                            0;    // read the ByteSaver header first

                    // Header bytes are read into the start of the buffer and then overwritten by
                    // the length prefix. The last argument to read is false only for the first
                    // read of a frame.
                    while (offset < SIPProvider.config.getHeaderLength()) {
                        offset += SIPProvider.read(this.socket, rxData.arr, offset,
                                        (SIPProvider.config.getHeaderLength()) - offset, offset > 0);
                    }

                    // Receive the first 2 bytes, which tells us the length of the message
                    int receivedlength = 2;
                    int lengthRead = 0;
                    while (lengthRead < receivedlength) {
                        lengthRead += SIPProvider.read(this.socket, rxData.arr, lengthRead, receivedlength - lengthRead,
                                SIPProvider.config.getHeaderLength() > 0 || lengthRead > 0);
                    }
                    // Big-endian length: 0x00 0xC8 gives 200. The IOException below, for lengths
                    // above the buffer size, is only logged, and the next pass starts a new frame.
                    int dataLength = (((rxData.arr[0]) & 0xff) << 8) | ((rxData.arr[1]) & 0xFF);

                    if (dataLength > rxData.arr.length) {
                        throw new IOException("Message length " + dataLength +
                                " exceeds receive buffer size " + rxData.arr.length);
                    }

                    rxData.reset();    // Now Receive the whole message

                    int totalRead = 0;

                    while (totalRead < dataLength) {
                        totalRead +=
                                SIPProvider.read(this.socket, rxData.arr, totalRead, dataLength - totalRead, true);
                    }

                    this.provider.onPacketReceived();

                    rxData.length = dataLength;

                    {
                        // This runs on the body just read, since rxData was reset and then holds
                        // only the body bytes.
                        if (SIPProvider.config.getHeaderLength() > 0) {
                            SIPProvider.removeHeader(rxData);
                        }

                        this.provider.processSignalingMessage(rxData);
                    }
                }
            } catch (SocketTimeoutException e) {
                // An idle read times out every 1000 ms. A reconnect happens only when reconnection
                // is enabled and nothing has been sent for over 3000 ms.
                if (this.provider.reconnectEnabled && (
                        System.currentTimeMillis() - this.provider.lastSendTime) > 3000) {
                    Log.e("SIPRecvThreadTCP",
                            "In " + this.name + " SIPRecvThreadTCP->SocketTimeoutException : " +
                                    e.getMessage());
                    try {
                        this.provider.reconnecting = true;
                        // The port is always computed from config.SWITCH_PORT, not from the
                        // current port. With a SWITCH_PORT of 5060, every reconnect goes to 5082
                        // with XOR encoding, or to 5061 without it.
                        if (SIPProvider.config.useXorEncoding) {
                            this.provider.switchAddress = new InetSocketAddress(
                                    this.provider.switchAddress.getAddress(),
                                    SIPProvider.config.SWITCH_PORT + 22);
                        } else {
                            this.provider.switchAddress = new InetSocketAddress(
                                    this.provider.switchAddress.getAddress(),
                                    SIPProvider.config.SWITCH_PORT + 1);
                        }

                        // The new socket is stored in provider.signalingSocket before changeSocket
                        // takes it over and resends registration. The connect waits up to 10 s.
                        this.provider.signalingSocket = new Socket();
                        this.provider.signalingSocket.connect(this.provider.switchAddress, 10000);
                        if (!this.provider.signalingSocket.getTcpNoDelay()) {
                            this.provider.signalingSocket.setTcpNoDelay(true);
                        }

                        this.changeSocket(this.provider.signalingSocket, true, "SocketTimeoutException");
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        // The provider gets back the connection that this thread still reads
                        this.provider.signalingSocket = this.socket;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An IOException is logged only when checkSocket accepts the socket. The loop then
                // tries again and stops at the next pass if the socket is closed.
                if ((e instanceof IOException) &&
                        (SIPProvider.checkSocket(this.socket))) {
                    Log.e("SIPRecvThreadTCP",
                            "In " + this.name + " SIPRecvThreadTCP->Exception: " + e.getMessage());
                }
            }
        }

        Log.e("out of while", "grrrr:(");
    }
}
