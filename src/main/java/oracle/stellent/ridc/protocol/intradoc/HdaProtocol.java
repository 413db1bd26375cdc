/*
 * Sends one service request over a connection and reads back the reply. writeRequest first pulls
 * any "IdcHeader:"-prefixed local entries out of the binder to use as extra headers. It then
 * writes a block of NAME=value header lines, the "$$$$\n" separator and a body, which is a
 * standard HDA body or a multipart body depending on whether the binder holds files. readResponse
 * calls readHeaders, which fills the shared header map, content length and header length and
 * leaves the buffered response stream at the start of the body. The reply is then wrapped as a
 * binder or raw-stream response. The buffered streams are made lazily from the connection and
 * dropped when a failed write reconnects.
 */
package oracle.stellent.ridc.protocol.intradoc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.common.io.LengthLimitedInputStream;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.common.util.HttpUtils;
import oracle.stellent.ridc.common.util.StreamUtil;
import oracle.stellent.ridc.common.util.StringTools;
import oracle.stellent.ridc.filter.IdcFilterManager;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.model.serialize.HdaSerializerUtils;
import oracle.stellent.ridc.model.serialize.MultipartPostBinderSerializer;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.Protocol;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.ServiceResponse;

public abstract class HdaProtocol<TConnection extends Connection> implements Protocol {
    public final static String HEADER_ENCODING_HEADER =  "HEADER_ENCODING";
    public final static String CONTENT_TYPE_HEADER = "CONTENT_TYPE";
    public final static String USER_AGENT_HEADER = "USER-AGENT";
    public final static String HTTP_HOST_HEADER = "HTTP_HOST";
    public final static String CONTENT_LENGTH_HEADER = "CONTENT_LENGTH";
    public final static String REMOTE_USER_HEADER = "REMOTE_USER";
    public final static String REQUEST_METHOD_HEADER = "REQUEST_METHOD";

    /**
     * END_HEADERS ends the header block this class writes, while END_SERVER_HEADERS is the
     * blank-line marker readHeaders looks for in the reply.
     */
    public final static String END_HEADERS = "$$$$\n";
    public final static String HEADER_LINE = "\r\n";
    public final static String END_SERVER_HEADERS = "\r\n\r\n";
    /**
     * Written after a multipart body, and its byte length is counted into the advertised
     * CONTENT_LENGTH.
     */
    public final static String END_MESSAGE = "$$\r\n";
    public final static String END_HEADER_LINE = "\r\n";

    public final static String BEGIN_HDA = "<?hda";
    public final static String BEGIN_HDA_NO_HEADER = "@Prop";
    public final static String END_HDA = "@end";

    /**
     * Sent as the HTTP_HOST header value on every request, standard or multipart.
     */
    public final static String HTTP_HOST = "CIS";
    /**
     * Caps writeRequest at two write attempts, so there is at most one reconnect.
     */
    public final static int RETRY_COUNT = 2;
    /**
     * Matched case-insensitively against reply header names, unlike CONTENT_LENGTH_HEADER, which
     * names the request header.
     */
    public final static String CONTENT_LENGTH = "Content-Length";
    /**
     * Header key that readHeaders sets to the length read from a reply carrying
     * Content-Disposition.
     */
    public static final String IDC_FILE = "idc-file";

    /**
     * Decodes reply header lines and measures their bytes, so it decides how many bytes
     * readHeaders skips to reach the body.
     */
    private String m_headerCharset = "UTF-8";

    private final ILog m_log = LogFactory.getLog(getClass());
    private long m_contentLength;
    /**
     * Header bytes plus content bytes; readHeaders reports no headers when this is not positive.
     */
    private long m_totalLength;
    /**
     * Bytes of the reply header block including its terminator, skipped after rewinding to reach
     * the body.
     */
    private int m_headerLength;
    private Map<String,String> m_headers;
    private DataFactory m_dataFactory = null;
    private ServiceRequest<TConnection> m_serviceRequest = null;
    /**
     * Wrappers are cached so every read and write shares one buffer; writeRequest nulls them after
     * reconnecting.
     */
    private BufferedInputStream m_inputStream = null;
    private BufferedOutputStream m_outputStream = null;
    private IdcFilterManager m_filterManager = null;

