package oracle.stellent.ridc.protocol.intradoc;

import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.protocol.ServiceRequest;

/**
 * The HDA protocol over a socket connection.
 */
public class IntradocProtocol extends HdaProtocol<IntradocConnection> {

    /**
     * @param dataFactory the factory responses are read with
     * @param serviceRequest the request
     */
    public IntradocProtocol(DataFactory dataFactory, ServiceRequest<IntradocConnection> serviceRequest) {
        // All reading and writing is HdaProtocol's. This class only ties it to IntradocConnection.
        super(dataFactory, serviceRequest);
    }
}
