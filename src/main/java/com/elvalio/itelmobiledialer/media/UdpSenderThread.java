package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * A UDP socket slot: each datagram that comes back is one RTP packet.
 */
final class UdpSenderThread extends SocketSlotThread<DatagramSocket>
{
    UdpSenderThread(SIPProvider provider, SocketHelper helper, MediaHandler mediaHandler, DatagramSocket socket)
    {
        super(mediaHandler, socket);
    }

    @Override
    int receive(DatagramSocket socket) throws IOException
    {
        DatagramPacket packet = new DatagramPacket(this.buffer, this.buffer.length);
        socket.receive(packet);
        return packet.getLength();
    }
}
