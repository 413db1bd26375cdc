package oracle.stellent.ridc.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file to send with a request: a local file, or a stream with its name and length.
 */
public class TransferFile {
    private File m_file;
    private InputStream m_inputStream;
    private String m_fileName;
    private long m_contentLength;
    /**
     * Used unless setContentType is called, whichever constructor was used.
     */
    private String m_contentType = "application/octet-stream";

    /**
     * @param file a local file
     */
    public TransferFile(File file) {
        m_file = file;
        m_fileName = file.getName();
        // The length is read once, here. java.io.File.length() gives 0 for a file that does not
        // exist, and a file that changes later keeps its old length.
        m_contentLength = file.length();
    }

    /**
     * @param inputStream the content, read once
     * @param fileName the file name sent to the server
     * @param contentLength the number of bytes in the stream
     */
    public TransferFile(InputStream inputStream, String fileName, long contentLength) {
        // The stream is not checked against contentLength. getInputStream returns this same stream
        // on every call, so its content can be read only once.
        m_inputStream = inputStream;
        m_fileName = fileName;
        m_contentLength = contentLength;
    }

    /**
     * Returns the content; a local file is opened anew on each call.
     *
     * @return the content
     * @throws IOException if the file can't be opened
     */
    public InputStream getInputStream() throws IOException {
        // Each call opens a new FileInputStream, which the caller has to close.
        return (m_file != null) ? new FileInputStream(m_file) : m_inputStream;
    }

    /**
     * Returns the file name sent to the server.
     *
     * @return the file name
     */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * Returns the number of bytes of the content.
     *
     * @return the length
     */
    public long getContentLength() {
        return m_contentLength;
    }

    /**
     * Returns the MIME type of the content.
     *
     * @return the MIME type
     */
    public String getContentType() {
        return m_contentType;
    }

    /**
     * Sets the MIME type of the content.
     *
     * @param contentType the MIME type
     */
    public void setContentType(String contentType) {
        m_contentType = contentType;
    }
}
