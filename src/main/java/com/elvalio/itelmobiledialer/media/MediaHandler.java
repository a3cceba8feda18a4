package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * The link to the phone's audio engine: a UDP socket on loopback at the set media port. RTP that
 * the engine sends there goes out through the transport that the settings name; what the
 * transport's socket slots hand back goes to the engine's address.
 */
public final class MediaHandler extends Thread
{
    private final SIPProvider provider;
    private final DatagramSocket engineSocket;
    private volatile SocketAddress engineAddress;

    TcpSocketManager tcpSocketManager;
    ProxySocketManager proxySocketManager;
    SocialMediaUdpSender udpSender;

    public MediaHandler(SIPProvider provider) throws IOException
    {
        super("MediaHandler");
        this.provider = provider;
        this.engineSocket = new DatagramSocket(SIPProvider.getConfig().mediaPort, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    @Override
    public final void run()
    {
        String transport = SIPProvider.getConfig().mediaTransport;
        int header = 0;
        if(transport.equals("tcp"))
        {
            this.tcpSocketManager = new TcpSocketManager(this.provider);
            this.tcpSocketManager.resume();
            // writePacket puts its header in front of the payload, in place of these bytes
            header = SIPProvider.getConfig().getRtpHeaderLength();
        }
        else if(transport.equals("proxy"))
        {
            this.proxySocketManager = new ProxySocketManager(this.provider);
            this.proxySocketManager.resume();
        }
        else if(transport.equals("udp"))
        {
            this.udpSender = new SocialMediaUdpSender(this.provider);
        }
        Log.i("MediaHandler", "Media port " + this.engineSocket.getLocalPort() + ", transport: " + transport);

        while(!this.engineSocket.isClosed())
        {
            byte[] data = new byte[2000];
            DatagramPacket rtp = new DatagramPacket(data, header, data.length - header);
            try
            {
                this.engineSocket.receive(rtp);
                this.engineAddress = rtp.getSocketAddress();
                if(SIPProvider.proxyAddresses.isEmpty())
                    continue;
                DatagramPacket packet = new DatagramPacket(data, 0, header + rtp.getLength(),
                        SIPProvider.proxyAddresses.get(0));
                if(this.tcpSocketManager != null)
                    this.tcpSocketManager.send(packet);
                else if(this.proxySocketManager != null)
                    this.proxySocketManager.send(packet);
                else if(this.udpSender != null)
                    this.udpSender.send(packet);
            }
            catch(Exception e)
            {
                if(!this.engineSocket.isClosed())
                    Log.e("MediaHandler", "Could not send media: " + e);
            }
        }
    }

    final void sendToEngine(byte[] data, int offset, int length)
    {
        SocketAddress engine = this.engineAddress;
        if(engine == null)
            return;
        try
        {
            this.engineSocket.send(new DatagramPacket(data, offset, length, engine));
        }
        catch(IOException e)
        {
            Log.e("MediaHandler", "Could not hand media to the engine: " + e.getMessage());
        }
    }

    public final void shutdown()
    {
        this.engineSocket.close();
        if(this.tcpSocketManager != null)
            this.tcpSocketManager.reset();
        if(this.proxySocketManager != null)
            this.proxySocketManager.reset();
        if(this.udpSender != null)
            this.udpSender.close();
    }
}
