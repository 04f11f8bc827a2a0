/*
 * Builds one TLS socket factory at construction and hands every socket request to it. Each
 * createSocket overload passes the new socket through enableTLS before returning it, so callers
 * only ever get sockets with TLS 1.1 and 1.2 switched on where the socket supports them. Cipher
 * suite queries go straight to the wrapped factory unchanged. Errors from setting up the context
 * are thrown from the constructor, so no instance exists without a working wrapped factory.
 */
package com.velnodex.qts.androidapp.config;

import com.velnodex.qts.androidapp.utils.TrustManagerUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket factory for API 16 to 20, where TLS 1.1 and 1.2 are supported but not enabled by
 * default: every socket it makes has them enabled. Certificates are checked by
 * TrustManagerUtil's default trust manager.
 */
public class QTSTLSSocketFactory extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    public QTSTLSSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With null key managers the provider's defaults are used. The single trust manager given
        // here is the only one that decides whether a server certificate is accepted.
        sslContext.init(null, new TrustManager[]{TrustManagerUtil.getX509TrustManager()}, new SecureRandom());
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

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket s, and it gets the same
        // protocol change as a new socket.
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLS 1.1 and 1.2 (those the socket supports) to the socket's enabled protocols.
     */
    private Socket enableTLS(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // The enabled protocols are copied into an ArrayList because the list from
            // Arrays.asList is fixed-size and add would throw.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                // Protocols that are already enabled keep their place, and protocols the socket
                // does not support are skipped so that setEnabledProtocols does not reject them.
                // For example, enabled [TLSv1] and supported [SSLv3, TLSv1, TLSv1.1, TLSv1.2] give
                // [TLSv1, TLSv1.1, TLSv1.2].
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
