package oracle.stellent.ridc.protocol.http.auth;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.protocol.http.IdcHttpProtocol;

/**
 * Logs in through the identity management single sign-on form: the context's LoginForm, or IdcContext.OIM_SSO_FORM
 * when the context has none.
 */
public class OIMSSOAuthHandler extends FormAuthHandler {

    /**
     * @param protocol the protocol whose request the handler sends
     */
    public OIMSSOAuthHandler(IdcHttpProtocol protocol) {
        // The OIM_SSO scheme, with OIM_SSO_FORM as the fallback form. The login flow is
        // FormAuthHandler's, unchanged.
        super(protocol, IdcContext.OIM_SSO_FORM, IdcContext.HttpAuthScheme.OIM_SSO);
    }
}
