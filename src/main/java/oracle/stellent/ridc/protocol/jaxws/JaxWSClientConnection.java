package oracle.stellent.ridc.protocol.jaxws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;

import oracle.stellent.ridc.protocol.Connection;

/**
 * Holds the answer of one web-service request; the request itself goes out through the protocol,
 * which is the DataSource of the request's DataHandler.
 */
public class JaxWSClientConnection implements Connection {
    /**
     * Null until the protocol sets an answer, and null again after connect or close.
     */
    private DataHandler m_response = null;

    /**
     * Sets the DataHandler the server answered with.
     *
     * @param response the answer
     */
    public void setResponse(DataHandler response) {
        m_response = response;
    }

    /**
     * Forgets any earlier answer.
     */
    public void connect() {
        // Clearing here keeps an earlier request's answer from being read for this one.
        m_response = null;
    }

    /**
     * Forgets the answer.
     */
    public void close() {
        m_response = null;
    }

    /**
     * Returns the stream of the answer.
     *
     * @throws IOException if no answer came
     */
    public InputStream getInputStream() throws IOException {
        if (m_response == null) {
            throw new IOException("No response from the web service");
        }
        return m_response.getInputStream();
    }

    /**
     * Requests are not written to the connection.
     *
     * @throws IOException always
     */
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("Web-service requests are sent through the protocol's DataSource");
    }
}
