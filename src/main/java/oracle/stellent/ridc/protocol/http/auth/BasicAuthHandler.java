package oracle.stellent.ridc.protocol.http.auth;

import java.net.URI;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.http.AuthenticationHandler;
import oracle.stellent.ridc.protocol.http.HttpClientUtils;
import oracle.stellent.ridc.protocol.http.IdcHttpProtocol;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * HTTP Basic authentication: the context's user and password go out with every request, without
 * waiting for a challenge. Cookies the server sets are kept in the context.
 */
public class BasicAuthHandler extends AuthenticationHandler {

    /**
     * @param protocol the protocol whose request the handler sends
     */
    public BasicAuthHandler(IdcHttpProtocol protocol) {
        super(protocol);
    }

    public IdcContext.HttpAuthScheme getAuthScheme() {
        return IdcContext.HttpAuthScheme.BasicAuth;
    }

    public int sendAuthenticatedRequest() throws ProtocolException {
        HttpClient httpClient = getProtocol().getHttpClient();
        // Only for the server's host: a port of -1 (none in the URL) stands for any port.
        URI server = URI.create(getProtocol().getClientConfig().getConnectionString());
        httpClient.getState().setCredentials(new AuthScope(server.getHost(), server.getPort()),
                new UsernamePasswordCredentials(getUserContext().getUser(), getPassword()));
        // The credentials go with the first request, so it is not answered with a 401 and sent a
        // second time.
        httpClient.getParams().setAuthenticationPreemptive(true);
        int status = getProtocol().sendRequest();
        // Read after the request, so cookies set by this answer reach the context for later
        // requests.
        HttpClientUtils.keepCookies(httpClient, getUserContext());
        return status;
    }
}
