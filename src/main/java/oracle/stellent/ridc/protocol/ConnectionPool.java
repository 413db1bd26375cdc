package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * Hands out the connections of a client.
 */
public interface ConnectionPool<TConnection extends Connection> {

    /**
     * Sets the pool up.
     *
     * @param clientConfig the client configuration
     * @param connectionManager the manager that creates, opens and cleans up connections
     * @throws ProtocolException on error
     */
    public void initialize(IdcClientConfig clientConfig, ConnectionManager<TConnection, IdcClientConfig> connectionManager) throws ProtocolException;

    /**
     * Returns an opened connection.
     *
     * @return the connection
     * @throws ProtocolException if none can be had
     */
    public TConnection acquireConnection() throws ProtocolException;

    /**
     * Gives a connection back.
     *
     * @param connection the connection
     * @throws ProtocolException on error
     */
    public void releaseConnection(TConnection connection) throws ProtocolException;
}
