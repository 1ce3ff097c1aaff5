package games.my.mrgs.internal.api;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory that the SDK's plain HttpURLConnection clients hand to each https
 * connection. It keeps the platform's certificate checks: it delegates to the default factory.
 */
public final class NoSslTrustingFactory extends SSLSocketFactory {

    /**
     * Every method forwards to this delegate; none of them adds trust managers or changes the
     * sockets.
     */
    private final SSLSocketFactory delegate;

    /**
     * The constructor is private, so instances come only from provide().
     */
    private NoSslTrustingFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns null when no default factory exists; callers then keep the connection's own.
     */
    @Nullable
    public static NoSslTrustingFactory provide() {
        // getDefault() gives the default SSLContext's factory, so certificate checks are the
        // platform's own.
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        return factory == null ? null : new NoSslTrustingFactory(factory);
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
        // This layers TLS over an existing socket; autoClose decides whether closing the TLS
        // socket also closes that one.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
