/*
 * Resends the latest in-call signalling message on its own thread until it is cancelled, replaced
 * or out of retries. send() stores a copy, resets the count and starts the thread on first use.
 * run() transmits up to six times, waiting 200, 1000 or 3000 ms between tries. When the count
 * passes maxRetries, it reports a failed file transfer for INVITE_FT, or calls handleNoResponse
 * for states other than DISCONNECT, and then waits for the next send(). send and the loop
 * synchronize on the thread object itself.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InCallRetransmissionThread extends Thread {
    /**
     * At 1000 ms per try, the failure path is reached about 6 s after the first send. Over TCP it
     * takes 6 × 3000 ms = 18 s, with a reconnect after each try.
     */
    private final int maxRetries = 5;
    private volatile int retryCount;

    private boolean running;

    private SIPProvider provider;

    private ByteArray pendingData = new ByteArray(1400);
    private ByteArray sendBuffer = new ByteArray(1400);
    private com.elvalio.itelmobiledialer.signalling.State state;

    public InCallRetransmissionThread(SIPProvider p) {
        this.provider = p;
    }

    /**
     * Clearing running and interrupting ends any wait so the loop exits, and join blocks until it
     * has. This must not be called from this thread itself. A Thread can be started only once, so
     * send() after shutdown cannot restart it.
     */
    public final void shutdown() {
        this.running = false;
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        while (this.running) {
            try {
                // A message goes out at most maxRetries + 1 times, because the count starts at 0.
                if (!this.pendingData.isEmpty() && this.retryCount <= maxRetries) {
                    synchronized (this) {
                        this.sendBuffer.copy(pendingData);
                        this.provider.sendMessage(sendBuffer);
                        retryCount++;

                        // Over TCP signalling, wait longer and then ask the provider to reconnect
                        if(!SIPProvider.getConfig().useTCPforSignaling || !SIPProvider.tcpSignalingActive){
                            // wait releases the monitor, so send() can replace the message and
                            // notify to cut the pause short.
                            if (this.state == com.elvalio.itelmobiledialer.signalling.State.DISCONNECT)
                                this.wait(200);
                            else
                                this.wait(1000);
                        }
                        else {
                            this.wait(3000);
                            provider.reconnectSignaling(true);
                        }

                        continue;
                    }
                }
                if (this.retryCount > maxRetries) {
                    if (this.state == com.elvalio.itelmobiledialer.signalling.State.INVITE_FT) {
                        this.provider.fileTransferManager.onTransferFailed(this.provider.fileTransferManager.getCurrentTransfer());
                        this.provider.fileTransferManager.reset();
                    } else if (this.state != com.elvalio.itelmobiledialer.signalling.State.DISCONNECT) {
                        // no response from the server
                        provider.handleNoResponse();
                    }
                }
                synchronized (this) {
                    // A message that send() put in since the check above is not waited for
                    if (this.pendingData.isEmpty() || this.retryCount > maxRetries) {
                        this.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void send(ByteArray data, com.elvalio.itelmobiledialer.signalling.State state) {

        synchronized (this) {
            this.retryCount = 0;
            this.state = state;
            pendingData.copy(data);
            if (!isAlive()) {
                this.running = true;
                this.start();
            }
            notify();
        }
    }

    public final void cancelPending(com.elvalio.itelmobiledialer.signalling.State state) {
        if (this.state == state) {
            pendingData.reset();
            this.retryCount = 0;
        }
    }
}
