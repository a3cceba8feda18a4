package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.Socket;

/**
 * Opens TCP connections to the proxy addresses and installs each one in the owner's next slot. It
 * does nothing but sleep 100 ms per pass unless enableSocialBypass is 1.
 */
final class TcpSocketProvider extends Thread
{
    private boolean running = false;
    private boolean paused = true;
    private boolean pendingWake = true;
    final TcpSocketManager owner;

    /**
     * attempts >= 0 is always true, so every successful connect sets pendingWake and the thread
     * waits for the next wake.
     */
    int maxConnects = 0;
    private int attempts = 0;

    public TcpSocketProvider(TcpSocketManager manager)
    {
        super("SocketProvider");
        this.owner = manager;

        this.running = true;
        this.paused = true;
        start();
    }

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
            // Resetting attempts makes connecting start again from the first proxy address.
            this.attempts = 0;
            this.owner.currentIndex = 0;
            synchronized(this)
            {
                notify();
            }
        }
    }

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
        
        while(this.running) {
            // Block until resumed or woken and addresses are available
            synchronized(this) {
                // This is an if, not a loop: after one wait the pass continues, and with no
                // address or bypass off it sleeps 100 ms.
                if(this.paused || this.pendingWake || SIPProvider.proxyAddresses.size() == 0) {
                    try {
                        wait();
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            try {
                if(this.running && SIPProvider.proxyAddresses.size() > 0 && SIPProvider.getConfig().enableSocialBypass == 1) {
                    Socket socket = new Socket();
                    // attempts is never reset after success and also grows on failure, so the
                    // address rotates each time. With 3 addresses and attempts 4, address 1 is
                    // used.
                    socket.connect(SIPProvider.proxyAddresses.get(this.attempts % SIPProvider.proxyAddresses.size()), 2000);
                    // Connect and read timeouts are both 2 seconds.
                    socket.setSoTimeout(2000);
                    socket.setTcpNoDelay(true);
                    
                    this.owner.currentIndex += 1;
                    // The index is advanced before filling. With 4 slots, index 6 fills slot 2.
                    i = this.owner.currentIndex % this.owner.socketCount;
                    if(this.owner.writers[i] != null) {
                        try {
                            this.owner.writers[i].closing = true;

                            if(this.owner.writers[i].closing) {
                                this.owner.writers[i].switchSocket(socket);
                            }
                            else {
                                this.owner.writers[i].nextSocket = socket;
                            }
                        
                            // Keep the replaced socket around so it can be closed later
                            if(this.owner.sockets[i] != null)
                            {
                                // The replaced socket keeps its original open time, so its
                                // 40-second age counts from when it was opened.
                                TimedSocket timedSocket = new TimedSocket(owner, (byte) 0);
                                timedSocket.socket = this.owner.sockets[i];
                                timedSocket.timestamp = this.owner.socketTimes[i];
                                this.owner.extraSockets.add(timedSocket);
                            }
                            
                            this.owner.sockets[i] = null;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // The slot is briefly null between the store above and this one.
                    this.owner.sockets[i] = socket;
                    this.owner.socketTimes[i] = System.currentTimeMillis();
                    this.attempts++;
                    
                    if(this.attempts >= this.maxConnects) {
                        this.pendingWake = true;
                    }
                } else {
                    Thread.sleep(100L);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                this.attempts++;
            }
        }
    }

    public final void shutdown() {
        this.running = false;
        interrupt();
    }
}
