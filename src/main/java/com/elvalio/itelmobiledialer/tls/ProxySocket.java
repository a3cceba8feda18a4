package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The proxy socket over TLS, trusting what the default trust store trusts.
 */
public final class ProxySocket extends com.elvalio.itelmobiledialer.proxy.ProxySocket {
    @Override
    protected Socket createSocket() throws IOException {
        // The socket starts unconnected and must be connected before use; the TLS handshake runs
        // on its first I/O.
        return SSLSocketFactory.getDefault().createSocket();
    }
}
