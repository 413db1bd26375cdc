package oracle.stellent.ridc;

import java.io.IOException;

import oracle.stellent.ridc.common.io.CloseNotifyInputStream;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.common.util.ServiceLog;
import oracle.stellent.ridc.filter.IdcFilterType;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ConnectionPool;
import oracle.stellent.ridc.protocol.Protocol;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Generic abstract <code>IdcClient</code>. The implementation depends on the protocol used.
 * 
 * To enable a new protocol this must be subclassed and the constructor
 * overridden.
 * 
 * Typical Use of DataBinder with Protocol and Namespace:
 * 
 * <pre>
 * <code>
 *      IdcClientManager manager = new IdcClientManager();
 *      // GRAB A CLIENT
 *      IdcClient client = manager.createClient(SERVER_URL);
 *      // CREATE DATABINDER
 *      DataBinder binder = client.createBinder();
 *      // FILL IN THE BINDER
 *      binder.putLocal(NamespaceKeyUtils.toLocalKey(IdcKeys.IDC_SERVICE, Namespace.IFields.UCM), SERVICE);
 *      etc....
 *      // CREATE USER CONTEXT
 *      IdcContext userContext = new IdcContext(USER);
 *      // SEND REQUEST
 *      ServiceResponse response = client.sendRequest(userContext, binder);
 *      // DON'T FORGET TO CLOSE THE RESPONSE!
 *      response.close();
 * </code>
 * </pre>
 */
public abstract class IdcClient<TConfig extends IdcClientConfig, TProtocol extends Protocol, TConnection extends Connection> {
    private final ILog m_log = LogFactory.getLog(getClass());

    private DataFactory m_dataFactory = new DataFactoryImpl();

    private TConfig m_clientConfig = null;

    private ConnectionPool<TConnection> m_connectionPool = null;

    private ConnectionManager<TConnection, TConfig> m_connectionManager = null;

    /**
     * Volatile so the unsynchronized check in sendRequest sees the value set inside initialize().
     */
    private volatile boolean m_initialized = false;

    private IdcClientManager m_clientManager = null;

    /**
     * @param clientManager The client manager that created this client
     * @param clientConfig The client configuration
     */
    protected IdcClient(IdcClientManager clientManager, TConfig clientConfig) {
        m_clientManager = clientManager;
        m_clientConfig = clientConfig;
    }

    /**
     * Sets whether the client is initialized
     * 
     * @param initialized The initialized state
     */
    public synchronized void setInitialized(boolean initialized) {
        m_initialized = initialized;
    }

    /**
     * Creates the connection manager and connection pool if not done yet
     * 
     * @throws IdcClientException
     */
    public synchronized void initialize() throws IdcClientException {
        // The flag is read again under the lock so two threads calling sendRequest at once build
        // only one manager and one pool.
        if (!isInitialized()) {
            // The manager must exist before the pool, because createConnectionPool passes
            // getConnectionManager() to the pool factory.
            m_connectionManager = createConnectionManager();
            m_connectionPool = createConnectionPool();
            // Set last so a failure while building the manager or pool leaves the client
            // uninitialized and the next call retries.
            setInitialized(true);
        }
    }

    /**
     * Returns true if the client is initialized
     * 
     * @return True, if we initialized the client, or false if not
     */
    public boolean isInitialized() {
        return m_initialized;
    }

    /**
     * Returns the client manager that created this Idc Client
     * 
     * @return The client manager
     */
    public IdcClientManager getClientManager() {
        return m_clientManager;
    }

    /**
     * Gets the data factory that will be used to create binders and databin files. Default is a
     * oracle.stellent.ridc.model.impl.DataFactoryImpl.
     * 
     * @return data factory
     */
    public DataFactory getDataFactory() {
        return m_dataFactory;
    }

    /**
     * Convienience method that will create a data binder using the data factory assigned to this
     * client.
     * 
     * @return DataBinder data binder.
     */
    public DataBinder createBinder() {
        return getDataFactory().createBinder();
    }

    /**
     * Overrides the default data factory
     * 
     * @param dataFactory Data factory instance
     */
    public void setDataFactory(DataFactory dataFactory) {
        m_dataFactory = dataFactory;
    }

    /**
     * Get's the ClientConfig used for the IdcClient
     * 
     * @return Client Configuration
     */
    public TConfig getConfig() {
        return m_clientConfig;
    }

    /**
     * Gets the connection pool used by this client.
     * 
     * @return Connection pool.
     */
    public ConnectionPool<TConnection> getConnectionPool() throws ProtocolException {
        return m_connectionPool;
    }

    /**
     * Gets the connection manager used by this client.
     * 
     * @return Connection manager
     */
    public ConnectionManager<TConnection, TConfig> getConnectionManager() {
        return m_connectionManager;
    }

