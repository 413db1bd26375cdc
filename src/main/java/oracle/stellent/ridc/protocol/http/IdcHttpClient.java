package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;

/**
 * A client that sends its requests to the server's cgi URL over HTTP; each connection holds an HTTP
 * client of its own.
 */
public class IdcHttpClient extends IdcClient<IdcHttpClientConfig, IdcHttpProtocol, IdcHttpClientConnection> {

    /**
     * @param clientManager the manager that created the client
     * @param clientConfig the configuration, with the http:// or https:// URL
     */
    public IdcHttpClient(IdcClientManager clientManager, IdcHttpClientConfig clientConfig) {
        super(clientManager, clientConfig);
    }

    @Override
    protected IdcHttpProtocol createProtocol(ServiceRequest<IdcHttpClientConnection> request) {
        // A new protocol for every request, sharing the client's data factory and configuration.
        return new IdcHttpProtocol(request, getDataFactory(), getConfig());
    }

    @Override
    protected ConnectionManager<IdcHttpClientConnection, IdcHttpClientConfig> createConnectionManager() {
        // Neither the opening nor the closing of an HTTP connection throws a ProtocolException, so
        // these methods declare none.
        return new ConnectionManager<IdcHttpClientConnection, IdcHttpClientConfig>() {
            public IdcHttpClientConnection createConnection(IdcHttpClientConfig config) {
                return new IdcHttpClientConnection(config);
            }

            public void initializeConnection(IdcHttpClientConnection connection) {
                // Resets the cookie state and preemptive authentication before each use of the
                // connection.
                connection.connect();
            }

            public void cleanupConnection(IdcHttpClientConnection connection) {
                connection.close();
            }
        };
    }
}
