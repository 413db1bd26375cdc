package oracle.stellent.ridc.protocol.jaxws;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;

/**
 * A client that sends its requests to the server's web services: a login port that opens a session
 * and a request port that carries the serialized request.
 */
public class JaxWSClient extends IdcClient<JaxWSClientConfig, JaxWSProtocol, JaxWSClientConnection> {

    /**
     * @param clientManager the manager that created the client
     * @param clientConfig the configuration, with the http://host:port/idcnativews URL
     */
    public JaxWSClient(IdcClientManager clientManager, JaxWSClientConfig clientConfig) {
        super(clientManager, clientConfig);
    }

    @Override
    protected JaxWSProtocol createProtocol(ServiceRequest<JaxWSClientConnection> request) throws ProtocolException {
        // Unlike the socket client, the protocol also gets the configuration, besides the request
        // and the factory.
        return new JaxWSProtocol(request, getDataFactory(), getConfig());
    }

    @Override
    protected ConnectionManager<JaxWSClientConnection, JaxWSClientConfig> createConnectionManager() {
        return new ConnectionManager<JaxWSClientConnection, JaxWSClientConfig>() {
            public JaxWSClientConnection createConnection(JaxWSClientConfig config) {
                // The configuration is not needed: the connection only holds the answer the
                // protocol stores in it.
                return new JaxWSClientConnection();
            }

            public void initializeConnection(JaxWSClientConnection connection) {
                // connect and close only clear the stored answer; no network work happens here.
                connection.connect();
            }

            public void cleanupConnection(JaxWSClientConnection connection) {
                connection.close();
            }
        };
    }
}
