package oracle.stellent.ridc.protocol.http.obj;

import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * A form field of a multipart request: a value of the binder's local data. A null value goes out
 * empty.
 */
public class HdaStringPart extends StringPart {

    /**
     * A field written in US-ASCII, for the request's fixed parameters.
     *
     * @param name the field name
     * @param value the value, or null
     */
    public HdaStringPart(String name, String value) {
        // A null encoding leaves StringPart's default charset, US-ASCII.
        this(name, value, null);
    }

    /**
     * @param name the field name
     * @param value the value, or null
     * @param encoding the charset the value is written in and named in the part's Content-Type
     */
    public HdaStringPart(String name, String value, String encoding) {
        // Null becomes the empty string, because StringPart rejects a null value.
        super(name, (value == null) ? "" : value, encoding);
    }
}
