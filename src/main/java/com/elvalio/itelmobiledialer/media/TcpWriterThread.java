package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP socket slot: reads back what TcpSocketManager.writePacket writes (the RTP header, the
 * 2-byte payload length, the payload) and hands on the payload.
 */
final class TcpWriterThread extends SocketSlotThread<Socket>
{
    TcpWriterThread(SIPProvider provider, SocketHelper helper, MediaHandler mediaHandler, Socket socket,
            TcpSocketManager manager)
    {
        super(mediaHandler, socket);
    }

    @Override
    int receive(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readFully(this.buffer, 0, SIPProvider.getConfig().getRtpHeaderLength());
        int length = in.readUnsignedShort();
        in.readFully(this.buffer, 0, length);
        return length;
    }
}
