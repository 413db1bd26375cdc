package oracle.stellent.ridc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.common.io.CloseNotifyInputStream;
import oracle.stellent.ridc.common.util.ServiceLog;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/**
 * The server's answer: a binder or a raw stream, with the response headers. It must be closed, which
 * gives its connection back.
 */
public class ServiceResponse {

    /**
     * What the body of a response holds.
     */
    public enum ResponseType {
        BINDER, STREAM
    }

    private final DataFactory m_dataFactory;
    private final String m_encoding;
    private final Map<String, String> m_headers;
    private final ResponseType m_responseType;
    /**
     * Not final because setCloseMethod() replaces it with a wrapping stream.
     */
    private InputStream m_stream;
    private ServiceLog<?> m_serviceLog = null;

    /**
     * @param dataFactory the factory the binder is read with
     * @param encoding the encoding of the body
     * @param headers the response headers
     * @param stream the body
     * @param responseType what the body holds
     */
    public ServiceResponse(DataFactory dataFactory, String encoding, Map<String, String> headers, InputStream stream,
            ResponseType responseType) {
        m_dataFactory = dataFactory;
        m_encoding = encoding;
        m_headers = headers;
        m_stream = stream;
        m_responseType = responseType;
    }

    public ResponseType getResponseType() {
        return m_responseType;
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }

    /**
     * Returns a response header.
     *
     * @param name the header name
     * @return the value, or null
     */
    public String getHeader(String name) {
        return m_headers.get(name);
    }

    /**
     * Returns the body; closing it closes the response.
     *
     * @return the body
     */
    public InputStream getResponseStream() {
        return m_stream;
    }

    /**
     * Reads the body as a binder, then closes the response.
     *
     * @return the binder
     * @throws IdcClientException if the response is a stream or can't be read
     */
    public DataBinder getResponseAsBinder() throws IdcClientException {
        if (m_responseType != ResponseType.BINDER) {
            // Closed before throwing, so the connection goes back even though the caller gets an
            // exception.
            close();
            throw new IdcClientException("The response is a stream, not a binder");
        }
        try {
            return new HdaBinderSerializer(m_encoding, m_dataFactory).parseBinder(m_stream);
        } catch (IOException exp) {
            // Wrapped with the IOException as cause, so isIOException() returns true.
            throw new ProtocolException(exp);
        } finally {
            // Runs after both success and failure. Afterwards the body is closed and can't be read
            // again.
            close();
        }
    }

    /**
     * Closes the body and gives the connection back.
     */
    public void close() {
        try {
            // A close error is never thrown. It is logged only when a service log is set,
            // otherwise it is dropped.
            m_stream.close();
        } catch (IOException exp) {
            if (m_serviceLog != null) {
                m_serviceLog.logExceptionResponse(exp.getMessage());
            }
        }
    }

    public void setServiceLog(ServiceLog<?> serviceLog) {
        m_serviceLog = serviceLog;
    }

    /**
     * Sets the method that runs once when the body is closed.
     *
     * @param closeMethod the method
     */
    public void setCloseMethod(CloseNotifyInputStream.CloseMethod closeMethod) {
        // Wraps whatever stream is current. A stream obtained from getResponseStream() before this
        // call is the unwrapped one, and closing it does not run the method.
        m_stream = new CloseNotifyInputStream(m_stream, closeMethod);
    }
}
