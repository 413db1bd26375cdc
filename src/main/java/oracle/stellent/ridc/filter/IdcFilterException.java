/*
 * Exception type for filter code; it subclasses IdcClientException, so it can be thrown through
 * filter methods declared to throw IdcClientException, and each constructor only forwards its
 * arguments to the matching superclass constructor.
 */
package oracle.stellent.ridc.filter;

import oracle.stellent.ridc.IdcClientException;

/**
 * Specialized exception type for use in IdcFilter implementation classes
 */
public class IdcFilterException extends IdcClientException
{
    public IdcFilterException()
    {
        super();
    }

    public IdcFilterException(String message)
    {
        super(message);
    }

    public IdcFilterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public IdcFilterException(Throwable cause)
    {
        super(cause);
    }
}
