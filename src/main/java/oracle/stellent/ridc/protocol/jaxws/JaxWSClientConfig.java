package oracle.stellent.ridc.protocol.jaxws;

import javax.xml.namespace.QName;

import oracle.stellent.ridc.IdcClientConfig;

/**
 * The configuration of a web-service client: the URL of the server's web services (ending in
 * /idcnativews), the WSDLs of its login and request ports, and the web service stack to use.
 */
public class JaxWSClientConfig extends IdcClientConfig {
    public static final String JPS_CONFIG_FILE = "jpsConfigFile";
    public static final String JAXWS_STACK = "jaxwsStack";
    public static final String STREAMING_CHUNK_SIZE = "streamingChunkSize";
    public static final String SERVER_INSTANCE_NAME = "serverInstanceName";
    public static final String LOGIN_WSDL_URL = "loginWsdlUrl";
    public static final String REQUEST_WSDL_URL = "requestWsdlUrl";

    /** The namespace of the server's web services. */
    public static final String NAMESPACE = "http://idcnativews.webservices.idcservlet/";
    /**
     * The port names' local parts also build the default WSDL URLs.
     */
    public static final QName LOGIN_SERVICE = new QName(NAMESPACE, "IdcWebLoginService");
    public static final QName LOGIN_PORT = new QName(NAMESPACE, "IdcWebLoginPort");
    public static final QName REQUEST_SERVICE = new QName(NAMESPACE, "IdcWebRequestService");
    public static final QName REQUEST_PORT = new QName(NAMESPACE, "IdcWebRequestPort");

    /**
     * The web service stacks a client can send its requests through.
     */
    public enum JaxWSStack {
        /**
         * The jaxwsStack property must name one of these exactly, in lower case.
         */
        wls, jrf, bk
    }

    /**
     * @param connectionString the URL of the server's web services, http://host:port/idcnativews
     */
    public JaxWSClientConfig(String connectionString) {
        super(connectionString);
    }

    /**
     * Returns the security configuration file of the host application framework, null (none) by
     * default.
     *
     * @return the file
     */
    public String getJpsConfigFile() {
        return getProperty(JPS_CONFIG_FILE);
    }

    /**
     * Returns the web service stack, jrf by default.
     *
     * @return the stack
     */
    public JaxWSStack getJaxWSStack() {
        String stack = getProperty(JAXWS_STACK);
        // The value is trimmed but its case is kept. An unknown name such as "JRF" makes valueOf
        // throw IllegalArgumentException.
        return (stack == null || stack.trim().length() == 0) ? JaxWSStack.jrf : JaxWSStack.valueOf(stack.trim());
    }

    /**
     * Returns the size of the chunks a request is streamed in, 8192 bytes by default.
     *
     * @return the size in bytes
     */
    public int getStreamingChunkSize() {
        return getIntProperty(STREAMING_CHUNK_SIZE, 8192);
    }

    /**
     * Returns the name of the server instance requests go to, null (the server's own) by default.
     *
     * @return the name
     */
    public String getServerInstanceName() {
        return getProperty(SERVER_INSTANCE_NAME);
    }

    /**
     * Returns the WSDL of the login port, URL/IdcWebLoginPort?WSDL by default.
     *
     * @return the WSDL URL
     */
    public String getLoginWsdlUrl() {
        return getWsdlUrl(LOGIN_WSDL_URL, LOGIN_PORT);
    }

    /**
     * Returns the WSDL of the request port, URL/IdcWebRequestPort?WSDL by default.
     *
     * @return the WSDL URL
     */
    public String getRequestWsdlUrl() {
        return getWsdlUrl(REQUEST_WSDL_URL, REQUEST_PORT);
    }

    private String getWsdlUrl(String property, QName port) {
        String wsdl = getProperty(property);
        // A blank property counts as unset.
        if (wsdl != null && wsdl.trim().length() > 0) {
            return wsdl.trim();
        }
        String url = getConnectionString().trim();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url + "/" + port.getLocalPart() + "?WSDL";
    }
}
