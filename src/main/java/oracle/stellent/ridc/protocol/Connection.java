package oracle.stellent.ridc.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to the server that a request is written to and its response read from.
 */
public interface Connection {

    /**
     * Opens the connection.
     *
     * @throws ProtocolException if it can't be opened
     */
    public void connect() throws ProtocolException;

    /**
     * Closes the connection.
     *
     * @throws ProtocolException if closing fails
     */
    public void close() throws ProtocolException;

    /**
     * Returns the stream the response is read from.
     *
     * @return the stream
     * @throws IOException if there is none
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns the stream the request is written to.
     *
     * @return the stream
     * @throws IOException if there is none
     */
    public OutputStream getOutputStream() throws IOException;
}
