// Part of the stand-in for the content server: reads multipart/form-data request bodies into a
// binder. Not the server's parser; just enough for the bodies the client writes.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataBinderImpl;

/**
 * Reads a multipart/form-data body: form fields become local data, file parts become files of the
 * binder under their part name.
 */
public class MultipartParser {
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset=\"?([^\";\\s]+)");

    /**
     * Parses a body; data after the closing boundary is ignored.
     *
     * @param body the body
     * @param boundary the boundary without its leading "--", or null to take it from the first line
     * @param encoding the encoding of headers, and of values whose part names no charset
     * @return the binder
     * @throws IOException when the body is not multipart
     */
    public static DataBinder parse(byte[] body, String boundary, String encoding) throws IOException {
        if (boundary == null) {
            int end = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (end < 2 || body[0] != '-' || body[1] != '-') {
                throw new IOException("No multipart boundary on the first line");
            }
            boundary = new String(body, 2, end - 2, StandardCharsets.ISO_8859_1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        DataBinder binder = new DataBinderImpl();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IOException("Multipart boundary not found");
        }
        pos += delimiter.length;
        // After each delimiter: "--" closes the body, CRLF starts a part.
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2;
            int dataStart = indexOf(body, headerEnd, start);
            int dataEnd = indexOf(body, nextDelimiter, start);
            if (dataStart < 0 || dataEnd < 0 || dataStart > dataEnd) {
                throw new IOException("Malformed multipart part at byte " + start);
            }
            String headers = new String(body, start, dataStart - start, encoding);
            byte[] data = Arrays.copyOfRange(body, dataStart + headerEnd.length, dataEnd);
            addPart(binder, headers, data, encoding);
            pos = dataEnd + nextDelimiter.length;
        }
        return binder;
    }

    private static void addPart(DataBinder binder, String headers, byte[] data, String encoding)
            throws IOException {
        String disposition = null;
        String contentType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String header = line.substring(0, colon).trim();
                if (header.equalsIgnoreCase("Content-Disposition")) {
                    disposition = line.substring(colon + 1);
                } else if (header.equalsIgnoreCase("Content-Type")) {
                    contentType = line.substring(colon + 1).trim();
                }
            }
        }
        Matcher name = (disposition == null) ? null : NAME.matcher(disposition);
        if (name == null || !name.find()) {
            throw new IOException("Multipart part without a name: " + headers);
        }
        Matcher fileName = FILE_NAME.matcher(disposition);
        if (fileName.find()) {
            TransferFile file = new TransferFile(new ByteArrayInputStream(data), fileName.group(1), data.length);
            if (contentType != null) {
                file.setContentType(contentType);
            }
            binder.addFile(name.group(1), file);
        } else {
            Matcher charset = (contentType == null) ? null : CHARSET.matcher(contentType);
            String valueEncoding = (charset != null && charset.find()) ? charset.group(1) : encoding;
            binder.putLocal(name.group(1), new String(data, valueEncoding));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
