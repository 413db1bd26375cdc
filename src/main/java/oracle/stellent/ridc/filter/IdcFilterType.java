package oracle.stellent.ridc.filter;

/**
 * Enumeration of all possible filter points in IdcClient
 */
public enum IdcFilterType {
    /**
     * Filtering step called prior to executing a service request.
     */
    beforeServiceRequest,

    /**
     * Filtering step called prior to execution of Jaxws user authentication call.
     */
    beforeJaxwsAuthenicateUser,

    /**
     * Filtering step called prior to executing a Jaxws service request.
     */
    beforeJaxwsServiceRequest
}
