package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.proxy.ProxySocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;

/**
 * A proxy socket slot: each message read back is one RTP packet.
 */
final class ProxyWriterThread extends SocketSlotThread<ProxySocket>
{
    ProxyWriterThread(SIPProvider provider, SocketHelper helper, MediaHandler mediaHandler, ProxySocket socket)
    {
        super(mediaHandler, socket);
    }

    @Override
    int receive(ProxySocket socket) throws IOException
    {
        return socket.read(this.buffer);
    }
}