    public HdaProtocol(DataFactory dataFactory, ServiceRequest<TConnection> serviceRequest) {
        m_dataFactory = dataFactory;
        m_serviceRequest = serviceRequest;
    }

    public DataFactory getDataFactory() {
        return m_dataFactory;
    }

    public ServiceRequest<TConnection> getServiceRequest() {
        return m_serviceRequest;
    }

    /**
     * Looked up through the service request each time, so close and connect during a retry act on
     * the same connection object.
     */
    public TConnection getConnection() {
        return getServiceRequest().getConnection();
    }

    /**
     * Buffering is needed because readHeaders relies on mark and reset to rewind this stream.
     */
    public InputStream getResponseStream() throws IOException {
        if(m_inputStream == null) {
            m_inputStream = new BufferedInputStream(getConnection().getInputStream());
        }

        return m_inputStream;
    }

    public OutputStream getRequestStream() throws IOException {
        if(m_outputStream == null) {
            m_outputStream = new BufferedOutputStream(getConnection().getOutputStream());
        }

        return m_outputStream;
    }

    public String getHeaderCharset() {
        return m_headerCharset;
    }

    public void setHeaderCharset(String headerCharset) {
        this.m_headerCharset = headerCharset;
    }

    /**
     * The user context's encoding is used for request bodies, header bytes and the HEADER_ENCODING
     * header value.
     */
    public String getEncoding() {
        return getServiceRequest().getUserContext().getEncoding();
    }

    public void setFilterManager(IdcFilterManager filterManager) {
        m_filterManager = filterManager;
    }

    public IdcFilterManager getFilterManager() {
        return m_filterManager;
    }

    public void writeRequest() throws ProtocolException {
        ServiceRequest<TConnection> serviceRequest = getServiceRequest();
        // Extracted once, before any attempt, because the extraction removes these entries from
        // the binder's local data.
        Map<String, String> additionalHeaders = getAdditionalHeaders(serviceRequest.getDataBinder());

        // Call the method to write the request, and handle the retry attempts
        // on bad sockets.
        int retryCount = 0;
        IOException lastErr = null;
        try {
            // Each pass is one full write attempt; a successful write returns at once, so the loop
            // ends only after every attempt has thrown.
            while(retryCount < RETRY_COUNT) {
                try {
                    // The body format is chosen again on each attempt from whether the binder
                    // holds files.
                    if(serviceRequest.getDataBinder().containsFiles()) {
                        writeMultipartRequest(additionalHeaders);
                    }
                    else {
                        writeStandardRequest(additionalHeaders);
                    }
                    // The write completed successfully
                    return;
                }
                catch(IOException ioErr) {
                    lastErr = ioErr;
                    if(retryCount >= RETRY_COUNT && !serviceRequest.getDataBinder().containsFiles()) {
                        // The number of retries has been expended, throw the io exception
                        serviceRequest.getServiceLog().logExceptionResponse(ioErr.getMessage());
                        throw new ProtocolException(ioErr);
                    }

                    // If the thread was interrupted, there is a possibility of resource
                    // deadlocking, throw a protocol exception.
                    if(Thread.currentThread().isInterrupted()) {
                        serviceRequest.getServiceLog().logExceptionResponse(ioErr.getMessage());
                        throw new ProtocolException(ioErr);
                    }

                    // Reconnect
                    m_log.log("Bad socket detected, attempting retry [" + (retryCount + 1) + "]", ILog.Level.WARN);
                    // After reconnecting, both stream wrappers are dropped so the next write and
                    // read wrap the new connection's streams instead of the closed ones.
                    if(getConnection() != null) {
                        getConnection().close();
                        getConnection().connect();
                        m_inputStream = null;
                        m_outputStream = null;
                    }
                }
                retryCount++;
            }
            // Every attempt failed, so the request was not sent
            serviceRequest.getServiceLog().logExceptionResponse(lastErr.getMessage());
            throw new ProtocolException(lastErr);
        }
        finally {
            retryCount++;
        }
    }

