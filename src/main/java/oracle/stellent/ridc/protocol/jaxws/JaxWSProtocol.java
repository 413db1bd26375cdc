package oracle.stellent.ridc.protocol.jaxws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.activation.DataSource;

import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.intradoc.HdaProtocol;
import oracle.stellent.ridc.protocol.jaxws.stack.JaxWSServiceStack;
import oracle.stellent.ridc.protocol.jaxws.stack.jrf.JaxWSbkServiceStack;
import oracle.stellent.ridc.protocol.jaxws.stack.jrf.JaxWSjrfServiceStack;
import oracle.stellent.ridc.protocol.jaxws.stack.wls.JaxWSwlsServiceStack;

/**
 * This class is a DataSource that returns an InputStream which is filled as the
 * request is written to a piped output stream. getInputStream must be called before writing occurs.
 */
public class JaxWSProtocol extends HdaProtocol<JaxWSClientConnection> implements DataSource {
    private static ILog log = LogFactory.getLog(JaxWSProtocol.class);
    private JaxWSClientConfig clientConfig = null;
    private PipedOutputStream pipedOutputStream = null;

    /**
     * Builds the protocol around a client config; the config must be non-null, since its JPS file
     * setting is read right away.
     */
    public JaxWSProtocol(ServiceRequest<JaxWSClientConnection> serviceRequest, DataFactory dataFactory, JaxWSClientConfig config) throws ProtocolException
    {
        super(dataFactory, serviceRequest);
        this.clientConfig = config;

        String jpsConfigFile = clientConfig.getJpsConfigFile();
        if (jpsConfigFile != null) {
            // This sets a JVM-wide system property, so every client in the same process sees the
            // last value written here.
            System.setProperty("oracle.security.jps.config", jpsConfigFile);
        }
    }

    /**
     * This writeRequest will be called by the implementers of the intradoc protocol
     * In this implementation, it will actually send the JAX WS request.
     */
    public void writeRequest() throws ProtocolException {
        JaxWSServiceStack stack = null;
        // Picks the web service stack from the config; a stack value with no case leaves stack
        // null, and the authenticate call below then throws.
        switch (clientConfig.getJaxWSStack()) {
            case wls:
                stack = new JaxWSwlsServiceStack(this.getServiceRequest(), this.getDataFactory(), clientConfig, this);
                break;
            case jrf:
                stack = new JaxWSjrfServiceStack(this.getServiceRequest(), this.getDataFactory(), clientConfig, this);
                break;
            case bk:
                stack = new JaxWSbkServiceStack(this.getServiceRequest(), this.getDataFactory(), clientConfig, this);
                break;
        }

        // A failed login is only logged and no request is sent, so the connection gets no response
        // set.
        try {
            boolean authenticated = stack.authenticateUser();
            if (!authenticated) {
                log.log("Unable to authenticate the user [" + this.getServiceRequest().getUserContext().getUser() + "]", ILog.Level.WARN);
                return;
            }

            stack.performServiceRequest();
        } catch (javax.xml.ws.WebServiceException exp) {
            // A fault or an HTTP error of the login or request call ends the request as an error.
            throw new ProtocolException(exp);
        }
    }

    /**
     * This method calls the super writeRequest in order to write to the piped stream to the input
     * stream so data handler has something to read.
     *
     * @throws IOException
     * @throws ProtocolException
     */
    public void writeSuperRequest() throws IOException, ProtocolException {
        try {
            // Serializes the request into the piped output stream; close ends the stream so the
            // reader on the other end sees end of input, also when writing failed, and clearing the
            // field lets a later call build a new pipe.
            super.writeRequest();
            getRequestStream().flush();
        } catch (ProtocolException ie) {
            throw ie;
        } catch (IOException ie) {
            throw ie;
        } finally {
            getRequestStream().close();
            pipedOutputStream = null;
        }
    }

    /**
     * Lazily creates one pipe per request; getInputStream connects to this same instance, so it
     * must not be replaced before the writer thread runs.
     */
    public OutputStream getRequestStream() throws IOException {
        if (pipedOutputStream == null) {
            pipedOutputStream = new PipedOutputStream();
        }
        return pipedOutputStream;
    }

    public String getContentType() {
        return "application/octet-stream";
    }

    public InputStream getInputStream() throws IOException {
        // Return a piped input stream so when the DataHandler goes to read, it just gets fed
        PipedInputStream inputStream = new PipedInputStream(clientConfig.getStreamingChunkSize());
        try {
            // Connecting before the writer starts means writes block until the DataHandler reads,
            // instead of failing on an unconnected pipe.
            inputStream.connect((PipedOutputStream) getRequestStream());
        } catch (IOException ie) {
            throw ie;
        }
        // This thread will cause the stream writer to request data from the piped output stream which is read by the
        // connected input stream.
        // This will be available as soon as the caller can process the stream.
        new Thread("WriteRequest") {
            public void run() {
                try {
                    JaxWSProtocol.this.writeSuperRequest();
                } catch (ProtocolException e) {
                    log.log("Error writing request to piped input stream", e, ILog.Level.ERROR);
                } catch (IOException e) {
                    log.log("Error writing request to piped input stream", e, ILog.Level.ERROR);
                }
            }
        }.start();
        return inputStream;
    }

    public String getName() {
        return "CIS";
    }

    /**
     * This DataSource is read-only; the request body comes only through getInputStream.
     */
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("Not Implemented");
    }


}
