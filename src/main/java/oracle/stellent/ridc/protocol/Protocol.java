package oracle.stellent.ridc.protocol;

import oracle.stellent.ridc.filter.IdcFilterManager;

/**
 * Writes one request to the server and reads its response.
 */
public interface Protocol {

    /**
     * Writes the request.
     *
     * @throws ProtocolException on error
     */
    public void writeRequest() throws ProtocolException;

    /**
     * Reads the response.
     *
     * @return the response
     * @throws ProtocolException on error
     */
    public ServiceResponse readResponse() throws ProtocolException;

    /**
     * Sets the filters run during the request.
     *
     * @param filterManager the filters
     */
    public void setFilterManager(IdcFilterManager filterManager);

    /**
     * Returns the filters run during the request.
     *
     * @return the filters
     */
    public IdcFilterManager getFilterManager();
}
