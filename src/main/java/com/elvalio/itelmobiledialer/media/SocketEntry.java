package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.proxy.ProxySocket;

/**
 * A retired ProxySocket together with the time it was opened. ProxySocketManager closes it once
 * that time is 10 seconds old.
 */
final class SocketEntry
{
    ProxySocket socket;
    long timestamp;
    
    final ProxySocketManager owner;
    
    private SocketEntry(ProxySocketManager manager)
    {
        super();
        owner = manager;
    }
    
    SocketEntry(ProxySocketManager manager, byte paramByte)
    {
    	this(manager);
    }
}
