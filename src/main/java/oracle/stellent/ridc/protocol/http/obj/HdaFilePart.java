package oracle.stellent.ridc.protocol.http.obj;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.stellent.ridc.model.TransferFile;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * A file of a multipart request, read from a TransferFile. Unlike FilePart, which writes names in
 * ASCII, the field and file names are written in the request's encoding.
 */
public class HdaFilePart extends FilePart {
    /**
     * Only this literal is ASCII. The names written after it follow the part's charset.
     */
    private static final byte[] FILE_NAME = EncodingUtil.getAsciiBytes("; filename=");

    /**
     * @param name the field name, for example "primaryFile"
     * @param transferFile the file: its content, name, length and MIME type
     * @param encoding the encoding of the field and file names
     */
    public HdaFilePart(String name, final TransferFile transferFile, String encoding) {
        // Length, name and stream are read from the TransferFile when the part is written, not
        // when it is built.
        super(name, new PartSource() {
            public long getLength() {
                return transferFile.getContentLength();
            }

            public String getFileName() {
                return transferFile.getFileName();
            }

            public InputStream createInputStream() throws IOException {
                return transferFile.getInputStream();
            }
        }, transferFile.getContentType(), encoding);
    }

    @Override
    protected void sendDispositionHeader(OutputStream out) throws IOException {
        out.write(CONTENT_DISPOSITION_BYTES);
        out.write(QUOTE_BYTES);
        out.write(EncodingUtil.getBytes(getName(), getCharSet()));
        out.write(QUOTE_BYTES);
        String fileName = getSource().getFileName();
        // With no file name, the filename attribute is left out altogether.
        if (fileName != null) {
            out.write(FILE_NAME);
            out.write(QUOTE_BYTES);
            out.write(EncodingUtil.getBytes(fileName, getCharSet()));
            out.write(QUOTE_BYTES);
        }
    }
}
