/*
 * JAX-WS endpoint interface whose two operations, with no arguments or results, log in to and log
 * out of the content server.
 */
package oracle.stellent.ridc.protocol.jaxws.obj;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService(targetNamespace = "http://idcnativews.webservices.idcservlet/")
public interface IdcWebLogin {
    @WebMethod
    public void contentServerLogout();

    @WebMethod
    public void contentServerLogin();
}
