package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The connection helper that a media transport hands to each of its socket slots.
 */
final class SocketHelper
{
    static SocketHelper create(SIPProvider provider)
    {
        return new SocketHelper();
    }
}
