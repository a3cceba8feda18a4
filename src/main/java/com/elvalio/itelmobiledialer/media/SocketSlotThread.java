package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * One socket slot of a media transport: reads what comes back on the slot's socket and hands it
 * to the audio engine. A switched-in socket is read once the old one times out or fails; when the
 * socket fails, the slot takes nextSocket or waits for switchSocket.
 */
abstract class SocketSlotThread<S extends Closeable> extends Thread
{
    private final MediaHandler mediaHandler;
    final byte[] buffer = new byte[2000];

    volatile S socket;
    volatile S nextSocket;
    volatile boolean closing;
    /** True while the slot has no socket and waits for one. */
    volatile boolean ready;
    private volatile boolean running = true;

    SocketSlotThread(MediaHandler mediaHandler, S socket)
    {
        this.mediaHandler = mediaHandler;
        this.socket = socket;
        setDaemon(true);
    }

    /** Reads one packet into buffer and returns its length. */
    abstract int receive(S socket) throws IOException;

    public final void markClosing()
    {
        this.closing = true;
    }

    public final synchronized void switchSocket(S socket)
    {
        this.socket = socket;
        this.nextSocket = null;
        this.closing = false;
        notify();
    }

    public final void shutdown()
    {
        this.running = false;
        try
        {
            if(this.socket != null)
                this.socket.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        interrupt();
    }

    @Override
    public final void run()
    {
        while(this.running)
        {
            S current;
            synchronized(this)
            {
                if(this.socket == null)
                {
                    this.socket = this.nextSocket;
                    this.nextSocket = null;
                }
                current = this.socket;
                this.ready = current == null;
                if(this.ready)
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException e)
                    {
                        // shutdown() or a new socket
                    }
                    continue;
                }
            }
            try
            {
                this.mediaHandler.sendToEngine(this.buffer, 0, receive(current));
            }
            catch(SocketTimeoutException e)
            {
                // the slot may have a new socket by now
            }
            catch(IOException e)
            {
                if(!this.closing && this.running)
                    Log.w(getName(), "Socket slot lost its socket: " + e.getMessage());
                synchronized(this)
                {
                    if(this.socket == current)
                        this.socket = null;
                }
            }
        }
    }
}
