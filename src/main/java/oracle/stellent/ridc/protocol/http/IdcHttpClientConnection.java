package oracle.stellent.ridc.protocol.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.http.util.AllCookieSpec;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;

/**
 * One HTTP client and the method it sent last. The client takes every cookie the server sets
 * (AllCookieSpec) and closes its socket when a method is released.
 */
public class IdcHttpClientConnection implements Connection {
    /** The name AllCookieSpec is registered under as a cookie policy. */
    public static final String COOKIE_POLICY = "ridc-all-cookies";

    static {
        // Runs once when the class loads, before any constructor names the policy, so the name is
        // already known to the library.
        CookiePolicy.registerCookieSpec(COOKIE_POLICY, AllCookieSpec.class);
    }

    private final HttpClient m_httpClient;
    private HttpMethod m_method = null;

    /**
     * @param config the client configuration; its socket timeout applies to every method
     */
    public IdcHttpClientConnection(IdcHttpClientConfig config) {
        // The true makes the manager close its socket each time a method is released, so no socket
        // is kept open between requests.
        m_httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
        m_httpClient.getParams().setCookiePolicy(COOKIE_POLICY);
        // The same timeout is used for reading and for opening the connection.
        m_httpClient.getParams().setSoTimeout(config.getSocketTimeout());
        m_httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(config.getSocketTimeout());
    }

    public HttpClient getHttpClient() {
        return m_httpClient;
    }

    /**
     * Returns the method sent last, whose response is read.
     *
     * @return the method, or null before the first send
     */
    public HttpMethod getMethod() {
        return m_method;
    }

    public void setMethod(HttpMethod method) {
        m_method = method;
    }

    /**
     * Starts with an empty state and no preemptive authentication, so cookies and credentials of an
     * earlier user of a pooled connection never go out with this request.
     */
    public void connect() {
        // A new state drops every cookie and credential left by an earlier request.
        m_httpClient.setState(new HttpState());
        m_httpClient.getParams().setAuthenticationPreemptive(false);
    }

    /**
     * Releases the current method, which closes its socket.
     */
    public void close() {
        if (m_method != null) {
            m_method.releaseConnection();
            // Cleared so that a second close() does nothing, and getInputStream() fails until the
            // next method is set.
            m_method = null;
        }
    }

    /**
     * Returns the response body of the current method.
     */
    public InputStream getInputStream() throws IOException {
        if (m_method == null) {
            throw new IOException("No request has been sent on this connection");
        }
        // The body of the last method sent. It belongs to that method and ends with its release in
        // close().
        return m_method.getResponseBodyAsStream();
    }

    /**
     * Always throws: request bodies go out as the entities of HTTP methods, not through a stream.
     */
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("An HTTP connection writes requests through its methods, not a stream");
    }
}
