package oracle.stellent.ridc.model.serialize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

/**
 * Writes and reads a binder in the HDA text format: an "@Properties LocalData" block of name=value
 * lines, then one "@ResultSet NAME" block per result set (field count, field names, then the values
 * row by row), each block closed by "@end". Backslash, CR and LF in names and values are escaped
 * with a backslash. The "&lt;?hda ...?&gt;" line is written by the callers, not here.
 */
public class HdaBinderSerializer {
    private static final String BEGIN_LOCAL_DATA = "@Properties LocalData";
    private static final String BEGIN_RESULT_SET = "@ResultSet ";
    private static final String END = "@end";

    private final String m_encoding;
    private final DataFactory m_dataFactory;

    /**
     * @param encoding the character encoding of the text
     * @param dataFactory creates the binder and result sets read back
     */
    public HdaBinderSerializer(String encoding, DataFactory dataFactory) {
        m_encoding = encoding;
        m_dataFactory = dataFactory;
    }

    /**
     * Writes the local data and result sets of a binder; local values that are null are skipped.
     * The stream is flushed, not closed.
     *
     * @param out the stream to write to
     * @param binder the binder
     * @throws IOException on a write error
     */
    public void serializeBinder(OutputStream out, DataBinder binder) throws IOException {
        // The writer is never closed, because that would close out. The flush at the end is what
        // pushes its buffered characters into the stream.
        Writer writer = new OutputStreamWriter(out, m_encoding);
        writeLine(writer, BEGIN_LOCAL_DATA);
        for (Map.Entry<String, String> entry : binder.getLocalData().entrySet()) {
            // A null value is left out entirely, so the name is absent after a round trip instead
            // of coming back as "".
            if (entry.getValue() != null) {
                writeLine(writer, escape(entry.getKey()) + "=" + escape(entry.getValue()));
            }
        }
        writeLine(writer, END);
        for (String name : binder.getResultSetNames()) {
            DataResultSet resultSet = binder.getResultSet(name);
            List<String> fields = resultSet.getFieldNames();
            writeLine(writer, BEGIN_RESULT_SET + escape(name));
            // The reader relies on this count to know how many lines are field names before the
            // values begin.
            writeLine(writer, String.valueOf(fields.size()));
            for (String field : fields) {
                writeLine(writer, escape(field));
            }
            for (DataObject row : resultSet.getRows()) {
                for (String field : fields) {
                    // Each row writes exactly fields.size() lines, which keeps the columns
                    // aligned. A missing value is written as an empty line and reads back as "",
                    // not null.
                    writeLine(writer, escape(row.get(field)));
                }
            }
            writeLine(writer, END);
        }
        writer.flush();
    }

    /**
     * Reads a binder to the end of the stream. A leading "&lt;?hda ...?&gt;" line, lines outside the
     * blocks and blocks of other kinds are skipped.
     *
     * @param in the stream to read
     * @return the binder
     * @throws IOException on a read error or a malformed result set
     */
    public DataBinder parseBinder(InputStream in) throws IOException {
        // The reader is not closed, so in stays open for the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, m_encoding));
        DataBinder binder = m_dataFactory.createBinder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.equals(BEGIN_LOCAL_DATA)) {
                // Only the first '=' splits a line, so "a=b=c" gives a -> "b=c". A line without
                // '=', or one starting with it, is dropped.
                while (!END.equals(line = readLine(reader))) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        binder.putLocal(unescape(line.substring(0, eq)), unescape(line.substring(eq + 1)));
                    }
                }
            } else if (line.startsWith(BEGIN_RESULT_SET)) {
                // The name is trimmed, so trailing spaces after "@ResultSet NAME" are not kept.
                String name = unescape(line.substring(BEGIN_RESULT_SET.length()).trim());
                binder.putResultSet(name, readResultSet(reader));
            } else if (line.startsWith("@") && !line.equals(END)) {
                while (!END.equals(readLine(reader))) {
                    // a block of another kind: skipped
                }
            }
        }
        return binder;
    }

    private DataResultSet readResultSet(BufferedReader reader) throws IOException {
        DataResultSet resultSet = m_dataFactory.createResultSet();
        int count;
        try {
            count = Integer.parseInt(readLine(reader).trim());
        } catch (NumberFormatException e) {
            throw new IOException("Bad field count in result set", e);
        }
        String[] fields = new String[count];
        for (int i = 0; i < count; i++) {
            fields[i] = unescape(readLine(reader));
            resultSet.addField(fields[i]);
        }
        String line;
        DataObject row = m_dataFactory.createDataObject();
        int column = 0;
        // Values fill the fields in order, and a row is added only when it is complete. For
        // example, with 2 fields and the values a, b, c, there is one row {f1=a, f2=b} and c is
        // dropped.
        while (!END.equals(line = readLine(reader))) {
            row.put(fields[column++], unescape(line));
            if (column == count) {
                resultSet.addRow(row);
                // A fresh object for each row, so rows added before never share one map.
                row = m_dataFactory.createDataObject();
                column = 0;
            }
        }
        return resultSet;
    }

    private static String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            // Reaching the end of input inside a block is an error rather than a silently
            // truncated binder.
            throw new IOException("Unexpected end of HDA data: " + END + " missing");
        }
        return line;
    }

    private static void writeLine(Writer writer, String line) throws IOException {
        writer.write(line);
        // Always '\n'. BufferedReader.readLine also accepts "\r\n" on reading.
        writer.write('\n');
    }

    private static String escape(String value) {
        if (value == null) {
            // Null and "" both become an empty line, so they cannot be told apart after a round
            // trip.
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Escaping CR and LF keeps every value on one line, which the one-value-per-line
            // layout depends on.
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String value) {
        // The fast path returns the same string when there is nothing to unescape.
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                // Any other escaped character stands for itself. For example, "\\" gives "\" and
                // "\t" gives "t". A lone backslash at the end is kept as it is.
                sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