    public ServiceResponse readResponse() throws ProtocolException {
        ServiceResponse response = null;
        // Read the headers, then determine the type of response.
        try {
            // Must run before format detection, since it moves the stream past the headers and
            // sets the content length both branches use to bound the body.
            boolean hasHeaders = readHeaders();
            if (!hasHeaders) {
                m_log.log("Did not read any headers from input", ILog.Level.WARN);
            } else if (m_log.isLogEnabled(ILog.Level.TRACE)) {
                getServiceRequest().getServiceLog().logResponseHeaders(getHeaders());
            }
            // Check whether the response is an HDA binder or a raw stream
            HdaSerializerUtils.FormatType formatType =
                    HdaSerializerUtils.determineFormat(getResponseStream(), getEncoding());
            switch (formatType) {
                case HDA_TYPE:
                    // Arguments are evaluated left to right, so readHdaStream runs before
                    // m_contentLength is read; when no length was given, the buffered byte count
                    // it sets is the bound used.
                    response = new ServiceResponse(getDataFactory(), getEncoding(), getHeaders(),
                            new LengthLimitedInputStream(readHdaStream(), m_contentLength), ServiceResponse.ResponseType.BINDER);
                    break;

                case STREAM_TYPE:
                    // The raw body is bounded by the length taken from the headers, so reading
                    // stops at the end of this reply.
                    InputStream in = new LengthLimitedInputStream(getResponseStream(), m_contentLength);
                    response = new ServiceResponse(getDataFactory(), getEncoding(), getHeaders(),
                           in, ServiceResponse.ResponseType.STREAM);
                    break;

                default:
                    throw new ProtocolException("Unable to determine type of response");
            }
        }
        catch (IOException exp) {
            throw new ProtocolException(exp);
        }

        return response;
    }

    // Create a standard request body
    protected void writeStandardRequest(Map<String, String> additionalHeaders) throws IOException {
        ServiceRequest<TConnection> serviceRequest = getServiceRequest();
        DataBinder binder = serviceRequest.getDataBinder();
        HdaBinderSerializer serializer = new HdaBinderSerializer(getEncoding(), getDataFactory());
        StringBuffer body = new StringBuffer();
        // IsJava defaults to true when absent, giving a first line such as
        // "NoHttpHeaders=0&IsJava=1&IdcService=X" and then "<?hda jcharset=UTF-8?>" before the
        // serialized binder.
        boolean isJava = binder.getLocalData().getBoolean("IsJava", true);
        if (isJava) {
            body.append("NoHttpHeaders=0&IsJava=1&IdcService=");
            body.append(serviceRequest.getService());
            body.append(HEADER_LINE);
            body.append(BEGIN_HDA);
            body.append(" jcharset=");
            body.append(getEncoding());
            body.append("?>");
            body.append(HEADER_LINE);
        } else {
            // Without IsJava the local data itself is sent as a query string line ahead of the
            // binder.
            body.append(HttpUtils.createQueryFromParameters(binder.getLocalData()));
            body.append(HEADER_LINE);
        }
        // Add the client encoding
        if (StringTools.isEmpty(binder.getLocalData().get("ClientEncoding"))) {
            // Set only when empty, so a caller's ClientEncoding is kept, and before serializing so
            // that it appears in the HDA body.
            binder.getLocalData().put("ClientEncoding", getEncoding());
        }
        // TODO: Reduce this to a single buffer
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        serializer.serializeBinder(bout, binder);
        body.append(bout.toString(getEncoding()));
        String bodyString = body.toString();
        // The length is taken from encoded bytes, not characters; in UTF-8 a body holding "é"
        // counts two bytes for it.
        byte[] bodyBytes = bodyString.getBytes(getEncoding());
        String header = getHeaderString(false, bodyBytes.length, additionalHeaders);

        // Log the request
        serviceRequest.getServiceLog().logStandardRequest(header, bodyString);

        // Order is headers, separator, body, then flush, which pushes any bytes still held in the
        // buffer out to the connection.
        getRequestStream().write(
                header.getBytes(getEncoding()));
        getRequestStream().write(END_HEADERS.getBytes(getEncoding()));
        getRequestStream().write(bodyBytes);
        getRequestStream().flush();
    }

