/*
 * Runs a content server call over JAX-WS in two steps that JaxWSProtocol.writeRequest calls in
 * order: authenticateUser logs in through the login port unless the user is the default user or a
 * session cookie is already held, then performServiceRequest sends the request through the request
 * port. Subclasses supply the ports, move cookies between the login proxy, the user context and
 * the next request context, and name the stack for the service log. Before each call the port's
 * live request context goes to the filter manager, so filters can change it. The request body is
 * read from the protocol as a DataSource, and the response handler is stored on the connection.
 */
package oracle.stellent.ridc.protocol.jaxws.stack;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.auth.Credentials;
import oracle.stellent.ridc.auth.impl.AppIdClientCredentials;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.common.util.StringTools;
import oracle.stellent.ridc.filter.IdcFilterType;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConfig;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConnection;
import oracle.stellent.ridc.protocol.jaxws.JaxWSProtocol;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebLogin;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebRequest;

public abstract class JaxWSServiceStack {
    public static final String SET_COOKIE_HEADER = "Set-cookie";
    private ILog m_log = LogFactory.getLog(JaxWSServiceStack.class);
    private DataFactory m_dataFactory = null;
    private ServiceRequest<JaxWSClientConnection> m_serviceRequest = null;
    private JaxWSClientConfig m_clientConfig = null;
    /**
     * Supplies the filter manager used before each call and, as a DataSource, the request body.
     */
    private JaxWSProtocol m_protocol;

    public JaxWSServiceStack(ServiceRequest<JaxWSClientConnection> serviceRequest, DataFactory dataFactory, JaxWSClientConfig config, JaxWSProtocol protocol) throws ProtocolException {
        m_serviceRequest = serviceRequest;
        m_dataFactory = dataFactory;
        m_clientConfig = config;
        m_protocol = protocol;
    }

    public ServiceRequest<JaxWSClientConnection> getServiceRequest() {
        return m_serviceRequest;
    }

    public JaxWSClientConfig getClientConfig() {
        return m_clientConfig;
    }

    public JaxWSProtocol getProtocol() {
        return m_protocol;
    }

    /**
     * The returned proxy must also be a BindingProvider, since authenticateUser casts it to read
     * and set its contexts.
     */
    public abstract IdcWebLogin getLoginPort() throws ProtocolException;

    /**
     * The returned proxy must also be a BindingProvider, since performServiceRequest casts it to
     * read and set its contexts.
     */
    public abstract IdcWebRequest getRequestPort() throws ProtocolException;

    /**
     * Called right after the login call; its result becomes the result of authenticateUser, so
     * false makes writeRequest log a warning and send nothing.
     */
    public abstract boolean saveCookiesToUserContext(IdcWebLogin loginPort);

    /**
     * Called before headers are merged; an entry it puts under the HTTP request headers key is
     * kept, though a user header or User-Agent with the same name replaces it.
     */
    public abstract void getCookiesFromUserContext(IdcContext userContext, Map<String, Object> requestContext) throws ProtocolException;

    public abstract String getLoginStackNameForLog();

    public abstract String getRequestStackNameForLog();


