package oracle.stellent.ridc.protocol.jaxws;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcClientProvider;

/**
 * Creates clients for the server's web services, http://host:port/idcnativews; a jaxws:// URL is
 * read as http://.
 */
public class JaxWSClientProvider implements IdcClientProvider {

    public IdcClient createClient(IdcClientManager clientManager, String url) throws IdcClientException {
        String prefix = IdcClientManager.JAXWS_PROTOCOL + "://";
        if (url.startsWith(prefix)) {
            url = IdcClientManager.HTTP_PROTOCOL + "://" + url.substring(prefix.length());
        }
        return new JaxWSClient(clientManager, new JaxWSClientConfig(url));
    }
}
