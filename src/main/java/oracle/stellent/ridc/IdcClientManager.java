package oracle.stellent.ridc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.stellent.ridc.common.util.StringTools;
import oracle.stellent.ridc.filter.IdcFilterManager;
import oracle.stellent.ridc.protocol.ConnectionPoolManager;
import oracle.stellent.ridc.protocol.http.IdcHttpClientProvider;
import oracle.stellent.ridc.protocol.intradoc.IntradocClientProvider;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientProvider;

/**
 * 
 * The <code>IdcClientManager</code> is where you should go to register your
 * <code>IdcClientProvider</code>s. It is also the location from where
 * you get instances of the <code>IdcClient</code> associated with the
 * proper <code>IdcClientProvider</code>
 */
public class IdcClientManager {

    public static final String WSDL_URL_IDENTIFIER = ".*/idcnativews/?\\s*";
    public static final String IDC_PROTOCOL = "idc";
    public static final String IDCS_PROTOCOL = "idcs";
    public static final String HTTP_PROTOCOL = "http";
    public static final String HTTPS_PROTOCOL = "https";
    public static final String JAXWS_PROTOCOL = "jaxws";

    // Used internally by IdcClient only
    private final ConnectionPoolManager m_poolManager;

    // Named clients
    private final Map<String, IdcClient> m_clients;

    // A mapping of protocol to provider
    private final Map<String, IdcClientProvider> m_providers;

    // Registered filters
    private final IdcFilterManager m_filterManager = new IdcFilterManager();

    /**
     * Consructs the client manager
     */
    public IdcClientManager() {
        m_providers = new HashMap<String, IdcClientProvider>();
        m_clients = new HashMap<String, IdcClient>();
        m_poolManager = new ConnectionPoolManager();

        // The secure and plain forms of each scheme share one provider type; the scheme string is
        // kept only as the map key.
        registerProvider(IDC_PROTOCOL, new IntradocClientProvider());
        registerProvider(IDCS_PROTOCOL, new IntradocClientProvider());
        registerProvider(HTTP_PROTOCOL, new IdcHttpClientProvider());
        registerProvider(HTTPS_PROTOCOL, new IdcHttpClientProvider());
        registerProvider(JAXWS_PROTOCOL, new JaxWSClientProvider());
    }

    /**
     * Register <code>IdcProvider</code>
     * 
     * @param protocol - idc, http, or jaxws
     * @param provider - provider
     */
    public void registerProvider(final String protocol, final IdcClientProvider provider) {
        // Registering a protocol again replaces the earlier provider, so callers can override the
        // defaults set in the constructor.
        m_providers.put(protocol, provider);
    }

    /**
     * get <code>IdcClientProvider</code>
     * 
     * @param protocol - idc, http, or jaxws
     * @return provider - registered IdcClientProviders
     */
    public IdcClientProvider getProvider(final String protocol) {
        return m_providers.get(protocol);
    }

    /**
     * Get provider of a given protocol by URL
     * 
     * @param protocol - idc, http, or jaxws
     * @param url - url to determine proper protocol. If the url contains 'idcnativews' we
     *            automatically assume that it is a jaxws call. If not, we look for the protocol.
     * @return IdcClientProvider - protocol provider
     */
    public IdcClientProvider getProvider(final String protocol, final String url) {
        String derivedProtocol = protocol;

        // A URL naming the native web service path is sent to the jaxws provider whatever scheme
        // it starts with.
        if (!StringTools.isEmpty(url) && url.matches(WSDL_URL_IDENTIFIER)) {
            derivedProtocol = JAXWS_PROTOCOL;
        }

        return getProvider(derivedProtocol);
    }

    /**
     * 
     * Get the ConnectionPoolManager. ConnectionPoolManager is responsible for creating connection
     * pools used for RIDC requests to the server. Programmers can replace default implementation of
     * connection pools with their own implementation through this API.
     * 
     * @return the m_poolManager
     */
    public ConnectionPoolManager getConnectionPoolManager() {
        return m_poolManager;
    }

    /**
     * Returns the Filter Manager used to register filters for this client.
     * 
     * @return filterManager
     */
    public IdcFilterManager getFilterManager() {
        return m_filterManager;
    }

    public IdcClient createClient(final String url) throws IdcClientException {
        int index = url.indexOf("://");// The protocol is the part before "://"
        if (index != -1) {
            String protocol = url.substring(0, index);
            IdcClientProvider provider = getProvider(protocol, url);
            if (provider == null) {
                throw new IdcClientException(String.format("No provider registered for protocol '%s'", protocol));
            }
            return provider.createClient(this, url);
        }
        throw new IdcClientException(String.format("Invalid url '%s' specified", url));
    }

    public IdcClient getClient(final String name) {
        return m_clients.get(name);
    }

    public void addClient(final String name, final IdcClient client) {
        m_clients.put(name, client);
    }

    public void removeClient(final String name) {
        m_clients.remove(name);
    }

    public Collection<String> getClientNames() {
        // m_clients is final and set in the constructor, so this branch never runs.
        if (m_clients == null) {
            return Collections.emptyList();
        }

        // Returns the live key set, so later addClient or removeClient calls show through it.
        return m_clients.keySet();
    }
}
