// Stand-in for the content server's web server: its cgi path /cs/idcplg and its login pages (none,
// HTTP Basic, a login form or one of two single sign-on forms), answering through ContentService.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/**
 * Serves the cgi path and, in the form modes, the login form's action, on a port of 127.0.0.1.
 */
public class HttpListener {
    /** The cgi path requests are sent to. */
    public static final String CGI_PATH = "/cs/idcplg";

    private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset=\"?([^\";\\s]+)");

    private final ContentService m_service;
    private final String m_loginMode;
    private final IdcContext.LoginForm m_form;
    private final HttpServer m_server;

    /**
     * Binds the listener; {@link #start()} starts serving.
     *
     * @param service the services
     * @param port the port, 0 for a free one
     * @param loginMode none, basic, form, oam or oim
     * @throws IOException if the port can't be bound
     */
    public HttpListener(ContentService service, int port, String loginMode) throws IOException {
        m_service = service;
        m_loginMode = loginMode;
        if ("form".equals(loginMode)) {
            m_form = IdcContext.JAAS_FORM;
        } else if ("oam".equals(loginMode)) {
            m_form = IdcContext.OAM_SSO_FORM;
        } else if ("oim".equals(loginMode)) {
            m_form = IdcContext.OIM_SSO_FORM;
        } else if ("none".equals(loginMode) || "basic".equals(loginMode)) {
            m_form = null;
        } else {
            throw new IllegalArgumentException("Unknown login mode '" + loginMode + "': use none, basic, form, oam or oim");
        }
        // This stub binds only the loopback address, so only this machine can reach it, unlike the
        // content server's web server, which takes requests from other hosts.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext(CGI_PATH, this::serveCgi);
        if (m_form != null) {
            m_server.createContext(URI.create(CGI_PATH).resolve(m_form.getActionUrl()).getPath(), this::serveLogin);
        }
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void start() {
        m_server.start();
    }

    public void close() {
        m_server.stop(0);
    }

    private void serveCgi(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String user = getSessionUser(exchange);
            if ("none".equals(m_loginMode)) {
                user = IdcContext.DEFAULT_USER;
            } else if (user == null && "basic".equals(m_loginMode)) {
                user = basicLogin(exchange);
                if (user == null) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"content server\"");
                    send(exchange, 401, "text/plain", "Login required".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (user == null) {
                sendLoginPage(exchange);
                return;
            }
            ContentService.Answer answer = m_service.serve(readRequest(exchange, body), user);
            if (answer.isFile()) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + answer.m_fileName + "\"");
            }
            send(exchange, 200, answer.isFile() ? "application/octet-stream" : "text/hda; charset=UTF-8", answer.getBody("UTF-8"));
        } catch (IOException | RuntimeException exp) {
            System.err.println("stub http listener: " + exp);
            throw exp;
        } finally {
            exchange.close();
        }
    }

    private void serveLogin(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> fields = parseQuery(exchange.getRequestURI().getRawQuery());
            fields.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
            String session = m_service.login(fields.get(m_form.getUsernameField()), fields.get(m_form.getPasswordField()));
            if (session == null) {
                sendLoginPage(exchange);
                return;
            }
            setSessionCookie(exchange, session);
            send(exchange, 200, "text/plain", ("Logged in as " + fields.get(m_form.getUsernameField())).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * Reads the request into a binder: a multipart body, or HDA text whose lines outside the blocks
     * (IsJava=1, the hda line) are skipped; query parameters fill in local values the body lacks.
     */
    private static DataBinder readRequest(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher charset = CHARSET.matcher(contentType);
        String encoding = charset.find() ? charset.group(1) : "UTF-8";
        DataBinder binder;
        if (contentType.toLowerCase().startsWith("multipart/form-data")) {
            binder = MultipartParser.parse(body, contentType, "UTF-8");
        } else {
            binder = new HdaBinderSerializer(encoding, new DataFactoryImpl()).parseBinder(new ByteArrayInputStream(body));
        }
        putMissingLocals(binder, exchange.getRequestURI().getRawQuery());
        return binder;
    }

    /**
     * Puts the values of a URL query string into the binder's local data where it has none.
     *
     * @param binder the request binder
     * @param query the raw query string, may be null
     */
    static void putMissingLocals(DataBinder binder, String query) {
        for (Map.Entry<String, String> entry : parseQuery(query).entrySet()) {
            if (binder.getLocal(entry.getKey()) == null) {
                binder.putLocal(entry.getKey(), entry.getValue());
            }
        }
    }

    private String getSessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(IdcContext.UCM_SESSION_ID) && m_service.getSessionUser(pair[1]) != null) {
                        return m_service.getSessionUser(pair[1]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks Basic credentials; valid ones open a session, whose cookie spares later logins.
     */
    private String basicLogin(HttpExchange exchange) {
        String session = m_service.basicLogin(exchange.getRequestHeaders().getFirst("Authorization"));
        if (session == null) {
            return null;
        }
        setSessionCookie(exchange, session);
        return m_service.getSessionUser(session);
    }

    private void sendLoginPage(HttpExchange exchange) throws IOException {
        String page = "<html><body><form method=\"" + m_form.getHttpMethod() + "\" action=\"" + m_form.getActionUrl() + "\">\n"
                + "User <input type=\"text\" name=\"" + m_form.getUsernameField() + "\">\n"
                + "Password <input type=\"password\" name=\"" + m_form.getPasswordField() + "\">\n"
                + "<input type=\"submit\" value=\"Log in\"></form></body></html>\n";
        send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void setSessionCookie(HttpExchange exchange, String session) {
        exchange.getResponseHeaders().add("Set-Cookie", IdcContext.UCM_SESSION_ID + "=" + session + "; Path=/");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> fields = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }
}
