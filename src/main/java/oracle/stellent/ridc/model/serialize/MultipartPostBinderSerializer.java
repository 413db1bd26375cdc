package oracle.stellent.ridc.model.serialize;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;

/**
 * Writes a binder as a multipart/form-data body: each local value as a form field, each file as a
 * file part. Call prepareMultipartPost() first; countBytes() then tells the exact length that
 * writeBinder() writes.
 */
public class MultipartPostBinderSerializer {
    private static final String CRLF = "\r\n";

    private final DataBinder m_binder;
    private final String m_encoding;
    /**
     * Random for each serializer, which makes it unlikely to occur in a value or a file. Every
     * part of one body uses the same boundary.
     */
    private final String m_boundary = "----IdcBoundary" + UUID.randomUUID().toString().replace("-", "");
    /** The body in order: byte[] segments, and TransferFile parts whose content is streamed. */
    private final List<Object> m_segments = new ArrayList<Object>();

    /**
     * @param binder the binder to send
     * @param encoding the character encoding of names and values
     */
    public MultipartPostBinderSerializer(DataBinder binder, String encoding) {
        m_binder = binder;
        m_encoding = encoding;
    }

    /**
     * Lays out the parts of the body from the binder's current content; local values that are null
     * are skipped.
     *
     * @throws IOException if the encoding is not supported
     */
    public void prepareMultipartPost() throws IOException {
        // Cleared so that a second call rebuilds the body from the binder's current content
        // instead of appending to the old one.
        m_segments.clear();
        for (Map.Entry<String, String> entry : m_binder.getLocalData().entrySet()) {
            if (entry.getValue() != null) {
                // A field part is the part header, then the value, then CRLF.
                addText(partHeader(entry.getKey(), null, null) + entry.getValue() + CRLF);
            }
        }
        for (String name : m_binder.getFileNames()) {
            TransferFile file = m_binder.getFile(name);
            // The header carries filename and Content-Type only when the TransferFile has them.
            addText(partHeader(name, file.getFileName(), file.getContentType()));
            // The file goes in as the object itself, so its content is streamed by writeBinder()
            // and never held in memory.
            m_segments.add(file);
            // Ends the file content before the next boundary line.
            addText(CRLF);
        }
        // Closing delimiter "--" + boundary + "--". Without it the body is not a complete
        // multipart body.
        addText("--" + m_boundary + "--" + CRLF);
    }

    /**
     * Returns the number of bytes writeBinder() writes, file contents included.
     *
     * @return the length of the body
     * @throws IOException declared for the callers; the count reads nothing
     */
    public long countBytes() throws IOException {
        long count = 0;
        for (Object segment : m_segments) {
            // Text segments are already encoded, so their array length is their byte count. Files
            // count their declared length, which is exactly what writeBinder() writes when it
            // succeeds.
            count += (segment instanceof byte[]) ? ((byte[]) segment).length
                    : ((TransferFile) segment).getContentLength();
        }
        return count;
    }

    /**
     * Writes the body; file contents are streamed, and each file stream is closed after it is read.
     *
     * @param out the stream to write to
     * @throws IOException on a read or write error, or when a file holds fewer bytes than its length
     */
    public void writeBinder(OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (Object segment : m_segments) {
            if (segment instanceof byte[]) {
                out.write((byte[]) segment);
                continue;
            }
            TransferFile file = (TransferFile) segment;
            long remaining = file.getContentLength();
            InputStream in = file.getInputStream();
            try {
                while (remaining > 0) {
                    // Never asks for more than the declared length, so a file holding extra bytes
                    // still writes exactly getContentLength(). The int cast cannot overflow
                    // because the value is at most 8192.
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (read < 0) {
                        // A short file would make the body shorter than countBytes() said, so the
                        // write stops here with an error.
                        throw new EOFException("File " + file.getFileName() + " is shorter than its length "
                                + file.getContentLength());
                    }
                    out.write(buffer, 0, read);
                    remaining -= read;
                }
            } finally {
                // The file stream is closed whether the copy finished or failed.
                in.close();
            }
        }
        out.flush();
    }

    /**
     * Layout: boundary line, Content-Disposition line, optional Content-Type line, then an empty
     * line. Example: "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n".
     */
    private String partHeader(String name, String fileName, String contentType) {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(m_boundary).append(CRLF);
        sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            sb.append("; filename=\"").append(fileName).append('"');
        }
        sb.append(CRLF);
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType).append(CRLF);
        }
        return sb.append(CRLF).toString();
    }

    private void addText(String text) throws IOException {
        // An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
        m_segments.add(text.getBytes(m_encoding));
    }
}
