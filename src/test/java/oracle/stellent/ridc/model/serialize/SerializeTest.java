/*
 * Exercises the binder serializers without a server. An HDA write and parse round trip must keep
 * awkward values, empty values and result sets. A multipart post's precomputed byte count must
 * equal its output, and the stub MultipartParser must read it back. HdaSerializerUtils' format
 * peek and idc-file line reader must leave the stream at the right byte. The trickle stream hands
 * out one byte per read, so these utilities cannot rely on getting a full buffer from one read.
 */
package oracle.stellent.ridc.model.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.impl.DataResultSetRow;
import stubserver.MultipartParser;

public class SerializeTest {
    /**
     * The value holds =, a backslash, CRLF, é, the euro sign and a literal backslash-n, all
     * characters a line-based format has to encode.
     */
    private static final String AWKWARD = "a=b\\c\r\nd\u00e9\u20ac\\n";
    private final DataFactoryImpl m_factory = new DataFactoryImpl();

    @Test
    public void hdaRoundTripKeepsAwkwardValuesAndResultSets() throws Exception {
        DataBinder binder = m_factory.createBinder();
        binder.putLocal("dDocTitle", AWKWARD);
        binder.putLocal("empty", "");
        // A null local is dropped on write, so it is absent after parsing rather than empty.
        binder.putLocal("missing", null);
        for (String name : new String[] {"First", "Second"}) {
            DataResultSet rs = m_factory.createResultSet();
            rs.addField("dID");
            rs.addField("note");
            for (String value : new String[] {name, AWKWARD}) {
                DataObject row = m_factory.createDataObject();
                row.put("dID", value);
                // The note starts with @, the character that opens HDA section lines.
                row.put("note", "@" + value);
                rs.addRow(row);
            }
            binder.putResultSet(name, rs);
        }
        HdaBinderSerializer serializer = new HdaBinderSerializer("UTF-8", m_factory);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serializeBinder(out, binder);
        String text = out.toString("UTF-8");
        assertTrue(text, text.startsWith("@Properties LocalData\n"));

        // A jcharset header and a stray line are prepended, and LF is turned into CRLF, so the
        // parser must skip the unknown line and accept CRLF endings.
        String body = "<?hda jcharset=UTF-8?>\r\nstray line\r\n" + text.replace("\n", "\r\n");
        DataBinder back = serializer.parseBinder(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        assertEquals(AWKWARD, back.getLocal("dDocTitle"));
        assertEquals("", back.getLocal("empty"));
        assertFalse(back.getLocalData().containsKey("missing"));
        // Result sets come back in the order they were put in.
        assertEquals(Arrays.asList("First", "Second"), Arrays.asList(back.getResultSetNames().toArray()));
        DataResultSet second = back.getResultSet("Second");
        assertEquals(Arrays.asList("dID", "note"), second.getFieldNames());
        assertEquals(2, second.getRows().size());
        assertEquals(AWKWARD, second.getRows().get(1).get("dID"));
        assertEquals("@Second", second.getRows().get(0).get("note"));
        assertTrue(second.getRows().get(0) instanceof DataResultSetRow);
    }

    @Test
    public void multipartCountMatchesBytesAndParsesBack() throws Exception {
        // Casting i to byte cycles through all 256 byte values.
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        DataBinder binder = m_factory.createBinder();
        binder.putLocal("dDocTitle", AWKWARD);
        binder.putLocal("missing", null);
        binder.addFile("primaryFile", new TransferFile(new ByteArrayInputStream(content), "r\u00e9sum\u00e9.bin", content.length));
        MultipartPostBinderSerializer serializer = new MultipartPostBinderSerializer(binder, "UTF-8");
        // The post is prepared before countBytes and writeBinder are called.
        serializer.prepareMultipartPost();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.writeBinder(out);
        // The precomputed count must equal the bytes actually written.
        assertEquals(serializer.countBytes(), out.size());
        out.write("$$\r\n".getBytes(StandardCharsets.US_ASCII));

        DataBinder back = MultipartParser.parse(out.toByteArray(), null, "UTF-8");
        assertEquals(AWKWARD, back.getLocal("dDocTitle"));
        assertFalse(back.getLocalData().containsKey("missing"));
        TransferFile file = back.getFile("primaryFile");
        assertEquals("r\u00e9sum\u00e9.bin", file.getFileName());
        assertArrayEquals(content, file.getInputStream().readAllBytes());
    }

    @Test
    public void determineFormatPeeksWithoutConsuming() throws Exception {
        assertFormat(HdaSerializerUtils.FormatType.HDA_TYPE, "<?hda jcharset=UTF-8?>\n");
        assertFormat(HdaSerializerUtils.FormatType.HDA_TYPE, "@Properties LocalData\n");
        assertFormat(HdaSerializerUtils.FormatType.STREAM_TYPE, "%PDF-1.4");
        // An empty body is treated as a stream.
        assertFormat(HdaSerializerUtils.FormatType.STREAM_TYPE, "");
    }

    @Test
    public void readIdcContentLengthConsumesOnlyItsLine() throws Exception {
        InputStream crlf = trickle("idc-file: 12\r\nDATA");
        // Exactly the header line is consumed, whether it ends in CRLF or LF, so the next read
        // returns the first data byte.
        assertEquals(12, HdaSerializerUtils.readIdcContentLength(crlf));
        assertEquals('D', crlf.read());
        InputStream lf = trickle("idc-file: 3\nabc");
        assertEquals(3, HdaSerializerUtils.readIdcContentLength(lf));
        assertEquals('a', lf.read());
        InputStream raw = trickle("%PDF-1.4\n");
        // Without an idc-file line the method returns -1 and leaves the stream where it was.
        assertEquals(-1, HdaSerializerUtils.readIdcContentLength(raw));
        assertEquals('%', raw.read());
    }

    private static void assertFormat(HdaSerializerUtils.FormatType expected, String body) throws Exception {
        InputStream in = trickle(body);
        assertEquals(expected, HdaSerializerUtils.determineFormat(in, "UTF-8"));
        // The first character is compared as an int, which matches the byte read only because
        // every body here starts with an ASCII character.
        assertEquals(body.isEmpty() ? -1 : body.charAt(0), in.read());
    }

    /** A markable stream that hands out one byte per read, like a slow socket. */
    private static InputStream trickle(String body) {
        // ByteArrayInputStream supports mark and reset, so peeking works, and only the array read
        // is limited to one byte per call.
        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }
}
