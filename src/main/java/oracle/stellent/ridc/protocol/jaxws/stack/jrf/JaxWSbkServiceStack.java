package oracle.stellent.ridc.protocol.jaxws.stack.jrf;

import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConfig;
import oracle.stellent.ridc.protocol.jaxws.JaxWSClientConnection;
import oracle.stellent.ridc.protocol.jaxws.JaxWSProtocol;

/**
 * The back-compatible stack of the host application framework; it works as the jrf stack does and
 * logs under its own names.
 */
public class JaxWSbkServiceStack extends JaxWSjrfServiceStack {

    public JaxWSbkServiceStack(ServiceRequest<JaxWSClientConnection> serviceRequest, DataFactory dataFactory,
            JaxWSClientConfig config, JaxWSProtocol protocol) throws ProtocolException {
        super(serviceRequest, dataFactory, config, protocol);
    }

    /**
     * Only the two log names differ from the jrf stack. The ports, the login and the handling of
     * session cookies are inherited unchanged.
     */
    @Override
    public String getLoginStackNameForLog() {
        return "BK IdcWebLoginPort";
    }

    @Override
    public String getRequestStackNameForLog() {
        return "BK IdcWebRequestPort";
    }
}
