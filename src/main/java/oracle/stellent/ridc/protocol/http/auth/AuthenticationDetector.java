package oracle.stellent.ridc.protocol.http.auth;

import java.io.IOException;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.http.AuthenticationHandler;
import oracle.stellent.ridc.protocol.http.HttpClientUtils;
import oracle.stellent.ridc.protocol.http.IdcHttpProtocol;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Finds out how the server wants users to log in, with a small request of its own sent without
 * credentials, so the caller's request goes out only once.
 */
public class AuthenticationDetector {

    /**
     * Probes the server: a 401 with a Basic challenge asks for Basic authentication; a page holding
     * the context's LoginForm, IdcContext.JAAS_FORM, OAM_SSO_FORM or OIM_SSO_FORM asks for that
     * form.
     *
     * @param protocol the protocol of the request about to be sent
     * @return the handler for the scheme found, or null when no login is asked for
     * @throws ProtocolException if the server can't be reached
     */
    public AuthenticationHandler determineAuthHandler(IdcHttpProtocol protocol) throws ProtocolException {
        IdcContext context = protocol.getServiceRequest().getUserContext();
        GetMethod probe = new GetMethod(protocol.getClientConfig().getConnectionString());
        // The probe asks for a fixed PING_SERVER, not the caller's service, so the caller's
        // request and its body go out only once.
        probe.setQueryString(new NameValuePair[] { new NameValuePair("IdcService", "PING_SERVER"), new NameValuePair("IsJava", "1") });
        HttpClientUtils.addRequestData(context, protocol.getHttpClient(), probe, false);
        try {
            int status = protocol.getHttpClient().executeMethod(probe);
            if (status == HttpStatus.SC_UNAUTHORIZED) {
                Header challenge = probe.getResponseHeader("WWW-Authenticate");
                // The scheme name is compared case-insensitively on its first five characters, so
                // "basic realm=..." matches. Any other scheme yields null.
                boolean basic = challenge != null && challenge.getValue().regionMatches(true, 0, "Basic", 0, 5);
                return basic ? IdcHttpProtocol.createAuthHandler(IdcContext.HttpAuthScheme.BasicAuth, protocol) : null;
            }
            // Order matters: the context's own form is tried before the built-in ones, and the
            // first match wins. A null context form is skipped.
            IdcContext.LoginForm[] forms = { context.getLoginForm(), IdcContext.JAAS_FORM, IdcContext.OAM_SSO_FORM, IdcContext.OIM_SSO_FORM };
            // Kept parallel to forms, index for index. Both the context's form and JAAS_FORM lead
            // to the LoginForm scheme.
            IdcContext.HttpAuthScheme[] schemes = { IdcContext.HttpAuthScheme.LoginForm, IdcContext.HttpAuthScheme.LoginForm,
                    IdcContext.HttpAuthScheme.OAM_SSO, IdcContext.HttpAuthScheme.OIM_SSO };
            for (int i = 0; i < forms.length; i++) {
                if (forms[i] != null && FormAuthHandler.isLoginPage(probe, forms[i])) {
                    return IdcHttpProtocol.createAuthHandler(schemes[i], protocol);
                }
            }
            // With no Basic challenge and no login page, no login is asked for, whatever the
            // status.
            return null;
        } catch (IOException exp) {
            throw new ProtocolException("Unable to reach " + protocol.getClientConfig().getConnectionString(), exp);
        } finally {
            // Runs on every return and on failure, so the probe never keeps its connection.
            probe.releaseConnection();
        }
    }
}
