package oracle.stellent.ridc.protocol;

import java.util.HashMap;
import java.util.Map;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.protocol.impl.BlockingQueueConnectionPool;
import oracle.stellent.ridc.protocol.impl.SimpleConnectionPool;

/**
 * Keeps the connection pool types by name and creates pools of them; "simple" and "pool" are registered.
 */
public class ConnectionPoolManager {
    /**
     * Raw type: a Class of a generic pool type can't be written with its type argument.
     */
    @SuppressWarnings("rawtypes")
    private final Map<String, Class<? extends ConnectionPool>> m_pools = new HashMap<String, Class<? extends ConnectionPool>>();

    public ConnectionPoolManager() {
        // The built-in names. Registering a class under one of them later replaces it.
        registerConnectionPool("simple", SimpleConnectionPool.class);
        registerConnectionPool("pool", BlockingQueueConnectionPool.class);
    }

    /**
     * Registers a pool type under a name, replacing any earlier one.
     *
     * @param name the name
     * @param poolClass the pool class, with a public no-argument constructor
     */
    @SuppressWarnings("rawtypes")
    public void registerConnectionPool(String name, Class<? extends ConnectionPool> poolClass) {
        // The class is not checked here. A missing public no-argument constructor only shows up in
        // createConnectionPool().
        m_pools.put(name, poolClass);
    }

    /**
     * Returns true if a pool type is registered under the name.
     *
     * @param name the name
     * @return true if registered
     */
    public boolean isConnectionPoolRegistered(String name) {
        return m_pools.containsKey(name);
    }

    /**
     * Creates and initializes a pool of the named type.
     *
     * @param name the name
     * @param config the client configuration
     * @param connectionManager the client's connection manager
     * @return the pool
     * @throws ProtocolException if the name is unknown or the pool can't be made
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public <TConnection extends Connection> ConnectionPool<TConnection> createConnectionPool(String name, IdcClientConfig config,
            ConnectionManager<TConnection, ? extends IdcClientConfig> connectionManager) throws ProtocolException {
        Class<? extends ConnectionPool> poolClass = m_pools.get(name);
        if (poolClass == null) {
            throw new ProtocolException(String.format("No connection pool registered as '%s'", name));
        }
        ConnectionPool<TConnection> pool;
        try {
            // Any reflective failure (no public no-argument constructor, an abstract class, a
            // constructor that throws) becomes a ProtocolException with the failure as its cause.
            pool = poolClass.getConstructor().newInstance();
        } catch (Exception exp) {
            throw new ProtocolException(String.format("Unable to create connection pool '%s'", name), exp);
        }
        // Raw cast because the pool expects a manager of IdcClientConfig while this one may take a
        // subtype. The config given must be of the type the manager expects. Errors from
        // initialize() pass through unwrapped.
        pool.initialize(config, (ConnectionManager) connectionManager);
        return pool;
    }
}
