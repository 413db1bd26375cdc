/*
 * Logs one request's service, timing and traffic through a logger that every instance shares. An
 * instance is made per request with the client configuration, the request and its binder, and the
 * clock starts at construction. logStop reports the elapsed time at DEBUG, as do failures.
 * Headers, bodies and JAX-WS context keys go out at TRACE. Every method formats through the
 * private log helper, which checks the level first.
 */
package oracle.stellent.ridc.common.util;

import java.util.Map;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceRequest;

/**
 * Logs what one request sends and gets back: the service and its time at DEBUG, what goes over the
 * wire at TRACE.
 */
public class ServiceLog<T> {
    /**
     * Static, so every instance writes to the one logger named after ServiceLog.
     */
    private static final ILog s_log = LogFactory.getLog(ServiceLog.class);

    private final IdcClientConfig m_config;
    private final ServiceRequest<T> m_request;
    private final DataBinder m_binder;
    /**
     * The start time is taken when the instance is built, so it should be built right before the
     * request is sent.
     */
    private final long m_start = System.currentTimeMillis();

    /**
     * Starts the clock of the request.
     *
     * @param config the client configuration
     * @param request the request
     * @param binder the request's binder
     */
    public ServiceLog(IdcClientConfig config, ServiceRequest<T> request, DataBinder binder) {
        m_config = config;
        m_request = request;
        m_binder = binder;
    }

    /**
     * Logs the service and the time since the request started.
     */
    public void logStop() {
        // For example, an instance built at 1000 ms and stopped at 1250 ms logs "took 250 ms".
        log(ILog.Level.DEBUG, "%s as %s to %s took %d ms", m_request.getService(), m_request.getUserContext().getUser(),
                m_config.getConnectionString(), System.currentTimeMillis() - m_start);
    }

    public void logExceptionResponse(String message) {
        log(ILog.Level.DEBUG, "%s failed: %s", m_request.getService(), message);
    }

    public void logResponseHeaders(Map<String, String> headers) {
        log(ILog.Level.TRACE, "%s response headers: %s", m_request.getService(), headers);
    }

    public void logStandardRequest(String header, String body) {
        // %n is the platform line separator, and the header and body are joined with no separator
        // between them.
        log(ILog.Level.TRACE, "%s request:%n%s%s", m_request.getService(), header, body);
    }

    public void logMultipartRequest(String header, DataBinder binder) {
        log(ILog.Level.TRACE, "%s multipart request:%n%s local data %s, files %s", m_request.getService(), header,
                binder.getLocalData(), binder.getFileNames());
    }

    /**
     * Only the context map's keys are logged, not its values.
     */
    public void logJaxWSAuthenticateUserRequest(String stack, Map<String, Object> context) {
        log(ILog.Level.TRACE, "%s login request context: %s", stack, context.keySet());
    }

    public void logJaxWSAuthenticateUserResponse(String stack, Map<String, Object> context) {
        log(ILog.Level.TRACE, "%s login response context: %s", stack, context.keySet());
    }

    public void logJaxWSRequest(String stack, Map<String, Object> context) {
        // The service name comes from the binder's IdcService given at construction, not from the
        // request.
        log(ILog.Level.TRACE, "%s %s request context: %s", stack, m_binder.getLocal("IdcService"), context.keySet());
    }

    public void logJaxWSResponse(String stack, Map<String, Object> context) {
        log(ILog.Level.TRACE, "%s %s response context: %s", stack, m_binder.getLocal("IdcService"), context.keySet());
    }

    private void log(ILog.Level level, String format, Object... args) {
        // String.format runs only when the level is enabled, but the arguments are still evaluated
        // by the caller.
        if (s_log.isLogEnabled(level)) {
            s_log.log(String.format(format, args), level);
        }
    }
}
