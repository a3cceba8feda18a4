/*
 * Receives signalling datagrams on its own thread and passes each one, with its sender address, to
 * handleReceivedPacket. The DatagramPacket wraps the ByteArray's own array, so received bytes land
 * directly in rxData. changeSocket swaps in the new socket and closes the old one, which makes a
 * pending receive throw. The loop logs that error and carries on with the new socket until
 * signalling stops.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

final class UdpRecvThread extends Thread {
    volatile DatagramSocket socket;
    final SIPProvider provider;
    String name;

    public UdpRecvThread(SIPProvider p, String name, DatagramSocket sock) {

        this.socket = null;

        this.name = "";

        this.provider = p;
        this.socket = sock;
        this.name = name;
    }

    public final synchronized void changeSocket(DatagramSocket sock) {
        DatagramSocket oldsock = this.socket;
        this.socket = sock;
        if (oldsock != null) {
            try {
                oldsock.close();
            } catch (Exception e) {
                Log.e("SIPRecvThread", "In " + this.name + " Could not close Socket");
            }
        }
        this.interrupt();
    }

    public final void run() {


        ByteArray rxData = new ByteArray(2000);
        DatagramPacket rxPacket = new DatagramPacket(rxData.arr, 2000);
        while (this.provider.signalingRunning) {
            rxData.reset();

            try {
                if (this.socket != null) {
                    // receive shrinks the packet length to the size of the datagram it got, so the
                    // length is reset to the full 2000 bytes before each call. Any longer datagram
                    // is cut to 2000 bytes.
                    rxPacket.setLength(2000);
                    this.socket.receive(rxPacket);
                    rxData.length = rxPacket.getLength();
                    this.provider.handleReceivedPacket(rxData, (InetSocketAddress) rxPacket.getSocketAddress());
                } else {
                    Log.e("SIPRecvThread",
                            "In " + this.name + " socket is null in SIPProvider line number 4898");
                }

            } catch (SocketTimeoutException e) {
                Log.e("SIPRecvThread",
                        "In " + this.name + " SIPRecvThread->SocketTimeoutException : " +
                                e.getMessage());
            } catch (Exception e) {
                Log.e("SIPRecvThread",
                        "In " + this.name + " SIPRecvThread->Exception: " + e.getMessage());

            }

        }

        Log.e("out of while", "grrrr:(");
    }
}
