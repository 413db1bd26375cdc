// Stand-in for the content server's web services (the login and request ports under /idcnativews):
// they answer through ContentService what the socket listener answers.
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.jws.WebService;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;

import com.sun.net.httpserver.HttpServer;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebLogin;
import oracle.stellent.ridc.protocol.jaxws.obj.IdcWebRequest;

/**
 * Publishes the login and request ports on an HTTP server of their own.
 */
public class WebServiceEndpoints {
    static final String NAMESPACE = "http://idcnativews.webservices.idcservlet/";

    /**
     * Starts an HTTP server on a port of localhost with the ports at /idcnativews/IdcWebLoginPort and
     * /idcnativews/IdcWebRequestPort.
     *
     * @param service the services
     * @param port the port, 0 for a free one
     * @return the server; stop it with stop(0)
     * @throws IOException if the port can't be bound
     */
    public static HttpServer publish(ContentService service, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        Endpoint.create(new LoginPort(service)).publish(server.createContext("/idcnativews/IdcWebLoginPort"));
        Endpoint.create(new RequestPort(service)).publish(server.createContext("/idcnativews/IdcWebRequestPort"));
        server.start();
        return server;
    }

    /**
     * Logs a user in with the HTTP Basic user and password of the call and answers a session cookie, or
     * HTTP 401 for a wrong user or password.
     */
    @WebService(serviceName = "IdcWebLoginService", portName = "IdcWebLoginPort", targetNamespace = NAMESPACE,
            endpointInterface = "oracle.stellent.ridc.protocol.jaxws.obj.IdcWebLogin")
    public static class LoginPort implements IdcWebLogin {
        private final ContentService m_service;
        @Resource
        private WebServiceContext m_context;

        public LoginPort(ContentService service) {
            m_service = service;
        }

        public void contentServerLogin() {
            MessageContext context = m_context.getMessageContext();
            String session = m_service.basicLogin(header(context, "Authorization"));
            if (session == null) {
                context.put(MessageContext.HTTP_RESPONSE_CODE, 401);
                return;
            }
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            headers.put("Set-Cookie", List.of(IdcContext.UCM_SESSION_ID + "=" + session + "; path=/"));
            context.put(MessageContext.HTTP_RESPONSE_HEADERS, headers);
        }

        /**
         * This is empty in this stub, so the session from contentServerLogin stays valid after
         * logout, unlike the content server, which ends the session.
         */
        public void contentServerLogout() {
        }
    }

    /**
     * Runs a request as the user of its session cookie, or as anonymous when it names no user.
     */
    @MTOM
    @WebService(serviceName = "IdcWebRequestService", portName = "IdcWebRequestPort", targetNamespace = NAMESPACE,
            endpointInterface = "oracle.stellent.ridc.protocol.jaxws.obj.IdcWebRequest")
    public static class RequestPort implements IdcWebRequest {
        private final ContentService m_service;
        @Resource
        private WebServiceContext m_context;

        public RequestPort(ContentService service) {
            m_service = service;
        }

        public DataHandler contentServerRequest(String instance, DataHandler request) {
            try {
                Map<String, String> headers = new HashMap<String, String>();
                DataBinder binder = SocketListener.readRequest(request.getInputStream(), headers);
                String user = headers.getOrDefault("REMOTE_USER", IdcContext.DEFAULT_USER);
                if (!IdcContext.DEFAULT_USER.equals(user)) {
                    user = m_service.getSessionUser(cookie(header(m_context.getMessageContext(), "Cookie")));
                    if (user == null) {
                        throw new WebServiceException("No valid session");
                    }
                }
                byte[] answer = SocketListener.answerBytes(m_service.serve(binder, user));
                return new DataHandler(new ByteArrayDataSource(answer, "application/octet-stream"));
            } catch (IOException exp) {
                throw new WebServiceException(exp);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static String header(MessageContext context, String name) {
        Map<String, List<String>> headers = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    static String cookie(String cookies) {
        for (String cookie : (cookies == null) ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith(IdcContext.UCM_SESSION_ID + "=")) {
                return cookie.substring(IdcContext.UCM_SESSION_ID.length() + 1);
            }
        }
        return null;
    }
}
