package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * Creates the connections of a client and opens and closes them around each use.
 */
public interface ConnectionManager<TConnection extends Connection, TConfig extends IdcClientConfig> {

    /**
     * Creates a connection; it is not opened yet.
     *
     * @param config the client configuration
     * @return the connection
     * @throws ProtocolException on error
     */
    public TConnection createConnection(TConfig config) throws ProtocolException;

    /**
     * Makes a connection ready for a request.
     *
     * @param connection the connection
     * @throws ProtocolException if it can't be opened
     */
    public void initializeConnection(TConnection connection) throws ProtocolException;

    /**
     * Cleans a connection up after its request.
     *
     * @param connection the connection
     * @throws ProtocolException on error
     */
    public void cleanupConnection(TConnection connection) throws ProtocolException;
}
