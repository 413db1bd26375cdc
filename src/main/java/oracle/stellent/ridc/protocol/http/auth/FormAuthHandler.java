package oracle.stellent.ridc.protocol.http.auth;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.http.AuthenticationHandler;
import oracle.stellent.ridc.protocol.http.HttpClientUtils;
import oracle.stellent.ridc.protocol.http.HttpProtocolException;
import oracle.stellent.ridc.protocol.http.IdcHttpProtocol;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Logs in through a login form: the user and password are sent to the form's action URL, and the
 * cookies the server sets (its session cookie) are kept in the context, so later requests with the
 * context go out without a new login. The form is the context's LoginForm, or IdcContext.JAAS_FORM
 * when the context has none.
 */
public class FormAuthHandler extends AuthenticationHandler {
    /**
     * The form used when the context sets none. Subclasses pass their own.
     */
    private final IdcContext.LoginForm m_defaultForm;
    private final IdcContext.HttpAuthScheme m_authScheme;

    /**
     * @param protocol the protocol whose request the handler sends
     */
    public FormAuthHandler(IdcHttpProtocol protocol) {
        this(protocol, IdcContext.JAAS_FORM, IdcContext.HttpAuthScheme.LoginForm);
    }

    /**
     * @param protocol the protocol whose request the handler sends
     * @param defaultForm the form used when the context has none
     * @param authScheme the scheme the handler stands for
     */
    protected FormAuthHandler(IdcHttpProtocol protocol, IdcContext.LoginForm defaultForm, IdcContext.HttpAuthScheme authScheme) {
        super(protocol);
        m_defaultForm = defaultForm;
        m_authScheme = authScheme;
    }

    public IdcContext.HttpAuthScheme getAuthScheme() {
        return m_authScheme;
    }

    /**
     * Returns the form logged in with: the context's, else this handler's default.
     *
     * @return the form
     */
    public IdcContext.LoginForm getLoginForm() {
        IdcContext.LoginForm form = getUserContext().getLoginForm();
        return (form != null) ? form : m_defaultForm;
    }

    /**
     * Sends the request with the context's session cookie if it has one; logs in first when it has
     * none or when the server answers with the login form (the session ended).
     */
    public int sendAuthenticatedRequest() throws ProtocolException {
        IdcContext context = getUserContext();
        HttpClient httpClient = getProtocol().getHttpClient();
        // Tries the stored session first. getSessionCookie() names the cookie to look for.
        if (context.getCookie(context.getSessionCookie()) != null) {
            int status = getProtocol().sendRequest();
            // A login form in place of the answer means the session cookie is no longer accepted.
            if (!isLoginPage(getProtocol().getConnection().getMethod(), getLoginForm())) {
                return status;
            }
            // Both the context's cookies and the client's state are dropped, so the stale session
            // cookie does not go out with the login.
            context.clearCookies();
            httpClient.setState(new HttpState());
        }
        // The login leaves the new session cookie in the client's state, where the next
        // sendRequest picks it up.
        login();
        int status = getProtocol().sendRequest();
        HttpMethod method = getProtocol().getConnection().getMethod();
        // Still the login page right after a fresh login means the user or password was refused.
        // No second login is tried.
        if (isLoginPage(method, getLoginForm())) {
            throw new HttpProtocolException(String.format("The server refused the login of user '%s'", context.getUser()),
                    method.getStatusCode(), HttpClientUtils.getResponseHeaders(method));
        }
        // Cookies are kept only once the request got through, so a refused login stores nothing
        // new in the context.
        HttpClientUtils.keepCookies(httpClient, context);
        return status;
    }

    /**
     * Sends the user and password, and the form's fixed parameters, to the form's action URL, taken
     * relative to the client's URL; the cookies of the answer stay in the client's state.
     *
     * @throws ProtocolException if the login can't be sent
     */
    protected void login() throws ProtocolException {
        IdcContext.LoginForm form = getLoginForm();
        String action = URI.create(getProtocol().getClientConfig().getConnectionString()).resolve(form.getActionUrl()).toString();
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> parameter : form.getParameters().entrySet()) {
            fields.add(new NameValuePair(parameter.getKey(), parameter.getValue()));
        }
        // User and password come after the fixed parameters. A fixed parameter with the same name
        // is sent as well, not replaced.
        fields.add(new NameValuePair(form.getUsernameField(), getUserContext().getUser()));
        fields.add(new NameValuePair(form.getPasswordField(), getPassword()));
        NameValuePair[] data = fields.toArray(new NameValuePair[0]);
        HttpMethod method;
        // Any method name other than GET, null included, posts the fields as a form body.
        if ("GET".equalsIgnoreCase(form.getHttpMethod())) {
            method = new GetMethod(action);
            method.setQueryString(data);
        } else {
            PostMethod postMethod = new PostMethod(action);
            postMethod.setRequestBody(data);
            method = postMethod;
        }
        HttpClientUtils.addRequestData(getUserContext(), getProtocol().getHttpClient(), method, false);
        try {
            getProtocol().getHttpClient().executeMethod(method);
        } catch (IOException exp) {
            throw new ProtocolException("Unable to send the login to " + action, exp);
        } finally {
            // Runs even on failure. The body of the answer is never read; only the cookies it set
            // in the client's state matter.
            method.releaseConnection();
        }
    }

    /**
     * Returns true if a response is an HTML page holding the form: its action URL and user field.
     * The body is read into memory, where the method's response stream still finds it.
     *
     * @param method an executed method
     * @param form the form
     * @return true for the login page
     * @throws ProtocolException if the body can't be read
     */
    public static boolean isLoginPage(HttpMethod method, IdcContext.LoginForm form) throws ProtocolException {
        Header contentType = method.getResponseHeader("Content-Type");
        // An answer with no Content-Type, or one that is not HTML, is never taken for the login
        // page, and its body is left unread.
        if (contentType == null || !contentType.getValue().toLowerCase().contains("html")) {
            return false;
        }
        try {
            // Buffers the whole body, so a large HTML answer is held in memory.
            String body = method.getResponseBodyAsString();
            // Both the action URL and the user field name must appear. A page holding only one of
            // them is not the form.
            return body != null && body.contains(form.getActionUrl()) && body.contains(form.getUsernameField());
        } catch (IOException exp) {
            throw new ProtocolException(exp);
        }
    }
}
