/*
 * Keeps nothing but the client configuration and connection manager that initialize stores, and
 * passes each acquire and release straight to that manager, so no connection outlives its request
 * or is shared. initialize must come first: before it both fields are null, and acquire or release
 * would throw a NullPointerException.
 */
package oracle.stellent.ridc.protocol.impl;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ConnectionPool;
import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * ConnectionPool that creates a new connection for each acquire and cleans it up on release.
 */
public class SimpleConnectionPool<TConnection extends Connection> implements ConnectionPool<TConnection> {
    private IdcClientConfig m_clientConfig = null;
    private ConnectionManager<TConnection, IdcClientConfig> m_connectionManager = null;

    public void initialize(IdcClientConfig clientConfig, ConnectionManager<TConnection, IdcClientConfig> connectionManager) {
        m_clientConfig = clientConfig;
        m_connectionManager = connectionManager;
    }

    public TConnection acquireConnection() throws ProtocolException {
        // Create and then initialize: for the socket client, initializeConnection opens the
        // socket, so a connection returned here is already connected.
        TConnection connection = m_connectionManager.createConnection(m_clientConfig);
        m_connectionManager.initializeConnection(connection);
        return connection;
    }

    public void releaseConnection(TConnection connection) throws ProtocolException {
        // The pool keeps no record of what it handed out, so any connection given here goes to the
        // manager's cleanup.
        m_connectionManager.cleanupConnection(connection);
    }
}
