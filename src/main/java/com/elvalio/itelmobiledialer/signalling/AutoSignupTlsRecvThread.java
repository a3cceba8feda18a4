/*
 * Receives auto-signup messages over a ProxySocket on its own thread and passes whatever each read
 * returns to handleAutoSignupPacket, with no framing of its own. Read timeouts of 3000 ms drive a
 * switch to free-data mode when reconnection is enabled and nothing has been received for over 5
 * s. An IOException on a disconnected socket makes the thread connect a new ProxySocket to
 * provider.tlsAddress, store it in provider.autoSignupTlsSocket and swap it in. The loop runs
 * while signalling is on and running is set.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.ProxySocket;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

@SuppressWarnings("DefaultFileTemplate")
final class AutoSignupTlsRecvThread extends Thread {
    volatile ProxySocket socket;
    boolean running;
    final SIPProvider provider;
    String name;

    public AutoSignupTlsRecvThread(SIPProvider p, String name, ProxySocket sock) {
        this.socket = null;

        this.name = "";

        this.provider = p;
        Log.w("AutoSignupRecvThreadTLS", " new SIPRecvThreadTLS() : " + name);
        this.socket = sock;
        try {
            this.socket.setSoTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.name = name;
        this.running = true;
    }

    /**
     * run calls this after a reconnect. The 3000 ms timeout is applied again because a timeout
     * belongs to each socket, not to the thread.
     */
    public final void changeSocket(ProxySocket sock, String reason) {
        Log.w("AutoSignupRecvThreadTLS", "changeSocket called from : " + reason);
        ProxySocket oldsock = this.socket;
        this.socket = sock;
        try {
            this.socket.setSoTimeout(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldsock != null) {
            try {
                oldsock.close();
            } catch (Exception e) {
                Log.e("AutoSignupRecvThreadTLS", "In " + this.name + " Could not close Socket");
            }
        }

        this.interrupt();
        Log.w("AutoSignupRecvThreadTLS", "Socket changing Done");
    }


    public final void run() {
        ByteArray rxData = new ByteArray(2000);

        while (this.provider.signalingRunning && this.running) {
            rxData.reset();
            try {
                if (this.socket != null) {
                    // The value read returns becomes the message length handed on, so here one
                    // read is one message.
                    int dataLength = this.socket.read(rxData.arr);
                    this.provider.onPacketReceived();

                    rxData.length = dataLength;

                    this.provider.handleAutoSignupPacket(rxData.arr, rxData.length);
                } else {
                    Log.e("AutoSignupRecvThreadTLS",
                            "In " + this.name + " socket is null in SIPProvider");
                }

            } catch (SocketTimeoutException e) {

                // The check uses lastReceiveTime, not lastSendTime as the TCP readers do, so
                // silence from the server is what counts here. The switch is skipped when
                // freeDataMode is already set.
                if (this.provider.reconnectEnabled &&
                        (System.currentTimeMillis() - this.provider.lastReceiveTime) > 5000 && this.running &&
                        !this.provider.freeDataMode) {

                    Log.e("AutoSignupRecvThreadTLS", "Going to switch to FREE_DATA ");

                    this.provider.switchToFreeData();

                }


            } catch (Exception e) {
                Log.e("AutoSignupRecvThreadTLS",
                        "In " + this.name + " AutoSignupRecvThreadTLS->Exception: " +
                                e.getMessage());

                e.printStackTrace();
                // Only an IOException on a socket that reports itself disconnected leads to a
                // reconnect. Any other exception is logged, and the next read is tried on the same
                // socket.
                if ((e instanceof IOException) && this.socket.isDisconnected()) {

                    if (this.running) {
                        try {
                            this.provider.autoSignupTlsSocket = new ProxySocket();
                            this.provider.autoSignupTlsSocket.connect(this.provider.tlsAddress);
                            this.changeSocket(this.provider.autoSignupTlsSocket, "IOException");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }

        Log.e("AutoSignupRecvThreadTLS", "Closing thread " + this.name);
    }
}
