package oracle.stellent.ridc;

/**
 * Base exception for every error raised by the client library.
 */
public class IdcClientException extends Exception {
    /**
     * Kept fixed so serialized forms stay compatible as long as the fields don't change.
     */
    private static final long serialVersionUID = 1L;

    public IdcClientException() {
        super();
    }

    public IdcClientException(String message) {
        super(message);
    }

    public IdcClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdcClientException(Throwable cause) {
        super(cause);
    }
}
