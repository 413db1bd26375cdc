package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.auth.Credentials;
import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * Sends a request of an IdcHttpProtocol with what one way of logging in to the server needs. A
 * handler class needs a public constructor taking the IdcHttpProtocol.
 */
public abstract class AuthenticationHandler {
    private final IdcHttpProtocol m_protocol;

    /**
     * @param protocol the protocol whose request the handler sends
     */
    public AuthenticationHandler(IdcHttpProtocol protocol) {
        m_protocol = protocol;
    }

    public IdcHttpProtocol getProtocol() {
        return m_protocol;
    }

    /**
     * Returns the user context of the request.
     *
     * @return the context
     */
    protected IdcContext getUserContext() {
        // Reads through the protocol's current service request, so this only works while the
        // handler's protocol has one.
        return m_protocol.getServiceRequest().getUserContext();
    }

    /**
     * Returns the password of the context's credentials, empty when they hold none.
     *
     * @return the password
     */
    protected String getPassword() {
        Credentials credentials = getUserContext().getCredentials();
        // Only BasicCredentials carry a password. Any other kind, or none at all, gives "" rather
        // than null.
        return (credentials instanceof Credentials.BasicCredentials) ? ((Credentials.BasicCredentials) credentials).getPassword() : "";
    }

    /**
     * Returns the scheme this handler logs in with.
     *
     * @return the scheme
     */
    public abstract IdcContext.HttpAuthScheme getAuthScheme();

    /**
     * Logs in where needed and sends the request through the protocol, leaving the response on the
     * connection.
     *
     * @return the HTTP status of the response
     * @throws ProtocolException if sending fails or the login is refused
     */
    public abstract int sendAuthenticatedRequest() throws ProtocolException;
}
