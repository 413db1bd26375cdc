package oracle.stellent.ridc.config;

import oracle.stellent.ridc.IdcClientException;

/**
 * An error while reading or writing a client configuration.
 */
public class ConfigurationException extends IdcClientException {
    private static final long serialVersionUID = 1L;

    /**
     * As a subclass of IdcClientException, it is caught by any handler for that type.
     */
    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
