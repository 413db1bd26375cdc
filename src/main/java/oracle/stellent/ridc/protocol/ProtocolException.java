package oracle.stellent.ridc.protocol;

import java.io.IOException;

import oracle.stellent.ridc.IdcClientException;

/**
 * An error while talking to the server.
 */
public class ProtocolException extends IdcClientException {
    private static final long serialVersionUID = 1L;

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns true if the cause is an IOException.
     *
     * @return true if caused by an IOException
     */
    public boolean isIOException() {
        // Only the direct cause is checked. An IOException wrapped one level deeper, or no cause
        // at all, gives false.
        return getCause() instanceof IOException;
    }
}
