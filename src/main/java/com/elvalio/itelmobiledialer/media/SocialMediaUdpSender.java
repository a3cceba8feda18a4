package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends packets over a ring of UDP sockets and binds a fresh random-port socket every
 * socialPacketSendingLimit packets. With bypass enabled it also rotates the destination through
 * the proxy addresses.
 */
public final class SocialMediaUdpSender
{
    private SIPProvider provider = null;
    
    private DatagramSocket[] sockets = null;
    private UdpSenderThread[] senders = null;
    private boolean[] inUse = null;
    
    private DatagramSocket currentSocket;

    private SocketHelper connectionHelper;

    private int socketIndex;
    private int packetCount;
    
    private int socketCount;
    private int bypassIndex = 0;
    
    private List bypassAddresses = new ArrayList();
    
    public SocialMediaUdpSender(SIPProvider provider)
    {
        this.provider = provider;
        // The socket count is clamped to [2, 25].
        this.socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        
        if(this.socketCount < 2)
            this.socketCount = 2;
        if(this.socketCount > 25)
            this.socketCount = 25;

        this.sockets = new DatagramSocket[socketCount];
        this.senders = new UdpSenderThread[socketCount];
        this.inUse = new boolean[socketCount];

        this.connectionHelper = SocketHelper.create(this.provider);

        // All sockets are null here. The first send() finds slot 0 empty and leaves packetCount at
        // 0, so it rotates at once to slot 1.
        for(int i = 0; i < socketCount; i++)
        {
            this.inUse[i] = false;
            this.senders[i] = new UdpSenderThread(this.provider, this.connectionHelper, this.provider.mediaHandler, 
                    this.sockets[this.socketIndex]);
            this.senders[i].start();
        }

        this.socketIndex = 0;
        this.packetCount = 0;
    }
    
    public final void send(DatagramPacket packet)
    {
        try
        {
            // Bypass overwrites the packet's destination with the current proxy address.
            if (SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.proxyAddresses.isEmpty()) {
                packet.setSocketAddress(SIPProvider.proxyAddresses.get(this.bypassIndex));
            }
            
            if(this.sockets[this.socketIndex] != null)
            {
                this.sockets[this.socketIndex].send(packet);
                this.packetCount += 1;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // After the configured number of packets, rotate to a fresh socket (and bypass address)
        if(this.packetCount % SIPProvider.getConfig().socialPacketSendingLimit == 0)
        {
            if(SIPProvider.getConfig().enableSocialBypass == 1 && !SIPProvider.proxyAddresses.isEmpty())
            {
                this.bypassIndex = ((this.bypassIndex + 1) % SIPProvider.proxyAddresses.size());
            }
            
            this.packetCount = 0;
            this.socketIndex = ((this.socketIndex + 1) % this.socketCount);
            // The sender gets the new socket before the socket previously in this slot is closed.
            this.currentSocket = createSocket();
            this.inUse[this.socketIndex] = true;
            if(this.inUse[this.socketIndex])
            {
                try
                {
                    if(this.senders[this.socketIndex].ready)
                        this.senders[this.socketIndex].switchSocket(this.currentSocket);
                    else
                        this.senders[this.socketIndex].nextSocket = this.currentSocket;
                    if(this.sockets[this.socketIndex] != null)
                        this.sockets[this.socketIndex].close();
                    this.sockets[this.socketIndex] = null;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                this.inUse[this.socketIndex] = false;
            }
            this.sockets[this.socketIndex] = this.currentSocket;
        }
    }
    
    /**
     * Only the sender threads are shut down, and the sockets array is left as it is.
     */
    public final void close()
    {
        for(int i = 0; i < this.socketCount; i++)
        {
            if(this.senders[i] != null)
            {
                this.senders[i].shutdown();
                this.senders[i] = null;
            }
        }
    }
    
    // Binds to a random local port in [4000, 50000), retrying until one is free
    private static DatagramSocket createSocket()
    {
        DatagramSocket result = null;
        
        while(result == null)
        {
            int i = ((int)(4000 + Math.random() * 50000.0D) & 0xFFFF) % 50000;
            if(i < 4000)
                i += (4000);
            try
            {
                result = new DatagramSocket(i);
            }
            catch(SocketException e) { }
        }
        
        return result;
    }
}
