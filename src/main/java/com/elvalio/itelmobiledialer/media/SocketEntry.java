package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.proxy.ProxySocket;

final class SocketEntry
{
    ProxySocket socket;
    long timestamp;
    
    final ProxySocketManager owner;
    
    SocketEntry(ProxySocketManager manager)
    {
        owner = manager;
    }
}
