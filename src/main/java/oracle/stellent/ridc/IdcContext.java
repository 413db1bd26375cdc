package oracle.stellent.ridc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.stellent.ridc.auth.Credentials;
import oracle.stellent.ridc.auth.impl.BasicCredentials;
import oracle.stellent.ridc.auth.impl.UserNameOnlyCredentials;

/**
 * 
 * The user context for the RIDC session
 */
public class IdcContext {
    public static final String USER_AGENT = "Java; Stellent CIS 11g";
    public static final String UCM_SESSION_ID = "IDCCS_SESSIONID";
    public static final String DEFAULT_ENCODING = "UTF-8";

    public static LoginForm JAAS_FORM = new LoginForm("j_username", "j_password", "j_security_check", "POST");
    public static LoginForm OAM_SSO_FORM = new LoginForm("userid", "password", "/access/sso", "POST");
    public static LoginForm OIM_SSO_FORM = new LoginForm("ssousername", "password", "/sso/auth", "POST");

    public enum HttpAuthScheme {
        BasicAuth, LoginForm, OAM_SSO, OIM_SSO
    }

    public static final String DEFAULT_USER = "anonymous";

    private Credentials m_credentials = null;
    private String m_encoding = null;
    private String m_userAgent = USER_AGENT;
    private Map<String, String> m_headers = null;
    private Map<String, Cookie> m_cookies = null;
    private LoginForm m_loginForm = null;
    private HttpAuthScheme m_authScheme = null;
    private String m_sessionCookie = UCM_SESSION_ID;
    private Map<String, Object> m_parameters = null;

    /**
     * Sets up a user context based on the DEFAULT_USER
     */
    public IdcContext() {
        this(DEFAULT_USER);
    }

    /**
     * Constructs a context for a specific user with no password
     * 
     * @param user The user name
     */
    public IdcContext(String user) {
        this.m_credentials = new UserNameOnlyCredentials(user);
    }

    /**
     * Constructs a user context for a given user by password
     * 
     * @param user The User Name
     * @param password The password for the corresponding user name
     */
    public IdcContext(String user, String password) {
        this.m_credentials = new BasicCredentials(user, password);
    }

    /**
     * Constructs a Context with the given Credentials.
     * 
     * @param credentials
     */
    public IdcContext(Credentials credentials) {
        this.m_credentials = credentials;
    }

    /**
     * Constructs a user context for a given user by the provided Credentials. User must map to the
     * user in the Credentials.
     * 
     * @param user The User Name
     * @param credentials The Credentials for the corresponding user name
     * @deprecated The user name is taken from the credentials; use a constructor without a
     *             separate user name.
     */
    @Deprecated
    public IdcContext(String user, Credentials credentials) {

        // With no credentials a user name alone is enough; with no user name the credentials are
        // taken as given.
        if (credentials == null) {
            this.m_credentials = new UserNameOnlyCredentials(user);
            return;
        } else if (user == null) {
            this.m_credentials = credentials;
            return;
        } else if (user.equals(credentials.getUserName())) {
            this.m_credentials = credentials;
            return;
        }

        throw new IllegalArgumentException("IdcContext Constructor Error: user does not match the user in the credential");
    }

    /**
     * Get the user for this context
     * 
     * @return The user for the context
     */
    public String getUser() throws IllegalArgumentException {
        // Credentials can be cleared through setCredentials(null), so the user name may be
        // unavailable.
        if (this.m_credentials == null) {
            throw new IllegalArgumentException("Null Credentials.");
        }
        return this.m_credentials.getUserName();
    }

    /**
     * Use of this API is no longer valid. Setting User is now through setting appropriate
     * Credentials.
     * 
     * @param user
     * @deprecated Always throws; set the user through the Credentials instead.
     */
    @Deprecated
    public void setUser(String user) {
        throw new IllegalArgumentException("IdcContext.setUser() method not valid, do not use this method.");
    }

