package com.elvalio.itelmobiledialer.media;

import java.net.Socket;

final class TimedSocket
{
    Socket socket;
    long timestamp;
    
    final TcpSocketManager owner;
    
    private TimedSocket(TcpSocketManager manager)
    {
        super();
        owner = manager;
    }
    
    TimedSocket(TcpSocketManager manager, byte paramByte)
    {
        this(manager);
    }
}
