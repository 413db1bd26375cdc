package oracle.stellent.ridc.protocol.http;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * The configuration of an HTTP client: the URL of the server's cgi path, for example
 * http://host:port/cs/idcplg, and the common connection properties.
 */
public class IdcHttpClientConfig extends IdcClientConfig {

    /**
     * @param connectionString the http:// or https:// URL the requests are sent to
     */
    public IdcHttpClientConfig(String connectionString) {
        super(connectionString);
    }
}