    /**
     * Checks to see if user context has credentials set or not
     * 
     * @return true if credentials are set
     */
    public boolean hasCredentials() {
        return this.m_credentials != null;
    }

    /**
     * Get the credentials for this context. If not set, null is returned.
     * 
     * @return The credentials for the context
     */
    public Credentials getCredentials() {
        return m_credentials;
    }

    /**
     * Set the credentials for the connection.
     * 
     * @param credentials
     */
    public void setCredentials(Credentials credentials) {
        this.m_credentials = credentials;
    }

    /**
     * Get the encoding of the context
     * 
     * @return The encoding for the context
     */
    public String getEncoding() {
        // The default is stored on first read, so later reads return "UTF-8" until setEncoding
        // changes it.
        if (m_encoding == null) {
            m_encoding = DEFAULT_ENCODING;
        }
        return m_encoding;
    }

    /**
     * Set the encoding of the context
     * 
     * @param encoding
     */
    public void setEncoding(String encoding) {
        m_encoding = encoding;
    }

    /**
     * Gets the user agent for this context
     * 
     * @return The user agent
     */
    public String getUserAgent() {
        return m_userAgent;
    }

    /**
     * Sets the user agent
     * 
     * @param userAgent
     */
    public void setUserAgent(String userAgent) {
        m_userAgent = userAgent;
    }

    public LoginForm getLoginForm() {
        return m_loginForm;
    }

    public void setLoginForm(LoginForm loginForm) {
        m_loginForm = loginForm;
    }

    public HttpAuthScheme getAuthScheme() {
        return m_authScheme;
    }

    public void setAuthScheme(HttpAuthScheme authScheme) {
        m_authScheme = authScheme;
    }

    public String getSessionCookie() {
        return m_sessionCookie;
    }

    public void setSessionCookie(String sessionCookie) {
        m_sessionCookie = sessionCookie;
    }

    public void addHeader(String name, String value) {
        if (m_headers == null) {
            m_headers = new HashMap<String, String>();
        }
        m_headers.put(name, value);
    }

    public String getHeader(String name) {
        return (m_headers != null) ? m_headers.get(name) : null;
    }

    public Set<String> getHeaderNames() {
        // Callers get a read-only view; headers change only through addHeader and clearHeaders.
        return (m_headers != null) ? Collections.unmodifiableSet(m_headers.keySet()) : Collections.<String> emptySet();
    }

    public void clearHeaders() {
        if (m_headers != null) {
            m_headers.clear();
        }
    }

    public void addCookie(Cookie cookie) {
        if (m_cookies == null) {
            m_cookies = new HashMap<String, Cookie>();
        }
        // Cookies are keyed by name alone, so two cookies with the same name but different domains
        // or paths replace each other.
        m_cookies.put(cookie.getName(), cookie);
    }

    public Cookie getCookie(String name) {
        return (m_cookies != null) ? m_cookies.get(name) : null;
    }

    public Set<String> getCookieNames() {
        return (m_cookies != null) ? Collections.unmodifiableSet(m_cookies.keySet()) : Collections.<String> emptySet();
    }

    public void clearCookies() {
        if (m_cookies != null) {
            m_cookies.clear();
        }
    }

    public void setParameter(String name, Object value) {
        if (m_parameters == null) {
            m_parameters = new HashMap<String, Object>();
        }
        m_parameters.put(name, value);
    }

    public Object getParameter(String name) {
        return (m_parameters != null) ? m_parameters.get(name) : null;
    }

    public Set<String> getParameterNames() {
        return (m_parameters != null) ? Collections.unmodifiableSet(m_parameters.keySet()) : Collections.<String> emptySet();
    }

    public void clearParameters() {
        if (m_parameters != null) {
            m_parameters.clear();
        }
    }

