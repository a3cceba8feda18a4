package com.elvalio.itelmobiledialer.media;

import java.net.Socket;

final class TimedSocket
{
    Socket socket;
    long timestamp;
    
    final TcpSocketManager owner;
    
    TimedSocket(TcpSocketManager manager)
    {
        owner = manager;
    }
}