    /**
     * A null user name does not skip login; it only means no user name is set when there are no
     * credentials. Faults from the login call itself propagate, and writeRequest turns them into a
     * ProtocolException.
     */
    public boolean authenticateUser() throws ProtocolException {
        boolean result = false;
        String userName = this.getServiceRequest().getUserContext().getUser();

        if (userName != null) {
            // Skip authentication in anonymous mode :Non-Auth RIDC port
            if (userName.equals(IdcContext.DEFAULT_USER)) {
                return true;
            }
        }

        // The cookie name comes from the user context, so a cookie kept from an earlier login on
        // the same context lets the request go straight on.
        IdcContext.Cookie authCookie = this.getServiceRequest().getUserContext().getCookie(this.getServiceRequest().getUserContext().getSessionCookie());
        if (m_log.isLogEnabled(ILog.Level.DEBUG) && authCookie!=null) {
            m_log.log(String.format("AuthCookie found: %s", authCookie.toString()), ILog.Level.DEBUG );
        }
        if (authCookie == null) {
            IdcWebLogin loginPort = getLoginPort();
            Map<String, Object> requestContext = ((javax.xml.ws.BindingProvider) loginPort).getRequestContext();
            // Standard JAX-WS property that keeps the HTTP session across calls on this proxy.
            requestContext.put("javax.xml.ws.session.maintain", Boolean.valueOf(true));



            // Using default Authenticator
            Credentials credentials = this.getServiceRequest().getUserContext().getCredentials();
            // Credentials win over the bare user name; basic credentials add a password only when
            // it is not empty, app id credentials add the app id under the csf-key property, and
            // other types set just the user name.
            if (credentials != null) {
                // Setting username
                requestContext.put("javax.xml.ws.security.auth.username", credentials.getUserName());

                if(credentials instanceof Credentials.BasicCredentials){
                    Credentials.BasicCredentials basicCreds = (Credentials.BasicCredentials)credentials;

                    if(!StringTools.isEmpty(basicCreds.getPassword())){
                        requestContext.put("javax.xml.ws.security.auth.password", basicCreds.getPassword());
                    }
                }else if(credentials instanceof AppIdClientCredentials){
                    AppIdClientCredentials appIdCreds = (AppIdClientCredentials)credentials;

                    requestContext.put("oracle.wsm.csf-key", appIdCreds.getAppId());
                }

            }else if (userName != null) {
                //Using Default Authenticator
                requestContext.put("javax.xml.ws.security.auth.username", userName);
            }

            try {
                // Filters get the live request context, so properties they put there reach the
                // login call; a filter failure ends authentication as a ProtocolException.
                this.m_protocol.getFilterManager().executeFilters(IdcFilterType.beforeJaxwsAuthenicateUser,
                        this.getServiceRequest().getUserContext(),
                        this.getServiceRequest().getDataBinder(),
                        requestContext
                );
            } catch (IdcClientException e) {
                throw new ProtocolException(e);
            }

            this.getServiceRequest().getServiceLog().logJaxWSAuthenticateUserRequest(getLoginStackNameForLog(), requestContext);
            // Cookies are saved from the proxy after this call, and only then is the response
            // context logged.
            loginPort.contentServerLogin();
            result = saveCookiesToUserContext(loginPort);
            Map<String, Object> responseContext = ((javax.xml.ws.BindingProvider) loginPort).getResponseContext();
            this.getServiceRequest().getServiceLog().logJaxWSAuthenticateUserResponse(getLoginStackNameForLog(), responseContext);
        } else {
            result = true;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public void performServiceRequest() throws ProtocolException {
        IdcContext userContext = this.getServiceRequest().getUserContext();
        IdcWebRequest requestPort = getRequestPort();


        Map<String, Object> requestContext = ((javax.xml.ws.BindingProvider) requestPort).getRequestContext();
        requestContext.put("javax.xml.ws.session.maintain", Boolean.valueOf(true));

        getCookiesFromUserContext(userContext, requestContext);

        // User headers and the user agent join the HTTP request headers, beside any cookie header.
        Map<String, List<String>> httpHeaders = new HashMap<String, List<String>>();
        // Starts from headers already in the context, such as any set by
        // getCookiesFromUserContext; each user header then goes in as a one-value list, replacing
        // a header of the same name.
        if (requestContext.get("javax.xml.ws.http.request.headers") != null) {
            httpHeaders.putAll((Map<String, List<String>>) requestContext.get("javax.xml.ws.http.request.headers"));
        }
        for(String headerName: userContext.getHeaderNames()){
            httpHeaders.put(headerName, Collections.singletonList(userContext.getHeader(headerName)));
        }

        // User-Agent is set last and only when not empty, so it overrides a user header with that
        // name.
        if(!StringTools.isEmpty(userContext.getUserAgent())){
            httpHeaders.put("User-Agent", Collections.singletonList(userContext.getUserAgent()));
        }
        requestContext.put("javax.xml.ws.http.request.headers", httpHeaders);

        // Enables chunked HTTP streaming in the JAX-WS reference runtime, using the same
        // configured size that JaxWSProtocol gives its pipe buffer.
        requestContext.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", Integer.valueOf(getClientConfig().getStreamingChunkSize()));

        try {
            // Runs after the headers are placed in the context, so filters see them and can still
            // change them.
            this.m_protocol.getFilterManager().executeFilters(IdcFilterType.beforeJaxwsServiceRequest,
                    this.getServiceRequest().getUserContext(),
                    this.getServiceRequest().getDataBinder(),
                    requestContext
            );
        } catch (IdcClientException e) {
            throw new ProtocolException(e);
        }

        // Logged after the filters, so the log shows the context as actually sent.
        this.getServiceRequest().getServiceLog().logJaxWSRequest(getRequestStackNameForLog(), ((javax.xml.ws.BindingProvider) requestPort).getRequestContext());

        // The body is produced only when the runtime reads it: getInputStream connects a pipe and
        // starts a thread that writes the serialized request into it.
        DataHandler dataHandler = new DataHandler(getProtocol());
        DataHandler responseDataHandler = requestPort.contentServerRequest(getClientConfig().getServerInstanceName(), dataHandler);
        this.getServiceRequest().getServiceLog().logJaxWSResponse(getRequestStackNameForLog(), ((javax.xml.ws.BindingProvider) requestPort).getResponseContext());

        // The response handler is stored on the connection; it is not read here.
        this.getServiceRequest().getConnection().setResponse(responseDataHandler);
    }
}
