package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.util.ServiceLog;
import oracle.stellent.ridc.model.DataBinder;

/**
 * One request: who sends it, the binder, and the connection it goes over.
 */
public class ServiceRequest<TConnection> {
    private final IdcContext m_userContext;
    private final DataBinder m_dataBinder;
    private final TConnection m_connection;
    /**
     * Null until setServiceLog() is called.
     */
    private ServiceLog<TConnection> m_serviceLog = null;

    /**
     * @param userContext the user context
     * @param dataBinder the binder
     * @param connection the connection
     */
    public ServiceRequest(IdcContext userContext, DataBinder dataBinder, TConnection connection) {
        m_userContext = userContext;
        m_dataBinder = dataBinder;
        m_connection = connection;
    }

    public IdcContext getUserContext() {
        return m_userContext;
    }

    public DataBinder getDataBinder() {
        return m_dataBinder;
    }

    public TConnection getConnection() {
        return m_connection;
    }

    /**
     * Returns the service named by the binder's local IdcService.
     *
     * @return the service name
     */
    public String getService() {
        // Read from the binder on each call, so a change to IdcService after construction is seen.
        return m_dataBinder.getLocal("IdcService");
    }

    public ServiceLog<TConnection> getServiceLog() {
        return m_serviceLog;
    }

    public void setServiceLog(ServiceLog<TConnection> serviceLog) {
        m_serviceLog = serviceLog;
    }
}
