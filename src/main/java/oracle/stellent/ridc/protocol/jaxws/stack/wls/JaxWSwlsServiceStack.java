package oracle.stellent.ridc.protocol.jaxws.stack.wls;

import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConfig;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConnection;
import oracle.stellent.ridc.protocol.jaxws.JaxWSProtocol;
import oracle.stellent.ridc.protocol.jaxws.stack.jrf.JaxWSjrfServiceStack;

/**
 * The stack of the application server; it works as the jrf stack does, through the standard
 * JAX-WS API, and logs under its own names.
 */
public class JaxWSwlsServiceStack extends JaxWSjrfServiceStack {

    public JaxWSwlsServiceStack(ServiceRequest<JaxWSClientConnection> serviceRequest, DataFactory dataFactory,
            JaxWSClientConfig config, JaxWSProtocol protocol) throws ProtocolException {
        super(serviceRequest, dataFactory, config, protocol);
    }

    /**
     * Only these log names differ. The WSDL ports and the session cookies work exactly as in the
     * jrf stack.
     */
    @Override
    public String getLoginStackNameForLog() {
        return "WLS IdcWebLoginPort";
    }

    @Override
    public String getRequestStackNameForLog() {
        return "WLS IdcWebRequestPort";
    }
}
