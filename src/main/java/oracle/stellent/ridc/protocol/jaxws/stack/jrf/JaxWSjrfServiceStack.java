/*
 * Builds the JAX-WS login and request ports from the WSDL URLs in the client config, and carries
 * the server session between calls as cookies in the request's IdcContext. After a call on the
 * login port, saveCookiesToUserContext copies the Set-Cookie values from that port's response
 * context into the user context. getCookiesFromUserContext later writes all of those cookies back
 * as one Cookie header into a request context. The bk and wls stacks extend this class and
 * override only the two log names.
 */
package oracle.stellent.ridc.protocol.jaxws.stack.jrf;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOMFeature;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConfig;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConnection;
import oracle.stellent.ridc.protocol.jaxws.JaxWSProtocol;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebLogin;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebLoginService;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebRequest;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebRequestService;
import oracle.stellent.ridc.protocol.jaxws.stack.JaxWSServiceStack;

/**
 * The stack of the host application framework, through the standard JAX-WS API: ports from the
 * WSDLs the config names, the session kept as cookies of the user context. The other stacks extend
 * it.
 */
public class JaxWSjrfServiceStack extends JaxWSServiceStack {

    public JaxWSjrfServiceStack(ServiceRequest<JaxWSClientConnection> serviceRequest, DataFactory dataFactory,
            JaxWSClientConfig config, JaxWSProtocol protocol) throws ProtocolException {
        super(serviceRequest, dataFactory, config, protocol);
    }

    @Override
    public IdcWebLogin getLoginPort() throws ProtocolException {
        // Each call builds a new service from the login WSDL URL. A malformed URL fails in toUrl
        // before any service object exists.
        return new IdcWebLoginService(toUrl(getClientConfig().getLoginWsdlUrl()), JaxWSClientConfig.LOGIN_SERVICE)
                .getIdcWebLoginPort(JaxWSClientConfig.LOGIN_PORT);
    }

    /**
     * Returns the request port; its DataHandlers travel as MTOM attachments.
     */
    @Override
    public IdcWebRequest getRequestPort() throws ProtocolException {
        // This differs from the login port only by the MTOMFeature passed when the port is made.
        return new IdcWebRequestService(toUrl(getClientConfig().getRequestWsdlUrl()), JaxWSClientConfig.REQUEST_SERVICE)
                .getIdcWebRequestPort(JaxWSClientConfig.REQUEST_PORT, new MTOMFeature());
    }

    /**
     * Puts each cookie the login answered with into the user context.
     *
     * @return true if the session cookie came
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean saveCookiesToUserContext(IdcWebLogin loginPort) {
        IdcContext userContext = getServiceRequest().getUserContext();
        // The response context holds headers only after a call on this port has been answered, so
        // the map can be null; in that case the method returns false and adds no cookies.
        Map<String, List<String>> headers = (Map<String, List<String>>) ((BindingProvider) loginPort).getResponseContext()
                .get(MessageContext.HTTP_RESPONSE_HEADERS);
        boolean sessionCookie = false;
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // Header names are compared without regard to case, because the map may keep the
                // Set-Cookie name in any case.
                if (SET_COOKIE_HEADER.equalsIgnoreCase(header.getKey())) {
                    for (String value : header.getValue()) {
                        // Each header value is parsed as one cookie, and a cookie whose name could
                        // not be parsed is skipped.
                        IdcContext.Cookie cookie = new IdcContext.Cookie(value);
                        if (cookie.getName() != null) {
                            userContext.addCookie(cookie);
                            // Every named cookie is stored, and the OR keeps the flag true once
                            // the session cookie has been seen. For example, with cookies a=1 then
                            // S=2 and a session cookie name of S, the flag is false after a and
                            // true after S.
                            sessionCookie |= cookie.getName().equals(userContext.getSessionCookie());
                        }
                    }
                }
            }
        }
        return sessionCookie;
    }

    /**
     * Sends the cookies of the user context in the request's Cookie header.
     */
    @Override
    public void getCookiesFromUserContext(IdcContext userContext, Map<String, Object> requestContext) throws ProtocolException {
        // This builds "n1=v1; n2=v2", with the separator added only before the second and later
        // cookies.
        StringBuilder cookies = new StringBuilder();
        for (String name : userContext.getCookieNames()) {
            cookies.append(cookies.length() > 0 ? "; " : "").append(name).append('=').append(userContext.getCookie(name).getValue());
        }
        // With no cookies, the request context is left as it was.
        if (cookies.length() > 0) {
            // This put replaces any HTTP_REQUEST_HEADERS already in the request context rather
            // than merging with them, and the map and list it stores are immutable.
            requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, Map.of("Cookie", List.of(cookies.toString())));
        }
    }

    @Override
    public String getLoginStackNameForLog() {
        // The bk and wls subclasses return their own names here and at the request port.
        return "JRF IdcWebLoginPort";
    }

    @Override
    public String getRequestStackNameForLog() {
        return "JRF IdcWebRequestPort";
    }

    private static URL toUrl(String url) throws ProtocolException {
        try {
            return new URL(url);
        } catch (MalformedURLException exp) {
            // The bad URL is put in the message, and the MalformedURLException is kept as the
            // cause.
            throw new ProtocolException("Invalid WSDL url " + url, exp);
        }
    }
}
