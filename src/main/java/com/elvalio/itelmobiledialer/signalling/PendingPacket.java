/*
 * Groups a packet buffer, its length and a socket address with the provider it belongs to.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;

final class PendingPacket {
    ByteArray data;
    int length;
    final SIPProvider provider;
    InetSocketAddress address;    
    PendingPacket(final SIPProvider p)
    {
        this.provider = p;
    }
}
