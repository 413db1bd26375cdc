/*
 * Each fetch method hands its service name to call, which sends a request holding only IdcService
 * as the given context's user and wraps the response with the time it came back. A refusal is
 * logged as a warning and returned as a wrapper with a null binder rather than an exception, so
 * callers such as CSEnvCache must check getBinder before use.
 */
package oracle.stellent.ridc.convenience.usersecurity.impl;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.convenience.usersecurity.IServiceCallUtils;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.model.DataBinder;

/**
 * Fetches the user security data with one service request each: GET_USER_PERMISSIONS,
 * GET_ALIAS_USER_MAP and GET_SECURITY_SETTINGS. An answer with a negative StatusCode is a refusal
 * and comes back as a CachedDataBinder without binder.
 */
public class ServiceCallUtils implements IServiceCallUtils {
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    protected ILog m_log = LogFactory.getLog(getClass());

    public CachedDataBinder getUserPermissions(IdcClient client, IdcContext userContext, ITrace trace) throws IdcClientException {
        return call(client, userContext, "GET_USER_PERMISSIONS", trace);
    }

    public CachedDataBinder getAliasMap(IdcClient client, IdcContext superuser, ITrace trace) throws IdcClientException {
        return call(client, superuser, "GET_ALIAS_USER_MAP", trace);
    }

    public CachedDataBinder getSecuritySettings(IdcClient client, IdcContext userContext, ITrace trace) throws IdcClientException {
        return call(client, userContext, "GET_SECURITY_SETTINGS", trace);
    }

    /**
     * Returns the user name the server put in the answer's dUser.
     */
    public String getUser(DataBinder binder) {
        return binder.getLocal("dUser");
    }

    private CachedDataBinder call(IdcClient client, IdcContext context, String service, ITrace trace) throws IdcClientException {
        DataBinder request = client.createBinder();
        request.putLocal("IdcService", service);
        // An exception from sendRequest is not caught here, so only a negative StatusCode becomes
        // a null binder.
        DataBinder answer = client.sendRequest(context, request).getResponseAsBinder();
        String status = answer.getLocal("StatusCode");
        // Only a StatusCode starting with a minus sign counts as a refusal: "-20" nulls the
        // answer, while a missing code or "0" keeps it.
        if (status != null && status.startsWith("-")) {
            String message = String.format("%s as '%s' refused: %s", service, context.getUser(), answer.getLocal("StatusMessage"));
            m_log.log(message, ILog.Level.WARN);
            if (trace != null) {
                trace.addTrace(ITrace.Kind.error, message);
            }
            answer = null;
        } else if (trace != null) {
            trace.addTrace(ITrace.Kind.none, String.format("fetched %s as '%s'", service, context.getUser()));
        }
        // The time is taken after the answer has been read, and a refused answer is stamped too,
        // so hasExpired measures from when the response arrived.
        return new CachedDataBinder(answer, System.currentTimeMillis());
    }
}
