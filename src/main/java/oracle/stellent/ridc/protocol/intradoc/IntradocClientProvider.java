/*
 * Turns a socket-protocol URL into a client.
 */
package oracle.stellent.ridc.protocol.intradoc;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcClientProvider;

/**
 * Creates clients for the server's socket protocol, idc://host:port and idcs://host:port.
 */
public class IntradocClientProvider implements IdcClientProvider {

    public IdcClient createClient(IdcClientManager clientManager, String url) throws IdcClientException {
        // The URL is only stored here; IntradocConnection parses it for host, port and scheme each
        // time a connection is created.
        return new IntradocClient(clientManager, new IdcClientConfig(url));
    }
}
