/*
 * JAX-WS endpoint interface with one operation that sends a request body to a named server
 * instance and returns the response body.
 */
package oracle.stellent.ridc.protocol.jaxws.obj;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService(targetNamespace = "http://idcnativews.webservices.idcservlet/")
public interface IdcWebRequest {
    @WebMethod
    public DataHandler contentServerRequest(@WebParam(name = "arg0") String serverInstanceName, @WebParam(name = "arg1") DataHandler request);

}
