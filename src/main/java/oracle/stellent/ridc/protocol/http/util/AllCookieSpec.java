package oracle.stellent.ridc.protocol.http.util;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.cookie.CookieSpecBase;
import org.apache.commons.httpclient.cookie.MalformedCookieException;

/**
 * Cookie specification that allows all cookies to be set. Used to explicitly ignore cookie validation.
 *
 * @see org.apache.commons.httpclient.cookie.RFC2109Spec
 * @see org.apache.commons.httpclient.cookie.CookiePolicy
 */
public class AllCookieSpec extends CookieSpecBase {
    /**
     * validate is overridden with an empty body, so every received cookie is accepted whatever its
     * host, port, path or secure flag. Parsing and matching are still inherited from
     * CookieSpecBase.
     */
    public AllCookieSpec() {
        super();
    }

    /**
     * Allow all attributes
     * @param host the host from which the {@link org.apache.commons.httpclient.Cookie} was
     *   received
     * @param port the port from which the {@link org.apache.commons.httpclient.Cookie} was
     *   received
     * @param path the path from which the {@link org.apache.commons.httpclient.Cookie} was
     *   received
     * @param secure <tt>true</tt> when the {@link org.apache.commons.httpclient.Cookie} was
     *   received using a secure protocol
     * @param cookie The cookie to validate.
     * @throws org.apache.commons.httpclient.cookie.MalformedCookieException never
     */
    public void validate(String host, int port, String path,
            boolean secure, final Cookie cookie) throws MalformedCookieException {
    }
}
