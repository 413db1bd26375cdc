package oracle.stellent.ridc.protocol.http;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.stellent.ridc.IdcContext;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;

/**
 * Carries what a user context holds for HTTP (headers, user agent, cookies) onto HTTP clients and
 * methods, and the cookies the server set back into the context.
 */
public class HttpClientUtils {

    /**
     * Puts the context's headers and user agent onto a method and, if asked, the context's cookies
     * into the client's state for the method's host.
     *
     * @param context the user context
     * @param httpClient the client that will execute the method
     * @param httpMethod the method, with an absolute URI
     * @param addCookies true to send the context's cookies
     */
    public static void addRequestData(IdcContext context, HttpClient httpClient, HttpMethod httpMethod, boolean addCookies) {
        for (String name : context.getHeaderNames()) {
            // setRequestHeader replaces a header of the same name. Because the user agent is set
            // after this loop, it overrides a "User-Agent" entry of the context.
            httpMethod.setRequestHeader(name, context.getHeader(name));
        }
        if (context.getUserAgent() != null) {
            httpMethod.setRequestHeader("User-Agent", context.getUserAgent());
        }
        // The host is looked up only when cookies will be sent, so a method without a usable URI
        // fails only in that case.
        if (addCookies && !context.getCookieNames().isEmpty()) {
            String host;
            try {
                host = httpMethod.getURI().getHost();
            } catch (URIException exp) {
                throw new IllegalArgumentException("The method has no valid URI", exp);
            }
            for (String name : context.getCookieNames()) {
                IdcContext.Cookie cookie = context.getCookie(name);
                // A cookie with no domain is bound to the request host, so it is sent to this
                // server.
                String domain = (cookie.getDomain() == null || cookie.getDomain().length() == 0) ? host : cookie.getDomain();
                // A null path becomes "/", which sends the cookie for every path on the domain.
                String path = (cookie.getPath() == null) ? "/" : cookie.getPath();
                httpClient.getState().addCookie(new Cookie(domain, cookie.getName(), cookie.getValue(), path, cookie.getMaxAge(), cookie.isSecure()));
            }
        }
    }

    /**
     * Copies every cookie of the client's state into the context, so later requests with the
     * context send them again.
     *
     * @param httpClient the client
     * @param context the user context
     */
    public static void keepCookies(HttpClient httpClient, IdcContext context) {
        long now = System.currentTimeMillis();
        // Every cookie in the state is copied, those the context supplied included, so the
        // context's copies are replaced by the state's current values.
        for (Cookie cookie : httpClient.getState().getCookies()) {
            Date expiry = cookie.getExpiryDate();
            // Turns the expiry into whole seconds left: an expiry 90.5 s ahead gives 90. A session
            // cookie gives -1, and a passed expiry gives 0.
            int maxAge = (expiry == null) ? -1 : (int) Math.max(0, (expiry.getTime() - now) / 1000);
            context.addCookie(new IdcContext.Cookie(cookie.getDomain(), cookie.getName(), cookie.getValue(), cookie.getPath(), maxAge, cookie.getSecure()));
        }
    }

    /**
     * Returns the response headers of a method by name; of repeated headers the last one is kept.
     *
     * @param httpMethod the method
     * @return the headers
     */
    public static Map<String, String> getResponseHeaders(HttpMethod httpMethod) {
        Map<String, String> headers = new HashMap<String, String>();
        for (Header header : httpMethod.getResponseHeaders()) {
            // HashMap keys keep the case the server sent, so lookups by name are case-sensitive.
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }
}