    /**
     * Sends the DataBinder to the server.
     * 
     * @param userContext The user context for this request
     * @param dataBinder The DataBinder to send to the server
     * @return The ServiceResponse that can be used to read back the outgoing databin file
     */
    public ServiceResponse sendRequest(IdcContext userContext, DataBinder dataBinder) throws IdcClientException {
        if (!isInitialized()) {
            initialize();
        }
        // The pool is only created by initialize(), so the check above must run first or the pool
        // getter returns null here.
        TConnection connection = getConnectionPool().acquireConnection();
        // Stays false on the success path so the finally block leaves the connection checked out;
        // ownership passes to the returned response.
        boolean releaseConnection = false;
        // On success the connection is released when the response is closed
        try {
            ServiceRequest<TConnection> serviceRequest = createRequest(userContext, dataBinder, connection);
            // The service log is attached before the protocol is built so that filters and the
            // write step share one log for this request.
            serviceRequest.setServiceLog(new ServiceLog<>(getConfig(), serviceRequest, dataBinder));

            Protocol protocol = createProtocol(serviceRequest);
            protocol.setFilterManager(getClientManager().getFilterManager());
            // Filters run before anything is written, so they may still change the binder or the
            // context that goes on the wire.
            protocol.getFilterManager().executeFilters(IdcFilterType.beforeServiceRequest, this, userContext, dataBinder);

            protocol.writeRequest();
            // Only log connection use for the request
            serviceRequest.getServiceLog().logStop();

            // From here the response owns the connection; createResponse wires its close to the
            // pool release.
            return createResponse(serviceRequest, protocol, protocol.readResponse());
        } catch (IdcClientException exp) {
            // There was an error, so put the connection back in the pool
            releaseConnection = true;
            throw exp;
        } catch (RuntimeException exp) {
            // There was an error, so put the connection back in the pool
            releaseConnection = true;
            throw exp;
        } finally {
            if (releaseConnection) {
                getConnectionPool().releaseConnection(connection);
            }
        }
    }

    /**
     * Creates the protocol used to send the given request.
     * 
     * @param request The service request
     * @return The protocol
     */
    protected abstract TProtocol createProtocol(ServiceRequest<TConnection> request) throws ProtocolException;

    /**
     * Creates a connection manager for a particular client
     * 
     * @return ConnectionManager
     */
    protected abstract ConnectionManager<TConnection, TConfig> createConnectionManager();

    /**
     * Creates a service request
     * 
     * @param userContext
     * @param dataBinder
     * @param connection
     * @return The service request
     */
    protected ServiceRequest<TConnection> createRequest(IdcContext userContext, DataBinder dataBinder, TConnection connection) {
        return new ServiceRequest<TConnection>(userContext, dataBinder, connection);
    }

    /**
     * Wraps the response so that closing it releases the connection
     * 
     * @param request
     * @param protocol
     * @param response
     */
    protected ServiceResponse createResponse(final ServiceRequest<TConnection> request, Protocol protocol, ServiceResponse response) {
        // The response takes over the request's service log so both report into one record.
        response.setServiceLog(request.getServiceLog());
        // Closing the response stream is the only place a successful request gives its connection
        // back to the pool.
        response.setCloseMethod(new CloseNotifyInputStream.CloseMethod() {
            public void close() throws IOException {
                try {
                    IdcClient.this.getConnectionPool().releaseConnection(request.getConnection());
                } catch (ProtocolException exp) {
                    // Only an IOException cause is rethrown, since close() may throw nothing else;
                    // any other ProtocolException is dropped.
                    if (exp.isIOException()) {
                        throw (IOException) exp.getCause();
                    }
                }
            }
        });
        return response;
    }

    /**
     * Creates the connection pool
     * 
     * @return the connection pool
     * @throws ProtocolException
     */
    protected ConnectionPool<TConnection> createConnectionPool() throws ProtocolException {
        // A pool name with no registered pool falls back to "simple" with a warning instead of
        // failing.
        String model = getConfig().getConnectionPool();
        // Verify the threadModel exists, complain if not using simple instead

        if (!getClientManager().getConnectionPoolManager().isConnectionPoolRegistered(model)) {
            m_log.log(String.format("Threading model %s is invalid; defaulting to simple thread model", model), ILog.Level.WARN);
            model = "simple";
        }

        return getClientManager().getConnectionPoolManager().createConnectionPool(model, getConfig(), getConnectionManager());
    }

    /**
     * Return the client version
     * 
     * @return the client version
     */
    public String getVersion() {
        return RIDCVersionProperties.getVersion();
    }

    /**
     * Checks for compatibility with submitted version
     * 
     * @param version version string to check against
     * @return true if is compatible with version property. False if not.
     */
    public boolean isCompatible(final String version) {
        return RIDCVersionProperties.isCompatible(version);
    }
}
