/*
 * Wraps the socket factory of a TLS SSLContext that is built around the caller's trust manager.
 * Each createSocket overload hands its work to that factory and passes the new socket through
 * enableTls. enableTls narrows the enabled protocols to those whose name starts with "TLS". Cipher
 * suites are passed through unchanged, so only the protocol list differs from the wrapped factory.
 */
package com.zenvetia.patient.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory that checks server certificates with the given trust manager, and turns on
 * every TLS version the socket supports (older Android leaves TLS 1.1/1.2 off), never SSL.
 */
public class SslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    /**
     * A null key manager array means no client certificate is offered, and a null SecureRandom
     * lets the provider choose its default. The constructor throws GeneralSecurityException if the
     * TLS context cannot be created or initialized.
     */
    public SslSocketFactory(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        delegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over a socket that is already connected. autoClose decides whether closing the
     * TLS socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * A socket that is not an SSLSocket is returned untouched. For example, supported {SSLv3,
     * TLSv1, TLSv1.1, TLSv1.2} gives enabled {TLSv1, TLSv1.1, TLSv1.2}, and the enabled list keeps
     * the socket's own order.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> tls = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) {
                    tls.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(tls.toArray(new String[0]));
        }
        return socket;
    }
}
