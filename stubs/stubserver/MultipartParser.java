// Part of the stand-in for the content server: reads multipart/form-data request bodies into a
// binder with commons-fileupload.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.fileupload.UploadContext;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataBinderImpl;

/**
 * Reads a multipart/form-data body: form fields become local data, file parts become files of the
 * binder under their part name.
 */
public class MultipartParser {

    /**
     * Parses a body; data after the closing boundary is ignored.
     *
     * @param body the body
     * @param contentType the multipart content type with its boundary, or null to take the boundary
     *            from the first line
     * @param encoding the encoding of headers, and of values whose part names no charset
     * @return the binder
     * @throws IOException when the body is not multipart
     */
    public static DataBinder parse(byte[] body, String contentType, String encoding) throws IOException {
        if (contentType == null) {
            String firstLine = new String(body, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            if (firstLine.length() < 3 || !firstLine.startsWith("--")) {
                throw new IOException("No multipart boundary on the first line");
            }
            contentType = "multipart/form-data; boundary=" + firstLine.substring(2);
        }
        FileUpload upload = new FileUpload();
        upload.setHeaderEncoding(encoding);
        DataBinder binder = new DataBinderImpl();
        try {
            FileItemIterator items = upload.getItemIterator(new BodyContext(body, contentType, encoding));
            while (items.hasNext()) {
                FileItemStream item = items.next();
                byte[] data = item.openStream().readAllBytes();
                if (item.isFormField()) {
                    String charset = new ParameterParser().parse(String.valueOf(item.getContentType()), ';').get("charset");
                    binder.putLocal(item.getFieldName(), new String(data, (charset == null) ? encoding : charset));
                } else {
                    TransferFile file = new TransferFile(new ByteArrayInputStream(data), item.getName(), data.length);
                    if (item.getContentType() != null) {
                        file.setContentType(item.getContentType());
                    }
                    binder.addFile(item.getFieldName(), file);
                }
            }
        } catch (FileUploadException exp) {
            throw new IOException(exp);
        }
        return binder;
    }

    /**
     * Hands a body held in memory to the upload parser.
     */
    private static class BodyContext implements UploadContext {
        private final byte[] m_body;
        private final String m_contentType;
        private final String m_encoding;

        BodyContext(byte[] body, String contentType, String encoding) {
            m_body = body;
            m_contentType = contentType;
            m_encoding = encoding;
        }

        public String getCharacterEncoding() {
            return m_encoding;
        }

        public String getContentType() {
            return m_contentType;
        }

        @Deprecated
        public int getContentLength() {
            return m_body.length;
        }

        public long contentLength() {
            return m_body.length;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(m_body);
        }
    }
}
