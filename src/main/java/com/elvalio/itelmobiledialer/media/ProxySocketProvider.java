package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.proxy.ProxySocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Thread that opens a ProxySocket to the first proxy address each time it is woken. It then
 * installs that socket in the owner's next slot.
 */
final class ProxySocketProvider extends Thread
{
    private boolean running = false;
    private boolean paused = true;
    /**
     * While this is set the loop waits. wake() clears it, and a successful connect sets it again.
     */
    private boolean pendingWake = true;
    final ProxySocketManager owner;

    /**
     * With 1, each wake produces one connect before the thread idles again.
     */
    int maxConnects = 1;
    private int attempts = 0;

    public ProxySocketProvider(ProxySocketManager manager)
    {
        super("SocketProvider");
        this.owner = manager;

        this.running = true;
        this.paused = true;
        start();
    }

    /**
     * Called from stop(). activate() only acts when both flags are set, so it needs this call
     * first.
     */
    public final void reset()
    {
        this.paused = true;
        this.pendingWake = true;
    }

    public final void activate()
    {
        if((this.paused) && (this.pendingWake))
        {
            this.paused = false;
            this.pendingWake = false;
            this.attempts = 0;
            // Rotation restarts, so the manager writes to slot 0 until the first new connect.
            this.owner.currentIndex = 0;
            synchronized(this)
            {
                notify();
            }
        }
    }

    /**
     * The flag is cleared before notify, so a wake that comes before wait() still lets the next
     * pass through.
     */
    public final void wake()
    {
        this.pendingWake = false;
        synchronized(this)
        {
            notify();
        }
    }

    @Override
    public final void run()
    {
        int i = 0;
        this.running = true;
        this.owner.currentIndex = 0;
        while(this.running)
        {
            // Block until resumed or woken and addresses are available
            synchronized(this)
            {
                
                // This is an if, not a loop: after one wait the pass continues, and with no
                // address it sleeps 100 ms.
                if((this.paused) || (this.pendingWake) || (SIPProvider.proxyAddresses.size() == 0))
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            try
            {
                ProxySocket socket;
                if(this.running && SIPProvider.proxyAddresses.size() > 0)
                {
                    socket = new ProxySocket();
                    socket.setRemoteAddress(SIPProvider.proxyAddresses.get(0));
                    socket.setTimeout(2000);
                    socket.connect();
                    
                    // The index is advanced before filling. With 4 slots, index 5 fills slot 1,
                    // the same slot the manager reads next.
                    this.owner.currentIndex += 1;
                    i = this.owner.currentIndex % this.owner.socketCount;
                    if (this.owner.writers[i] != null) {
                        try
                        {
                            this.owner.writers[i].markClosing();
                                
                            if(this.owner.writers[i].closing)
                            	this.owner.writers[i].switchSocket(socket);
                            else
                                this.owner.writers[i].nextSocket = socket;
                            
                            // Keep the replaced socket around so it can be closed later
                            if(this.owner.sockets[i] != null)
                            {
                                // The old socket keeps its original open time, so its 10-second
                                // age counts from when it was opened.
                                SocketEntry entry = new SocketEntry(this.owner, (byte)0x0);
                                entry.socket = this.owner.sockets[i];
                                entry.timestamp = this.owner.socketTimes[i];
                                this.owner.extraSockets.add(entry);
                            }
                            this.owner.sockets[i] = null;
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Between the null above and this store the slot is briefly empty, which is
                    // why send() reads it only once.
                    this.owner.sockets[i] = socket;
                    this.owner.socketTimes[i] = System.currentTimeMillis();
                    this.attempts += 1;
                    if(this.attempts >= this.maxConnects)
                    {
                        this.pendingWake = true;
                    }
                    // Only failed connects since the last one that worked count towards proxyConnectFailed
                    this.attempts = 0;
                }
                else
                {
                    Thread.sleep(100L);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                this.attempts += 1;
            }
            
            // This is set after three failed connects in a row and is never cleared here.
            if(this.attempts > 2)
            {
                SIPProvider.proxyConnectFailed = true;
            }
        }
    }

    public final void shutdown()
    {
        this.running = false;
        interrupt();
    }
}