    // Create a multi-part request body
    protected void writeMultipartRequest(Map<String, String> additionalHeaders) throws IOException {
        ServiceRequest<TConnection> request = getServiceRequest();
        DataBinder binder = request.getDataBinder();
        // Unlike the standard path, both values are overwritten unconditionally.
        binder.putLocal("NoHttpHeaders", "0");
        binder.putLocal("ClientEncoding", getEncoding());

        // Store the serializer so that we can recompute the content length to
        // pass
        MultipartPostBinderSerializer serializer = new MultipartPostBinderSerializer(binder, getEncoding());
        serializer.prepareMultipartPost();
        // The length is known before any body byte is written; adding the four bytes of "$$\r\n"
        // gives the advertised CONTENT_LENGTH, for example 1000 + 4 = 1004.
        long length = serializer.countBytes();

        // add the end message length to it
        String header = getHeaderString(true, length + END_MESSAGE.getBytes(getEncoding()).length,
                additionalHeaders);

        // Log the request
        request.getServiceLog().logMultipartRequest(header, binder);

        getRequestStream().write(
                header.getBytes(getEncoding()));
        getRequestStream().write(END_HEADERS.getBytes(getEncoding()));
        // The serializer writes the same prepared parts it counted, then the end marker follows.
        serializer.writeBinder(getRequestStream());
        getRequestStream().write(END_MESSAGE.getBytes(getEncoding()));

        getRequestStream().flush();
    }

