package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.proxy.ProxySocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends media packets over a ring of ProxySocket slots that a ProxySocketProvider thread refills
 * on request. Replaced sockets wait in extraSockets until they are old enough to close.
 */
public final class ProxySocketManager
{
	private SIPProvider provider = null;
    
	volatile ProxySocket[] sockets = null;
    long[] socketTimes = null;
    
    ProxyWriterThread[] writers = null;
    List<SocketEntry> extraSockets = new CopyOnWriteArrayList<>();

    byte[] rtpBuffer = new byte[2000];
    
    private HashSet pendingPackets = new HashSet(100);
    private List backlog = new ArrayList();
    
    private SocketHelper connectionHelper;

    int socketCount;
    volatile int currentIndex;

    private volatile int bytesSent;
    private int sendingLimit;

    private volatile boolean stopped;
    
    private ProxySocketProvider socketProvider;
    
	public ProxySocketManager(SIPProvider provider)
    {
        this.provider = provider;
        // The slot count is clamped to [4, 10], so a configured 2 becomes 4 and a configured 12
        // becomes 10.
        this.socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        if(this.socketCount < 4)
            this.socketCount = 4;
        if(this.socketCount > 10)
            this.socketCount = 10;

        // This value is used as a modulo divisor in send(), so it must not be zero.
        this.sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
        this.sockets = new ProxySocket[this.socketCount];
        this.socketTimes = new long[this.socketCount];
        this.writers = new ProxyWriterThread[this.socketCount];

        this.connectionHelper = SocketHelper.create(this.provider);

        // Every slot is still null here, so each writer starts without a socket.
        for(int i = 0; i < this.socketCount; i++)
        {
            this.writers[i] = new ProxyWriterThread(this.provider, this.connectionHelper, 
            		this.provider.mediaHandler, this.sockets[this.currentIndex]);
            this.writers[i].start();
        }

        this.currentIndex = 0;
        this.bytesSent = 0;

        this.socketProvider = new ProxySocketProvider(this);

        this.extraSockets.clear();
        // The provider thread stays paused until resume() calls activate().
        this.stopped = true;
    }

    /**
     * Writes one packet to the socket in the current slot, and does nothing while no proxy address
     * is known. An empty or unready slot wakes the provider. bytesSent counts packets, not bytes.
     */
    public final void send(DatagramPacket packet) throws IOException
    {
        if(SIPProvider.proxyAddresses.size() != 0)
        {
            // Index 0 means the provider has not connected a socket since activate(), so only slot
            // 0 is used.
            if(this.currentIndex == 0)
            {
                if(this.sockets[this.currentIndex] != null)
                {
                	if (!this.sockets[this.currentIndex].isReady())
                	{
                		this.socketProvider.wake();
                	}
                	
                    this.sockets[this.currentIndex].write(packet.getData(), 
                    		packet.getOffset(), packet.getLength());
                    this.bytesSent += 1;
                }
                else
                	this.socketProvider.wake();
            }
            else
            {
                // Read once: the provider empties the slot for a moment while it puts a new socket in
                ProxySocket socket = this.sockets[(this.currentIndex % this.socketCount)];
                if(socket == null || !socket.isReady())
                {
                    this.socketProvider.wake();
                }
                
                if(socket != null)
                {
                    socket.write(packet.getData(), packet.getOffset(), packet.getLength());
                    this.bytesSent += 1;
                }
            }
            // With a limit of 50, the 50th write resets the counter and asks the provider for a
            // fresh socket.
            if(this.bytesSent > 0 && this.bytesSent % this.sendingLimit == 0)
            {
                this.bytesSent = 0;
                this.socketProvider.wake();
            }
            
            if(this.sockets[(this.currentIndex % this.socketCount)] == null 
            		|| !this.sockets[(this.currentIndex % this.socketCount)].isReady()) {
            	this.socketProvider.wake();
            }
            
            // Close retired sockets older than 10 seconds
            ArrayList<Integer> removeSockets = new ArrayList<>();
            SocketEntry entry;
            // The provider only appends to extraSockets, so the indices gathered here still point
            // at the same entries during the removals below.
            for(int i = 0; i < this.extraSockets.size(); i++)
            {
                entry = this.extraSockets.get(i);
                if((entry != null) && (System.currentTimeMillis() - entry.timestamp >= 10000L))
                {
                    removeSockets.add(i);
                    try
                    {
                        entry.socket.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(entry == null)
                {
                    removeSockets.add(i);
                }
            }
            // Remove from the highest index down so earlier removals don't shift later ones
            for(int i = removeSockets.size() - 1; i >= 0; i--) {
                int j = removeSockets.get(i);
                // j is an int, so this calls remove(int index), not remove(Object).
                this.extraSockets.remove(j);
            }
        }
    }

    /**
     * Pauses the provider and closes the current sockets but keeps the writer threads for a later
     * resume(). Only slots that have a writer get closed.
     */
    public final void stop()
    {
        this.stopped = true;
        this.socketProvider.reset();

        for(int i = 0; i < this.socketCount; i++)
        {
            if(this.writers[i] != null)
            {
                this.writers[i].markClosing();
                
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
        
        SocketEntry entry;

        for(int i = 0; i < extraSockets.size(); i++) {
            entry = extraSockets.get(i);
            if((entry.socket != null) && (!entry.socket.isClosed()))
            {
                try
                {
                    entry.socket.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        this.extraSockets.clear();
    }

    /**
     * Re-reads the sending limit so a config change takes effect from this session on.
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
        SocketEntry entry;
        
        for(int i = 0; i < this.extraSockets.size(); i++) {
            entry = this.extraSockets.get(i);
            if((entry.socket != null) && (!entry.socket.isClosed()))
            {
                try
                {
                    entry.socket.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace(); 
                }
            }
        }
        this.extraSockets.clear();
    }

    public final boolean isStopped() {
        return this.stopped; 
    }
}
