package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcClientProvider;

/**
 * Creates clients that talk to the server over HTTP or HTTPS, http://host:port/cs/idcplg.
 */
public class IdcHttpClientProvider implements IdcClientProvider {

    public IdcClient createClient(IdcClientManager clientManager, String url) throws IdcClientException {
        // Each call builds a new client with its own configuration; nothing is cached or shared
        // between calls.
        return new IdcHttpClient(clientManager, new IdcHttpClientConfig(url));
    }
}
