package oracle.stellent.ridc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The configuration of a client: named string properties, the server URL among them under "url".
 */
public class IdcClientConfig {
    public static final String URL = "url";
    public static final String CONNECTION_POOL = "connectionPool";
    public static final String CONNECTION_SIZE = "connectionSize";
    public static final String CONNECTION_WAIT_TIME = "connectionWaitTime";
    public static final String SOCKET_TIMEOUT = "socketTimeout";

    /**
     * A LinkedHashMap, so property names come back in the order they were first set; setting a
     * name again keeps its place.
     */
    private final Map<String, String> m_properties = new LinkedHashMap<String, String>();

    /**
     * @param connectionString the server URL
     */
    public IdcClientConfig(String connectionString) {
        setProperty(URL, connectionString);
    }

    public String getConnectionString() {
        return getProperty(URL);
    }

    public String getProperty(String name) {
        return m_properties.get(name);
    }

    public void setProperty(String name, String value) {
        m_properties.put(name, value);
    }

    public Set<String> getPropertyNames() {
        // This is the map's live key view, not a copy: removing a name from it removes the
        // property.
        return m_properties.keySet();
    }

    /**
     * Returns the name of the connection pool type, "simple" by default.
     *
     * @return the pool type
     */
    public String getConnectionPool() {
        String pool = getProperty(CONNECTION_POOL);
        // An empty value counts as unset.
        return (pool == null || pool.length() == 0) ? "simple" : pool;
    }

    /**
     * Returns the number of connections a "pool" holds, 20 by default.
     *
     * @return the pool size
     */
    public int getConnectionSize() {
        return getIntProperty(CONNECTION_SIZE, 20);
    }

    /**
     * Returns how long to wait for a free connection, in milliseconds, 30 seconds by default.
     *
     * @return the wait
     */
    public int getConnectionWaitTime() {
        return getIntProperty(CONNECTION_WAIT_TIME, 30000);
    }

    /**
     * Returns the socket read timeout in milliseconds, 60 seconds by default; 0 waits for ever.
     *
     * @return the timeout
     */
    public int getSocketTimeout() {
        return getIntProperty(SOCKET_TIMEOUT, 60000);
    }

    protected int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        // A blank or whitespace-only value gives the default; otherwise it is trimmed and parsed,
        // so " 45 " gives 45 and a non-number throws NumberFormatException.
        return (value == null || value.trim().length() == 0) ? defaultValue : Integer.parseInt(value.trim());
    }
}
