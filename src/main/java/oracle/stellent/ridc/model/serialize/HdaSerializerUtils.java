package oracle.stellent.ridc.model.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import oracle.stellent.ridc.protocol.intradoc.HdaProtocol;

/**
 * Looks at the start of a response body without consuming it.
 */
public class HdaSerializerUtils {
    /**
     * Longest "idc-file" line looked at. The mark allows one byte more, so the newline read after
     * a full-length line stays within the reset range.
     */
    private static final int MAX_IDC_FILE_LINE = 256;

    /**
     * What a response body holds.
     */
    public enum FormatType {
        HDA_TYPE, STREAM_TYPE, UNKNOWN_TYPE
    }

    /**
     * Tells an HDA binder from a raw stream by its first bytes; the stream, which must support
     * mark/reset, is left where it was.
     *
     * @param in the body
     * @param encoding the character encoding of the body
     * @return HDA_TYPE when the body starts with "&lt;?hda" or "@Prop", else STREAM_TYPE
     * @throws IOException on a read error
     */
    public static FormatType determineFormat(InputStream in, String encoding) throws IOException {
        byte[] hda = HdaProtocol.BEGIN_HDA.getBytes(encoding);
        byte[] noHeader = HdaProtocol.BEGIN_HDA_NO_HEADER.getBytes(encoding);
        // Sized to the longer of the two markers, so one read serves both checks.
        byte[] start = new byte[Math.max(hda.length, noHeader.length)];
        // Marked before reading so that reset() gives the caller back every byte looked at.
        in.mark(start.length);
        int count = 0;
        int read;
        // A read may return fewer bytes than asked, so reading goes on until the buffer is full or
        // the stream ends. A body shorter than a marker leaves count below its length and is taken
        // as STREAM_TYPE.
        while (count < start.length && (read = in.read(start, count, start.length - count)) > 0) {
            count += read;
        }
        in.reset();
        if (startsWith(start, count, hda) || startsWith(start, count, noHeader)) {
            return FormatType.HDA_TYPE;
        }
        return FormatType.STREAM_TYPE;
    }

    /**
     * Reads the length from a leading "idc-file: N" line and consumes that line; a body that does not
     * start with such a line is left untouched. The stream must support mark/reset.
     *
     * @param in the body
     * @return N, or -1 when there is no such line
     * @throws IOException on a read error
     */
    public static int readIdcContentLength(InputStream in) throws IOException {
        in.mark(MAX_IDC_FILE_LINE + 1);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while (line.size() < MAX_IDC_FILE_LINE && (b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        // ISO-8859-1 maps each byte to one char, so the line decodes the same whatever the body's
        // encoding.
        String text = line.toString("ISO-8859-1");
        String prefix = HdaProtocol.IDC_FILE + ":";
        // Case is ignored when matching the prefix.
        if (text.regionMatches(true, 0, prefix, 0, prefix.length())) {
            try {
                // trim() drops the spaces and a '\r' from a CRLF line end, so " 1024\r" after the
                // prefix gives 1024. On success the line and its newline stay consumed.
                return Integer.parseInt(text.substring(prefix.length()).trim());
            } catch (NumberFormatException e) {
                // not a length: the stream is left untouched
            }
        }
        in.reset();
        return -1;
    }

    private static boolean startsWith(byte[] data, int count, byte[] prefix) {
        // The count check comes first, so unread zero bytes at the end of the buffer never take
        // part in the match.
        return count >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }
}
