package oracle.stellent.ridc.protocol.http;

import java.util.Map;

import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * The server answered with an HTTP status the request does not accept; keeps the status and the
 * response headers.
 */
public class HttpProtocolException extends ProtocolException {
    private static final long serialVersionUID = 1L;

    /**
     * The code of the response, not of a request that was never answered.
     */
    private final int m_status;
    private final Map<String, String> m_headers;

    /**
     * @param message the status line or another description
     * @param status the HTTP status code
     * @param headers the response headers, by name
     */
    public HttpProtocolException(String message, int status, Map<String, String> headers) {
        super(message);
        m_status = status;
        // Kept as passed in, so later changes to that map show through getHeaders().
        m_headers = headers;
    }

    /**
     * Returns the HTTP status code of the response.
     *
     * @return the status
     */
    public int getStatus() {
        return m_status;
    }

    /**
     * Returns the response headers, by name.
     *
     * @return the headers
     */
    public Map<String, String> getHeaders() {
        return m_headers;
    }
}
