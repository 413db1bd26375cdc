package oracle.stellent.ridc.filter;

import oracle.stellent.ridc.IdcClientException;

/**
 * common interface for all types of RIDC filters
 * RIDC filters are able to interact with the main RIDC execution flow of service calls
 * by intercepting these calls at well-defined locations inside the RIDC execution logic.
 */
public interface IIdcFilter
{
    /**
     * Filtering function called by RIDC at given invocation steps.
     * @param filterType type of filter event that caused this filter to be executed
     * @param objects depending on filter type, these are method parameters that can give the filter
     *                access to additional context information.
     * @throws oracle.stellent.ridc.IdcClientException
     */
    public void doFilter(IdcFilterType filterType, Object ... objects)
        throws IdcClientException;
}
