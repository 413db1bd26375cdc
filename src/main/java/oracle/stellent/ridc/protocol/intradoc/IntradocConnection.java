/*
 * Parses the client's URL once, at construction, into host, port, SSL choice and timeout. connect
 * then opens a fresh socket, and the stream getters hand out its streams until close. The getters
 * throw IOException while no socket is open. close sets the socket back to null, so the same
 * object can connect again.
 */
package oracle.stellent.ridc.protocol.intradoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * A socket to the host and port of an idc:// URL, or an SSL socket for idcs:// from the JVM's default
 * SSL socket factory.
 */
public class IntradocConnection implements Connection {
    /** The port used when the URL names none. */
    public static final int DEFAULT_PORT = 4444;

    private final String m_host;
    private final int m_port;
    private final boolean m_secure;
    private final int m_timeout;
    /**
     * Null before connect and after close; the stream getters check it.
     */
    private Socket m_socket = null;

    /**
     * @param config the client configuration
     * @throws ProtocolException if the URL is not a valid idc:// or idcs:// URL
     */
    public IntradocConnection(IdcClientConfig config) throws ProtocolException {
        URI uri;
        try {
            uri = new URI(config.getConnectionString());
        } catch (Exception exp) {
            throw new ProtocolException("Invalid url " + config.getConnectionString(), exp);
        }
        // Some strings parse without a host, such as "localhost:4444", which parses as scheme
        // "localhost" with no host.
        if (uri.getHost() == null) {
            throw new ProtocolException("No host in url " + config.getConnectionString());
        }
        m_host = uri.getHost();
        m_port = (uri.getPort() == -1) ? DEFAULT_PORT : uri.getPort();
        // A case-sensitive match; any other scheme, idc included, gives a plain socket.
        m_secure = IdcClientManager.IDCS_PROTOCOL.equals(uri.getScheme());
        m_timeout = config.getSocketTimeout();
    }

    public void connect() throws ProtocolException {
        SocketFactory factory = m_secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        try {
            m_socket = factory.createSocket();
            // One timeout bounds both the connect and each later read; 0 waits without limit in
            // both.
            m_socket.setSoTimeout(m_timeout);
            m_socket.connect(new InetSocketAddress(m_host, m_port), m_timeout);
        } catch (IOException exp) {
            throw new ProtocolException(String.format("Unable to connect to %s:%d", m_host, m_port), exp);
        }
    }

    public void close() throws ProtocolException {
        if (m_socket != null) {
            try {
                m_socket.close();
            } catch (IOException exp) {
                throw new ProtocolException(exp);
            } finally {
                // Cleared even when close fails, so the getters then report not connected and a
                // second close does nothing.
                m_socket = null;
            }
        }
    }

    public InputStream getInputStream() throws IOException {
        if (m_socket == null) {
            throw new IOException("Not connected");
        }
        return m_socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (m_socket == null) {
            throw new IOException("Not connected");
        }
        return m_socket.getOutputStream();
    }
}
