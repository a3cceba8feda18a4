package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.service.ConnectionService.NetworkType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TCP version of ProxySocketManager. Each packet is framed and written to a socket in a ring
 * refilled by TcpSocketProvider, and failed packets are retried on the next send(). Retired
 * sockets are closed after 40 seconds.
 */
public final class TcpSocketManager
{
    private SIPProvider provider = null;
    
    volatile Socket[] sockets = null;
    long[] socketTimes = null;
    TcpWriterThread[] writers = null;
    List<TimedSocket> extraSockets = new CopyOnWriteArrayList<>();

    byte[] rtpBuffer = new byte[2000];
    
    private HashSet<DatagramPacket> pendingPackets = new HashSet<>(100);
    private List backlog = new ArrayList();
    
    private SocketHelper connectionHelper;

    int socketCount;
    volatile int currentIndex;
    /**
     * Writes go to the slot before currentIndex, not the one just installed. With 4 slots and
     * index 5, slot (5-1)%4 = 0 is used.
     */
    private int socketOffset;

    private volatile int bytesSent;
    private int sendingLimit;

    private volatile boolean stopped;
    
    private TcpSocketProvider socketProvider;

    public TcpSocketManager(SIPProvider provider)
    {
        this.provider = provider;
        this.socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        if(this.socketCount < 4)
            this.socketCount = 4;
        if(this.socketCount > 10)
            this.socketCount = 10;

        // This value is used as a modulo divisor in send(), so it must not be zero.
        this.sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        this.socketOffset = 1;
        this.sockets = new Socket[this.socketCount];
        this.socketTimes = new long[this.socketCount];
        this.writers = new TcpWriterThread[this.socketCount];

        this.connectionHelper = SocketHelper.create(this.provider);

        for(int i = 0; i < this.socketCount; i++)
        {
            this.writers[i] = new TcpWriterThread(this.provider, this.connectionHelper, this.provider.mediaHandler, this.sockets[this.currentIndex], this);
            this.writers[i].start();
        }

        this.currentIndex = 0;
        this.bytesSent = 0;

        this.socketProvider = new TcpSocketProvider(this);

        this.extraSockets.clear();
        this.stopped = true;
    }

