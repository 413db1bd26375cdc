package oracle.stellent.ridc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Stream helpers.
 */
public class StreamUtil {

    /**
     * Reads one line, keeping its CR/LF as read.
     *
     * @param in the stream
     * @param charset the charset of the line
     * @return the line, or null at the end of the stream
     * @throws IOException on a read error
     */
    public static String readLine(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Bytes are read one at a time, so nothing past the line end is taken from the stream.
        while ((b = in.read()) != -1) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }
        // Null only when the stream ended before any byte; a last line without '\n' is returned as
        // read.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        // Decoding happens after the whole line is read, so multi-byte characters are never split.
        return line.toString(charset);
    }

    /**
     * Closes a writer, flushing it first; errors are ignored.
     *
     * @param writer the writer, may be null
     */
    public static void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                // Writer.close flushes before closing; an IOException from either is dropped.
                writer.close();
            } catch (IOException ignored) {
            }
        }
    }
}
