package oracle.stellent.ridc.protocol.intradoc;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;

/**
 * A client that talks the server's socket protocol; each request opens a socket and closes it when
 * its response is closed.
 */
public class IntradocClient extends IdcClient<IdcClientConfig, IntradocProtocol, IntradocConnection> {

    /**
     * @param clientManager the manager that created the client
     * @param clientConfig the configuration, with the idc:// or idcs:// URL
     */
    public IntradocClient(IdcClientManager clientManager, IdcClientConfig clientConfig) {
        super(clientManager, clientConfig);
    }

    @Override
    protected IntradocProtocol createProtocol(ServiceRequest<IntradocConnection> request) {
        // A new protocol for each request, all sharing the client's data factory.
        return new IntradocProtocol(getDataFactory(), request);
    }

    @Override
    protected ConnectionManager<IntradocConnection, IdcClientConfig> createConnectionManager() {
        return new ConnectionManager<IntradocConnection, IdcClientConfig>() {
            // The constructor only parses the URL. The socket opens in initializeConnection.
            public IntradocConnection createConnection(IdcClientConfig config) throws ProtocolException {
                return new IntradocConnection(config);
            }

            public void initializeConnection(IntradocConnection connection) throws ProtocolException {
                // The socket opens when the pool hands the connection out and closes when it is
                // released.
                connection.connect();
            }

            public void cleanupConnection(IntradocConnection connection) throws ProtocolException {
                connection.close();
            }
        };
    }
}