    /**
     * Retries queued packets first, then writes this one. A failed write wakes the provider and
     * queues the packet again.
     */
    public final void send(DatagramPacket packet)
    {
        if (SIPProvider.proxyAddresses.size() != 0)
        {
            boolean providerWoken = false;
            
            DatagramPacket[] failedPackets;
            int i;
            int j;
            
            // First flush packets whose previous write failed
            if (pendingPackets.size() > 0)
            {
                // Copying and clearing comes first because writePacket adds failures back into
                // pendingPackets. Iterating the live set at the same time would throw
                // ConcurrentModificationException.
                failedPackets = pendingPackets.toArray(new DatagramPacket[0]);
                pendingPackets.clear();
                
                for (DatagramPacket failedPacket : failedPackets)
                {
                    if ((currentIndex != 0) || (sockets[currentIndex] == null))
                    {
                        // providerWoken limits this loop to at most one wake per call, even if
                        // many packets fail.
                        if ((sockets[((currentIndex - socketOffset) % socketCount)] == null) && (!providerWoken))
                        {
                            socketProvider.wake();
                            providerWoken = true;
                        }
                        
                        writePacket(sockets[((currentIndex - socketOffset) % socketCount)], failedPacket);
                    }
                    else
                    {
                        writePacket(sockets[currentIndex], failedPacket);
                    }
                    
                    if ((bytesSent > 0) && (bytesSent % sendingLimit == 0))
                    {
                        bytesSent = 0;
                        if (!providerWoken)
                        {
                            socketProvider.wake();
                            providerWoken = true;
                        }
                    }
                }
            }
            
            if (currentIndex == 0)
            {
                if (sockets[currentIndex] != null)
                {
                    writePacket(sockets[currentIndex], packet);
                }
                else
                {
                    socketProvider.wake();
                }
            }
            else
            {
                if (sockets[((currentIndex - socketOffset) % socketCount)] == null)
                {
                    Log.w("TW added this", "createNewSocket() called before writing data");
                    
                    if (!providerWoken)
                    {
                        socketProvider.wake();
                    }
                }
                
                // This runs even when the slot is null. The exception that follows queues the
                // packet and wakes the provider.
                writePacket(sockets[((currentIndex - socketOffset) % socketCount)], packet);
            }
            
            if ((bytesSent > 0) && (bytesSent % sendingLimit == 0))
            {
                bytesSent = 0;
                
                socketProvider.wake();
            }
            
            // Close retired sockets older than 40 seconds
            ArrayList<Integer> removeSockets = new ArrayList<>();
            
            TimedSocket timedSocket;
            
            // The provider only appends to extraSockets, so the indices gathered here still point
            // at the same entries during the removals below.
            for (i = 0; i < extraSockets.size(); i++)
            {
                timedSocket = extraSockets.get(i);
                
                if ((timedSocket != null) && (System.currentTimeMillis() - timedSocket.timestamp >= 40000L))
                {
                    removeSockets.add(i);
                    
                    try
                    {
                        timedSocket.socket.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (timedSocket == null)
                {
                    removeSockets.add(i);
                }
            }
            
            // Remove from the highest index down so earlier removals don't shift later ones
            for (i = removeSockets.size() - 1; i >= 0; i--)
            {
                j = removeSockets.get(i);
                
                // j is an int, so this removes by index.
                extraSockets.remove(j);
            }
        }
    }
    
    /**
     * Frame layout: getRtpHeaderLength() header bytes, a 2-byte length, then the payload. The
     * packet's own first header-length bytes are skipped. With header 12 and packet length 172,
     * the payload is 160 and 174 bytes are written.
     */
    private void writePacket(Socket socket, DatagramPacket packet)
    {
        try
        {
            byte[] header;
            
            if ((ConnectionService.networkType == NetworkType.ETISALAT)
                    || (ConnectionService.networkType == NetworkType.WIFI))
            {
                // On these two network types the configured header string's bytes are used as they
                // are.
                System.arraycopy(SIPProvider.getConfig().RTP_HEADER.getBytes(), 0, rtpBuffer, 0, SIPProvider
                        .getConfig().getRtpHeaderLength());
            }
            else
            {
                if (SIPProvider.getConfig().getRtpHeaderLength() >= 183)
                {
                    header = SIPProvider.getLongRtpHeader();
                }
                else
                {
                    header = SIPProvider.getShortRtpHeader();
                }
                
                // A 100-byte header with a configured length of 120 leaves bytes 100–119 to be
                // filled randomly.
                if (SIPProvider.getConfig().getRtpHeaderLength() > 0)
                {
                    System.arraycopy(
                                     header,
                                     0,
                                     rtpBuffer,
                                     0,
                                     header.length > SIPProvider.getConfig()
                                             .getRtpHeaderLength() ? SIPProvider
                                             .getConfig().getRtpHeaderLength() : header.length);
                    
                    // Pad a short header with random bytes
                    for (int i = header.length; i < SIPProvider.getConfig()
                            .getRtpHeaderLength(); i++)
                    {
                        rtpBuffer[i] = ((byte)(RandomUtil.nextByte() & 0xFF));
                    }
                }
            }
            
            // Payload length follows the header as two big-endian bytes
            int payloadLength = packet.getLength()
                    - SIPProvider.getConfig().getRtpHeaderLength();
            
            rtpBuffer[SIPProvider.getConfig().getRtpHeaderLength()] = ((byte)(payloadLength >> 8 & 0xFF));
            rtpBuffer[(SIPProvider.getConfig().getRtpHeaderLength() + 1)] = ((byte)(payloadLength & 0xFF));
            System.arraycopy(packet.getData(), SIPProvider.getConfig()
                    .getRtpHeaderLength(), rtpBuffer,
                    SIPProvider.getConfig().getRtpHeaderLength() + 2, payloadLength);
            
            // rtpBuffer holds 2000 bytes, so the packet length must be at most 1998.
            socket.getOutputStream().write(rtpBuffer, 0, packet.getLength() + 2);
            socket.getOutputStream().flush();
            
            bytesSent += 1;
        }
        catch (Exception e)
        {
            // Any failure, including a null socket, lands here. bytesSent is not increased.
            socketProvider.wake();
            
            pendingPackets.add(packet);
        }
    }

    public final void stop()
    {
        this.stopped = true;
        this.socketProvider.reset();

        for(int i = 0; i < this.socketCount; i++)
        {
            if(this.writers[i] != null)
            {
                this.writers[i].closing = true;
                
                try
                {
                    if((this.sockets[i] != null) && (!this.sockets[i].isClosed()))
                        this.sockets[i].close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        for(TimedSocket timedSocket : extraSockets) {
            if((timedSocket.socket != null) && (!timedSocket.socket.isClosed()))
            {
                try
                {
                    timedSocket.socket.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        extraSockets.clear();
    }

    /**
     * Drops packets queued by failed writes from the previous session.
     */
    public final void resume()
    {
        this.stopped = false;
        this.pendingPackets.clear();

        this.sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        this.socketProvider.activate();

        Log.i("timetesting", "SocketManager resume time: " + System.currentTimeMillis());
    }

    /**
     * Unlike stop(), this shuts down the writers, sets them to null and ends the provider thread.
     */
    public final void reset()
    {
        this.stopped = true;

        for(int i = 0; i < this.socketCount; i++)
        {
            if(this.writers[i] != null)
            {
                this.writers[i].shutdown();
                this.writers[i] = null;
            }

            try
            {
                if((this.sockets[i] != null) && (!this.sockets[i].isClosed()))
                    this.sockets[i].close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        this.socketProvider.shutdown();

        for(TimedSocket timedSocket : extraSockets) {
            if((timedSocket.socket != null) && (!timedSocket.socket.isClosed()))
            {
                try
                {
                    timedSocket.socket.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace(); 
                }
            }
        }

        extraSockets.clear();
    }

    public final boolean isStopped() {
        return this.stopped; 
    }
}
