package oracle.stellent.ridc;

/**
 * Creates the clients of one protocol; registered with IdcClientManager.registerProvider.
 */
public interface IdcClientProvider {

    /**
     * Creates a client for the URL.
     *
     * @param clientManager the manager that asks
     * @param url the server URL
     * @return the client
     * @throws IdcClientException if the URL can't be used
     */
    public IdcClient createClient(IdcClientManager clientManager, String url) throws IdcClientException;
}
