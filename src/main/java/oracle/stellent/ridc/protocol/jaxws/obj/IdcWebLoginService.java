/*
 * JAX-WS client service built from a WSDL location and a service name; its port getter returns an
 * IdcWebLogin proxy for the given port name, with any supplied features applied.
 */
package oracle.stellent.ridc.protocol.jaxws.obj;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceFeature;

public class IdcWebLoginService extends Service {

    public IdcWebLoginService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }


    @WebEndpoint(name = "IdcWebLoginPort")
    public IdcWebLogin getIdcWebLoginPort(QName requestQName, WebServiceFeature... features) {

        return super.getPort(requestQName, IdcWebLogin.class, features);
    }
}
