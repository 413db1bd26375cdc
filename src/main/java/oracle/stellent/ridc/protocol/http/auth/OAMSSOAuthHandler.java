package oracle.stellent.ridc.protocol.http.auth;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.protocol.http.IdcHttpProtocol;

/**
 * Logs in through the access manager's single sign-on form: the context's LoginForm, or IdcContext.OAM_SSO_FORM
 * when the context has none.
 */
public class OAMSSOAuthHandler extends FormAuthHandler {

    /**
     * @param protocol the protocol whose request the handler sends
     */
    public OAMSSOAuthHandler(IdcHttpProtocol protocol) {
        // The OAM_SSO scheme, with OAM_SSO_FORM as the fallback form. The login flow is
        // FormAuthHandler's, unchanged.
        super(protocol, IdcContext.OAM_SSO_FORM, IdcContext.HttpAuthScheme.OAM_SSO);
    }
}
