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

public final class TcpSocketManager
{
    private SIPProvider provider = null;
    
    volatile Socket[] sockets = null;
    long[] socketTimes = null;
    TcpWriterThread[] writers = null;
    List extraSockets = new CopyOnWriteArrayList();

    byte[] rtpBuffer = new byte[2000];
    
    private HashSet pendingPackets = new HashSet(100);
    private List backlog = new ArrayList();
    
    private SocketHelper connectionHelper;

    int socketCount;
    volatile int currentIndex;
    private int socketOffset;

    private volatile int bytesSent;
    private int sendingLimit;

    private volatile boolean stopped;
    
    private TcpSocketProvider timeoutThread;

    public TcpSocketManager(SIPProvider paramSIPProvider)
    {
        this.provider = paramSIPProvider;
        this.socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        if(this.socketCount < 4)
            this.socketCount = 4;
        if(this.socketCount > 10)
            this.socketCount = 10;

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

        this.timeoutThread = new TcpSocketProvider(this);

        this.extraSockets.clear();
        this.stopped = true;
    }

    public final void send(DatagramPacket paramDatagramPacket)
    {
        if (com.elvalio.itelmobiledialer.signalling.SIPProvider.proxyAddresses.size() != 0)
        {
            System.currentTimeMillis();
            boolean wroteData = false;
            
            DatagramPacket[] arrayOfDatagramPacket;
            int i;
            int j;
            
            // First flush packets whose previous write failed
            if (pendingPackets.size() > 0)
            {
                arrayOfDatagramPacket = (DatagramPacket[])pendingPackets.toArray(new DatagramPacket[0]);
                pendingPackets.clear();
                
                for (DatagramPacket localDatagramPacket : arrayOfDatagramPacket)
                {
                    if ((currentIndex != 0) || (sockets[currentIndex] == null))
                    {
                        if ((sockets[((currentIndex - socketOffset) % socketCount)] == null) && (!wroteData))
                        {
                            timeoutThread.wake();
                            wroteData = true;
                        }
                        
                        writePacket(sockets[((currentIndex - socketOffset) % socketCount)], localDatagramPacket);
                    }
                    else
                    {
                        writePacket(sockets[currentIndex], localDatagramPacket);
                    }
                    
                    if ((bytesSent > 0) && (bytesSent % sendingLimit == 0))
                    {
                        bytesSent = 0;
                        if (!wroteData)
                        {
                            timeoutThread.wake();
                            wroteData = true;
                        }
                    }
                }
            }
            
            if (currentIndex == 0)
            {
                if (sockets[currentIndex] != null)
                {
                    writePacket(sockets[currentIndex], paramDatagramPacket);
                }
                else
                {
                    timeoutThread.wake();
                }
            }
            else
            {
                if (sockets[((currentIndex - socketOffset) % socketCount)] == null)
                {
                    Log.w("TW added this", "createNewSocket() called before writing data");
                    
                    if (!wroteData)
                    {
                        timeoutThread.wake();
                    }
                }
                
                writePacket(sockets[((currentIndex - socketOffset) % socketCount)], paramDatagramPacket);
            }
            
            if ((bytesSent > 0) && (bytesSent % sendingLimit == 0))
            {
                bytesSent = 0;
                
                timeoutThread.wake();
            }
            
            // Close retired sockets older than 40 seconds
            ArrayList<Integer> removeSockets = new ArrayList();
            
            TimedSocket localTimedSocket;
            
            for (i = 0; i < extraSockets.size(); i++)
            {
                localTimedSocket = (TimedSocket)extraSockets.get(i);
                
                if ((localTimedSocket != null) && (System.currentTimeMillis() - localTimedSocket.timestamp >= 40000L))
                {
                    removeSockets.add(Integer.valueOf(i));
                    
                    try
                    {
                        localTimedSocket.socket.close();
                    }
                    catch (IOException localIOException)
                    {
                        localIOException.printStackTrace();
                    }
                }
                else if (localTimedSocket == null)
                {
                    removeSockets.add(Integer.valueOf(i));
                }
            }
            
            // Remove from the highest index down so earlier removals don't shift later ones
            for (i = removeSockets.size() - 1; i >= 0; i--)
            {
                j = removeSockets.get(i);
                
                extraSockets.remove(j);
            }
        }
    }
    