    /**
     * Turns "IdcHeader:Foo"="bar" into header Foo with value bar and removes the entry from local
     * data, so it is not also sent in the body.
     */
    protected Map<String, String> getAdditionalHeaders(DataBinder binder) {
        Map<String, String> additionalHeaders = new HashMap<String, String>();
        DataObject localData = binder.getLocalData();
        Iterator<Map.Entry<String,String>> iterator = localData.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String,String> entry = iterator.next();
            String name = entry.getKey();
            if(!StringTools.isEmpty(name) && name.startsWith("IdcHeader:")) {
                String headerName = name.substring("IdcHeader:".length());
                String headerValue = localData.get(name);

                // Store and remove this item from local.
                // All IdcHeader:* entries should be added to the HTTP
                // Header and should not be sent as local data elements
                // in the request.
                additionalHeaders.put(headerName, headerValue);
                // Removal goes through the iterator so the walk over the entry set can continue.
                iterator.remove();
            }
        }
        return additionalHeaders;
    }

    /**
     * Builds the request header map; a REQUEST_METHOD entry among the extra headers replaces POST
     * and is removed from the caller's map.
     */
    protected String getHeaderString(boolean isMultiPart, long contentLength, Map<String, String> additionalHeaders) {
        String idcUser = getServiceRequest().getUserContext().getUser();
        String userAgent = getServiceRequest().getUserContext().getUserAgent();
        Map<String, String> headerMap = new HashMap<String, String>();
        String requestMethod = "POST";

        if(additionalHeaders.containsKey(REQUEST_METHOD_HEADER)) {
            requestMethod = additionalHeaders.remove(REQUEST_METHOD_HEADER);
        }

        // Both branches set the same keys and differ only in CONTENT_TYPE: application/x-unknown
        // for multipart, text/html otherwise.
        if (isMultiPart) {
            headerMap.put(REQUEST_METHOD_HEADER, requestMethod);
            headerMap.put(REMOTE_USER_HEADER, idcUser);
            headerMap.put(CONTENT_LENGTH_HEADER, String.valueOf(contentLength));
            headerMap.put(HTTP_HOST_HEADER, HTTP_HOST);
            if (!StringTools.isEmpty(userAgent)) {
                headerMap.put(USER_AGENT_HEADER, userAgent);
            }
            headerMap.put(CONTENT_TYPE_HEADER, "application/x-unknown");
        } else {
            headerMap.put(REQUEST_METHOD_HEADER, requestMethod);
            headerMap.put(REMOTE_USER_HEADER, idcUser);
            headerMap.put(CONTENT_TYPE_HEADER, "text/html");
            headerMap.put(CONTENT_LENGTH_HEADER, String.valueOf(contentLength));
            headerMap.put(HTTP_HOST_HEADER, HTTP_HOST);
            if (!StringTools.isEmpty(userAgent)) {
                headerMap.put(USER_AGENT_HEADER, userAgent);
            }
        }

        // Add the header encoding value
        headerMap.put(HEADER_ENCODING_HEADER, getEncoding());

        // Add any user specified headers
        headerMap.putAll(additionalHeaders);

        // User headers are applied last, so they replace built-in values, for example
        // IdcHeader:CONTENT_TYPE overriding text/html.
        return getHeadersAsString(headerMap);
    }

    /**
     * Writes one "NAME=value\n" line per entry in HashMap order, so line order is not fixed; null
     * values produce no line.
     */
    protected String getHeadersAsString(Map<String,String> headerMap) {
        StringBuffer headerBuffer = new StringBuffer();
        for (String name : headerMap.keySet()) {
            // Values must be correct already
            String value = headerMap.get(name);
            if (value != null) {
                headerBuffer.append(name).append("=").append(value).append("\n");
            }
        }
        return headerBuffer.toString();
    }

    /**
     * Read message headers.
     *
     * @return True if headers were read, otherwise
     *         false.
     */
    protected boolean readHeaders() throws IOException {
        // Mark the stream, so that it can be rewound if no headers are found.
        getResponseStream().mark(2048);

        StringBuffer buffer = new StringBuffer();
        List<String> list = new ArrayList<String>();
        String line = null;
        boolean foundHeader = false;
        // Reset on every call and then summed per line, though it is recomputed from the header
        // text once the terminator is found.
        m_headerLength = 0;
        do {
            // A null or blank line ends the scan.
            line = StreamUtil.readLine(getResponseStream(), getHeaderCharset());
            if (line == null || line.trim().length() < 1) {
                buffer.append(line);
                break;
            }

            list.add(line);
            // Accumulate the length of the header lines
            m_headerLength += line.getBytes(getHeaderCharset()).length;

            // do some "correctness" checking.
            if (line.indexOf(":") == -1 &&
                    line.indexOf("HTTP") == -1 &&
                    line.trim().length() >= 1) {

                if (!foundHeader) {
                    // we found a line early in the headers, which looks
                    // non-standard. Log the event in WARN, then reset
                    // the stream and return, skipping the header read.
                    m_log.log("Found non-standard line in header, skipping header read: " + line,
                            ILog.Level.WARN);
                    getResponseStream().reset();
                    return false;
                } else {
                    // else, multiple headers.... just keep going, but
                    // log the odd input at WARN...
                    m_log.log("Found non-standard line in header: " + line,
                            ILog.Level.WARN);
                    buffer.append(line);
                }
            } else {
                buffer.append(line);
                if (!foundHeader) {
                    foundHeader = true;
                }
            }
        } while (buffer.toString().indexOf(END_SERVER_HEADERS) == -1);

        int endHeaders = buffer.toString().indexOf(END_SERVER_HEADERS);
        // A missing terminator, or one at position zero, means no usable headers, so the stream is
        // rewound to the mark.
        if (endHeaders <= 0) {
            m_log.log("Unable to find end header mark! (" + buffer.toString() + ")", ILog.Level.WARN);
            getResponseStream().reset();
            return false;
        }

        String headerString = buffer.toString().substring(0, endHeaders);

        // Each "name: value" line is split at the first colon and the value trimmed; a line with
        // no colon, such as a status line, is stored under the empty key.
        for (String item : list) {
            int index = item.indexOf(':');
            if (index >= 0) {
                String name = item.substring(0, index);
                String value = item.substring(index + 1).trim();
                getHeaders().put(name, value);
                if (m_log.isLogEnabled(ILog.Level.TRACE))
                    m_log.log("Adding message header ["
                            + name + "," + value + "]", ILog.Level.TRACE);

                // For example "Content-Length: 512" sets m_contentLength to 512; a non-numeric
                // value rewinds and returns false.
                if (name.equalsIgnoreCase(CONTENT_LENGTH)) {
                    try {
                        m_contentLength = Long.parseLong(value);
                    } catch (ArrayIndexOutOfBoundsException arrErr) {
                        m_log.log("Unable to parse Content length!", arrErr, ILog.Level.WARN);
                        // fail out and rewind the stream.
                        getResponseStream().reset();
                        return false;
                    } catch (NumberFormatException numErr) {
                        m_log.log("Content Length was not a number!", numErr, ILog.Level.WARN);
                        getResponseStream().reset();
                        return false;
                    }
                }
            } else {
                getHeaders().put("", item);
            }
        }

        if (endHeaders != -1) {
            // With 100 bytes of header text, m_headerLength becomes 100 + 4 = 104 and
            // m_totalLength 104 + 512 = 616.
            m_headerLength = headerString.getBytes(getHeaderCharset()).length
                    + END_SERVER_HEADERS.getBytes(getHeaderCharset()).length;
            m_totalLength = m_headerLength + m_contentLength;
        }

        // Returns without rewinding, so the stream stays wherever the line reads left it.
        if (m_totalLength <= 0) {
            return false;
        }
        // go back to the start of the stream, move to the end of the headers
        // so that we can read the body, and reset the stream, if marked.
        // Note, if the stream hasn't been marked, you'll get an
        // IOException, which is bad...
        try {
            // Rewinds to the mark and skips the header bytes to stand at the body start; if more
            // than the 2048-byte mark limit was read, reset throws and false is returned.
            getResponseStream().reset();
            getResponseStream().skip(m_headerLength);
        } catch (IOException ioErr) {
            m_log.log("Failed to reset stream", ioErr, ILog.Level.WARN);
            return false;
        }

        if (m_headers != null && m_headers.containsKey("Content-Disposition")) {
            // Reads a length from the start of the body; -1 means none was found.
            int contentLen = HdaSerializerUtils.readIdcContentLength(getResponseStream());

            // If the content-length is -1, skip this step.
            if (contentLen != -1 && m_headers.containsKey(CONTENT_LENGTH)) {
                // update the content length header and Map<String,String>
                m_headers.put(CONTENT_LENGTH, String.valueOf(contentLen));
                // Applied only when the reply had a header spelled exactly "Content-Length", and
                // then both header entries and the body bound take the embedded length.
                m_headers.put(IDC_FILE, String.valueOf(contentLen));
                m_contentLength = contentLen;
            }
        }

        return true;
    }

    protected InputStream readHdaStream() throws IOException {
        InputStream rawStream = null;
        boolean done = false;
        int bytesRead = 0;
        byte[] message = null;
        String msg = null;

        // get the HDA message onto a proper stream for
        // parsing and such. Check CONTENT_LENGTH for data.
        // If this is zero, then read the stream until
        // the last returned data = "@end" and then
        // build the stream.
        if (m_contentLength > 0L) {
            // The caller bounds this stream by m_contentLength, so it is returned unwrapped.
            rawStream = getResponseStream();
        } else {
            m_log.log("No content-length detected, attempting to read HDA via protocol",
                    ILog.Level.WARN);
            StringBuffer hdaBuffer = new StringBuffer();
            // Reading one byte at a time stops right after "@end" and leaves any later bytes in
            // the stream.
            message = new byte[1];

            try {
                do {
                    // Ends the loop on end of stream, which would otherwise spin because "@end"
                    // never arrives.
                    if (done) break;
                    bytesRead = getResponseStream().read(message);
                    if (bytesRead < 0) {
                        done = true;
                    } else {
                        // One char a byte, so that multibyte characters come back whole from getBytes
                        hdaBuffer.append(new String(message, 0, bytesRead, "ISO-8859-1"));
                    }
                } while (hdaBuffer.indexOf(END_HDA) == -1);
            } catch (IOException exp) {
                m_log.log("Error reading HDA without content-length", exp, ILog.Level.ERROR);
                throw exp;
            }

            msg = hdaBuffer.toString();
            // ISO-8859-1 maps each byte to one character and back, so the bytes are restored
            // exactly, multibyte characters included.
            byte[] bytes = msg.getBytes("ISO-8859-1");
            // The buffered count becomes the body length; for example 300 bytes ending in "@end"
            // give 300.
            m_contentLength = bytes.length;
            rawStream = new ByteArrayInputStream(bytes);
        }

        return rawStream;
    }

    protected Map<String,String> getHeaders() {
        // Created on first use and added to by readHeaders, so entries from earlier reads on this
        // instance remain in the map.
        if(m_headers == null) {
            m_headers = new HashMap<String,String>();
        }
        return m_headers;
    }
}