    public static class LoginForm {
        private String m_usernameField = null;
        private String m_passwordField = null;
        private String m_actionUrl = null;
        private String m_httpMethod = null;
        private Map<String, String> m_parameters = null;

        public LoginForm(String usernameField, String passwordField, String actionUrl, String httpMethod) {
            this(usernameField, passwordField, actionUrl, httpMethod, null);
        }

        public LoginForm(String usernameField, String passwordField, String actionUrl, String httpMethod, Map<String, String> parameters) {
            m_usernameField = usernameField;
            m_passwordField = passwordField;
            m_actionUrl = actionUrl;
            m_httpMethod = httpMethod;
            m_parameters = parameters;
            // An absent parameter map becomes an empty one so getParameters never returns null.
            if (m_parameters == null) {
                m_parameters = Collections.emptyMap();
            }
        }

        public String getActionUrl() {
            return m_actionUrl;
        }

        public String getHttpMethod() {
            return m_httpMethod;
        }

        public String getUsernameField() {
            return m_usernameField;
        }

        public String getPasswordField() {
            return m_passwordField;
        }

        public Map<String, String> getParameters() {
            return m_parameters;
        }
    }

    public static class Cookie {
        private String m_domain = null;
        private String m_name = null;
        private String m_value = null;
        private String m_path = null;
        private int m_maxAge = -1;
        private boolean m_secure = false;
        private String m_comment = null;

        public Cookie(String name, String value) {
            m_name = name;
            m_value = value;
            // Cookies built from a name and value get an empty domain and the root path.
            m_domain = "";
            m_path = "/";
        }

        public Cookie(String domain, String name, String value, String path, int maxAge, boolean secure) {
            m_domain = domain;
            m_name = name;
            m_value = value;
            m_path = path;
            m_maxAge = maxAge;
            m_secure = secure;
        }

        public Cookie(String cookieString) {
            // Parses a Set-Cookie style string: "name=value; path=...; domain=...; secure"
            String[] fields = cookieString.split(";\\s*");
            String cookieValue = fields[0];
            for (int j = 1; j < fields.length; j++) {
                if ("secure".equalsIgnoreCase(fields[j])) {
                    this.setSecure(true);
                } else if (fields[j].indexOf('=') > 0) {
                    String[] f = fields[j].split("=", 2);
                    if ("expires".equalsIgnoreCase(f[0])) {
                        // expiry is ignored
                    } else if ("domain".equalsIgnoreCase(f[0])) {
                        this.setDomain(f[1]);
                    } else if ("path".equalsIgnoreCase(f[0])) {
                        this.setPath(f[1]);
                    }
                }
            }
            // Without an '=' in the first field, the name and value stay null.
            if (cookieValue.indexOf("=") > 0) {
                String[] f = cookieValue.split("=", 2);
                this.setName(f[0]);
                this.setValue(f[1]);
            }
        }

        public String getDomain() {
            return m_domain;
        }

        public void setDomain(String domain) {
            m_domain = domain;
        }

        public String getName() {
            return m_name;
        }

        public void setName(String name) {
            m_name = name;
        }

        public String getValue() {
            return m_value;
        }

        public void setValue(String value) {
            m_value = value;
        }

        public String getPath() {
            return m_path;
        }

        public void setPath(String path) {
            m_path = path;
        }

        public int getMaxAge() {
            return m_maxAge;
        }

        public void setMaxAge(int maxAge) {
            m_maxAge = maxAge;
        }

        public boolean isSecure() {
            return m_secure;
        }

        public void setSecure(boolean secure) {
            m_secure = secure;
        }

        public String getComment() {
            return m_comment;
        }

        public void setComment(String comment) {
            m_comment = comment;
        }

        @Override
        public String toString() {
            // Only name, value and path are written; domain, secure flag, maximum age and comment
            // are left out.
            String cookieString = "";
            cookieString += getName() + "=" + getValue();
            cookieString += "; path=" + getPath();
            return cookieString;
        }
    }
}