    private void writePacket(Socket paramSocket, DatagramPacket paramDatagramPacket)
    {
        try
        {
            byte[] arrayOfByte;
            
            if ((ConnectionService.networkType == NetworkType.ETISALAT)
                    || (ConnectionService.networkType == NetworkType.WIFI))
            {
                System.arraycopy(SIPProvider.getConfig().RTP_HEADER.getBytes(), 0, rtpBuffer, 0, SIPProvider
                        .getConfig().getRtpHeaderLength());
            }
            else
            {
                if (SIPProvider.getConfig().getRtpHeaderLength() >= 183)
                {
                    arrayOfByte = SIPProvider.getLongRtpHeader();
                }
                else
                {
                    arrayOfByte = SIPProvider.getShortRtpHeader();
                }
                
                if (SIPProvider.getConfig().getRtpHeaderLength() > 0)
                {
                    System.arraycopy(
                                     arrayOfByte,
                                     0,
                                     rtpBuffer,
                                     0,
                                     arrayOfByte.length > SIPProvider.getConfig()
                                             .getRtpHeaderLength() ? SIPProvider
                                             .getConfig().getRtpHeaderLength() : arrayOfByte.length);
                    
                    // Pad a short header with random bytes
                    for (int i = arrayOfByte.length; i < SIPProvider.getConfig()
                            .getRtpHeaderLength(); i++)
                    {
                        rtpBuffer[i] = ((byte)(RandomUtil.nextByte() & 0xFF));
                    }
                }
            }
            
            // Payload length follows the header as two big-endian bytes
            int j = paramDatagramPacket.getLength()
                    - SIPProvider.getConfig().getRtpHeaderLength();
            
            rtpBuffer[SIPProvider.getConfig().getRtpHeaderLength()] = ((byte)(j >> 8 & 0xFF));
            rtpBuffer[(SIPProvider.getConfig().getRtpHeaderLength() + 1)] = ((byte)(j & 0xFF));
            System.arraycopy(paramDatagramPacket.getData(), SIPProvider.getConfig()
                    .getRtpHeaderLength(), rtpBuffer,
                    SIPProvider.getConfig().getRtpHeaderLength() + 2, j);
            
            paramSocket.getOutputStream().write(rtpBuffer, 0, paramDatagramPacket.getLength() + 2);
            paramSocket.getOutputStream().flush();
            
            bytesSent += 1;
        }
        catch (Exception paramCloneable)
        {
            timeoutThread.wake();
            
            pendingPackets.add(paramDatagramPacket);
        }
    }

    public final void stop()
    {
        this.stopped = true;
        this.timeoutThread.reset();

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

        for(Object obj : extraSockets) {
            TimedSocket localTimedSocket = (TimedSocket)obj;
            if((localTimedSocket.socket != null) && (!localTimedSocket.socket.isClosed()))
            {
                try
                {
                    localTimedSocket.socket.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        extraSockets.clear();
    }

    public final void resume()
    {
        this.stopped = false;
        this.pendingPackets.clear();

        this.sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        this.timeoutThread.activate();

        Log.i("timetesting", "SocketManager resume time: " + System.currentTimeMillis());
    }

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

        this.timeoutThread.shutdown();

        for(Object obj : extraSockets) {
            TimedSocket localTimedSocket = (TimedSocket)obj;
            if((localTimedSocket.socket != null) && (!localTimedSocket.socket.isClosed()))
            {
                try
                {
                    localTimedSocket.socket.close();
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
