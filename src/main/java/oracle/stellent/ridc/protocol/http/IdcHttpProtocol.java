package oracle.stellent.ridc.protocol.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.common.util.StringTools;
import oracle.stellent.ridc.filter.IdcFilterManager;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;
import oracle.stellent.ridc.model.serialize.HdaSerializerUtils;
import oracle.stellent.ridc.protocol.Protocol;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceRequest;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.http.auth.AuthenticationDetector;
import oracle.stellent.ridc.protocol.http.auth.BasicAuthHandler;
import oracle.stellent.ridc.protocol.http.auth.FormAuthHandler;
import oracle.stellent.ridc.protocol.http.auth.OAMSSOAuthHandler;
import oracle.stellent.ridc.protocol.http.auth.OIMSSOAuthHandler;
import oracle.stellent.ridc.protocol.http.obj.HdaFilePart;
import oracle.stellent.ridc.protocol.http.obj.HdaStringPart;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * Sends one ServiceRequest over commons-httpclient and reads back its response. The current
 * HttpMethod is kept on the connection, so writeRequest and readResponse both work on whichever
 * method the last send stored there.
 */
public class IdcHttpProtocol implements Protocol {
  public static final String IDC_VERSION = "IdcVersion";
  public static final String IDC_HTTP_METHOD = "ridc:http-method";
 
  private IdcFilterManager m_filterManager = null;

  /**
   * Insertion-ordered, so getAuthSchemes lists schemes in the order the static block registers
   * them.
   */
  private static Map<IdcContext.HttpAuthScheme, Class<? extends AuthenticationHandler>> s_handlers = 
    new LinkedHashMap<IdcContext.HttpAuthScheme, Class<? extends AuthenticationHandler>>();
  
  /**
   * Returns a live view of the static registry; removing a scheme through it drops that scheme for
   * every instance.
   */
  public static Set<IdcContext.HttpAuthScheme> getAuthSchemes() {
    return s_handlers.keySet();
  }
  
  /**
   * Creates the specific AuthenticationHandler object for the specified HttpAuthScheme
   * 
   * @param authScheme HttpAuthScheme send in the context
   * @param httpProtocol IdcHttpProtocol object that the authentication handler will be run on
   * @return the new handler, or null if no handler is registered for the scheme
   * @throws ProtocolException if the handler cannot be constructed
   */
  public static AuthenticationHandler createAuthHandler(IdcContext.HttpAuthScheme authScheme, IdcHttpProtocol httpProtocol) throws ProtocolException {
    // Each handler class needs a public constructor taking IdcHttpProtocol. Any reflection failure
    // surfaces as a ProtocolException naming the scheme and the class.
    Class<? extends AuthenticationHandler> authClass = s_handlers.get(authScheme);
    if (authClass != null) {
      try {
        return authClass.getConstructor(IdcHttpProtocol.class).newInstance(httpProtocol);
      } catch (Exception exp) {
        throw new ProtocolException(String.format("Error constructing authentication handler '%s': '%s'", authScheme, authClass.getName()), exp);
      }
    }      
    return null;
  }
  
  static {
    s_handlers.put(IdcContext.HttpAuthScheme.OIM_SSO, OIMSSOAuthHandler.class);
    s_handlers.put(IdcContext.HttpAuthScheme.OAM_SSO, OAMSSOAuthHandler.class);
    s_handlers.put(IdcContext.HttpAuthScheme.LoginForm, FormAuthHandler.class);
    s_handlers.put(IdcContext.HttpAuthScheme.BasicAuth, BasicAuthHandler.class);
  }
  
  private ILog m_log = LogFactory.getLog(this.getClass());

  private InputStream m_inputStream = null;
  private DataFactory m_dataFactory = null;
  private IdcHttpClientConfig m_clientConfig = null;
  private ServiceRequest<IdcHttpClientConnection> m_serviceRequest = null;
  private AuthenticationHandler m_authHandler = null;

  public IdcHttpProtocol(ServiceRequest<IdcHttpClientConnection> serviceRequest, DataFactory dataFactory, 
                         IdcHttpClientConfig config) {
    m_serviceRequest = serviceRequest;
    m_dataFactory = dataFactory;
    m_clientConfig = config;
  }

  public DataFactory getDataFactory() {
    if (m_dataFactory == null)
      m_dataFactory = new DataFactoryImpl();

    return m_dataFactory;
  }

  public ServiceRequest<IdcHttpClientConnection> getServiceRequest() {
    return m_serviceRequest;
  }

  public String getEncoding() {
    return getServiceRequest().getUserContext().getEncoding();
  }
  
  public IdcHttpClientConfig getClientConfig() {
    return m_clientConfig;
  }

  public IdcHttpClientConnection getConnection() {
    return getServiceRequest().getConnection();
  }

  public HttpClient getHttpClient() {
    return getConnection().getHttpClient();
  }

  /**
   * The body stream is fetched once and cached. It is wrapped when needed so mark/reset work,
   * which format detection in readResponse relies on to peek at the body.
   */
  public InputStream getInputStream() throws IOException {
    if (m_inputStream == null) {
      m_inputStream = getConnection().getMethod().getResponseBodyAsStream();
      if (!m_inputStream.markSupported()) {
        m_inputStream = new BufferedInputStream(m_inputStream);
      }
    }
    return m_inputStream;
  }

  public void setFilterManager(IdcFilterManager filterManager) {
    m_filterManager = filterManager;
  }

  public IdcFilterManager getFilterManager() {
    return m_filterManager;
  }
  
  /**
   * Checks only the status code; the body is left unread for readResponse.
   */
  public void writeRequest() throws ProtocolException {
    
    // If we have credentials in the context, set up an authentication handler.
    // The authentication handler is responsible for running the sendRequest() call so
    // that it can get access to the credentials in this class and prepare the request.
    // After sending the request, the status code decides whether the request succeeded.
    if (!IdcContext.DEFAULT_USER.equals(m_serviceRequest.getUserContext().getUser()) && m_serviceRequest.getUserContext().hasCredentials() && m_authHandler == null) {
      // Reached only for a non-"anonymous" user with credentials and no handler yet, so a handler,
      // once set, is reused by later requests on this instance. A scheme with no registered
      // handler falls through to detection.
      IdcContext.HttpAuthScheme authScheme = m_serviceRequest.getUserContext().getAuthScheme();
      // If an authentication scheme was provided by the context, use it
      if (authScheme != null) {
        m_authHandler = IdcHttpProtocol.createAuthHandler(authScheme, this);
      }

      // If the above didn't return a handler or if the scheme wasn't set in the context, find one
      if (m_authHandler == null) {
        
        m_authHandler = new AuthenticationDetector().determineAuthHandler(this);
        if (m_authHandler != null) {
          // Set the discovered authentication scheme into the context for subsequent calls
          m_serviceRequest.getUserContext().setAuthScheme(m_authHandler.getAuthScheme());
        }
      }
    }
    
    // The response code that the request returned.
    int status = 0;
    
    // without an authentication handler, just run the sendRequest method
    if (m_authHandler != null) {
      // The handler performs the send itself and returns the final status.
      status = m_authHandler.sendAuthenticatedRequest();
      
    } else {
      // Send the request, but don't call readResponse().
      status = sendRequest();
    }
    
    // A CSV list in "ridc:valid-http-codes" replaces the default set entirely: with "200,404" a
    // 404 passes and a 503 fails. Without it, only 200, 301, 502 and 503 are accepted.
    String validHttpCodes = getServiceRequest().getDataBinder().getLocal("ridc:valid-http-codes");
    boolean valid = false;
    if (!StringTools.isEmpty(validHttpCodes)) {
        List<String> httpCodes = StringTools.getListFromCsv(validHttpCodes);
        valid = httpCodes.contains(String.valueOf(status));
    } else {
        valid = (status == HttpStatus.SC_OK || status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_BAD_GATEWAY || status == HttpStatus.SC_SERVICE_UNAVAILABLE);
    }
    
    if (!valid) {      
      // put all of the headers into this map so that we can add them to the exception.
      Map<String, String> headerMap = new HashMap<String, String>();
      // Header collection is best effort, so a failure here still leads to the
      // HttpProtocolException below.
      try {
        Header[] headers = getConnection().getMethod().getResponseHeaders();
        for (Header header : headers) {
          headerMap.put(header.getName(), header.getValue());
        }
      } catch (Exception ignored) { }
      
      String msg = String.valueOf(status);
      StatusLine statusLine = getConnection().getMethod().getStatusLine();
      if (statusLine != null) {
        msg = statusLine.toString();
      }
      m_serviceRequest.getServiceLog().logExceptionResponse(String.format("'%s': %s %s", msg, status, headerMap));
      throw new HttpProtocolException(msg, status, headerMap);
    }
  }

  /**
   * Reads a response from the response stream of the current HTTP method.
   *
   * @return a ServiceResponse containing the response.
   * @throws ProtocolException if an IO error occurs during read.
   */
  public ServiceResponse readResponse() throws ProtocolException {
    HdaSerializerUtils.FormatType formatType = HdaSerializerUtils.FormatType.UNKNOWN_TYPE;

    ServiceResponse response = null;

    // put all of the headers into this map so that we can add them to the server response
    Map<String, String> headerMap = new HashMap<String, String>();
    Header[] headers = getConnection().getMethod().getResponseHeaders();
    for (Header header : headers) {
      headerMap.put(header.getName(), header.getValue());
    }
    StatusLine statusLine = getConnection().getMethod().getStatusLine();
    if (statusLine != null) {
      // The status line has no header name, so it is stored under the empty key.
      headerMap.put("", statusLine.toString());
    }
    
    // determine the format of the response first, then build the matching response type
    boolean done = false;
    try {
      // The first pass starts at UNKNOWN_TYPE and takes the default branch, which detects the
      // format; the next pass builds the matching response.
      while (!done) {
        switch (formatType) {
          case HDA_TYPE:
            response = new ServiceResponse(getDataFactory(), getEncoding(), headerMap, getInputStream(),
                                           ServiceResponse.ResponseType.BINDER);
            done = true;
            break;
          case STREAM_TYPE:
            int contentLength;
            if (headerMap.containsKey("Content-Disposition")) {
              // Reads a length from the cached stream, so the stream handed to the response starts
              // after whatever this consumed. A result of -1 means none was found. Content-Length
              // is overwritten only if the server sent one, while "idc-file" is always set.
              contentLength = HdaSerializerUtils.readIdcContentLength(getInputStream());
              if (contentLength != -1) {
                if (headerMap.containsKey("Content-Length")) {
                  headerMap.put("Content-Length", String.valueOf(contentLength));
                }
                headerMap.put("idc-file", String.valueOf(contentLength));
              }
            }
            response = new ServiceResponse(getDataFactory(), getEncoding(), headerMap, getInputStream(),
                                           ServiceResponse.ResponseType.STREAM);
            done = true;
            break;
          default:
            // getInputStream() always returns a stream that supports marks
            formatType = HdaSerializerUtils.determineFormat(getInputStream(), getEncoding());
            break;
        }
        if (response != null) {
          response.setServiceLog(m_serviceRequest.getServiceLog());
        }
      }
      return response;
    } catch (IOException exp) {
      throw new ProtocolException(exp);
    }
  }

  /**
   * Sends a request to the server.  Uses a multi-part POST when the binder contains files,
   * otherwise sends the DataBinder as text/hda by POST or its local data by GET.
   *
   * @return the HTTP status code of the response.
   * @throws ProtocolException if any errors occur during transmission.
   */
  public int sendRequest() throws ProtocolException {
    // Release any existing connections by first obtaining and then releasing any
    // existing http method from the connection class
    if (getConnection().getMethod() != null) {
      // Releases the previous method's connection before a new method replaces it on the
      // connection object.
      getConnection().getMethod().releaseConnection();
    }

    ServiceRequest serviceRequest = getServiceRequest();
    DataBinder binder = serviceRequest.getDataBinder();
    // Get the default HTTP parameters from this method.
    List<NameValuePair> parameters = getDefaultParameters(serviceRequest);

    int status = 0;

    try {
      if (binder.containsFiles()) {
        // Send the request using a multi-part POST.
        status = executeStreamMethod(getServiceRequest(), parameters);

      } else {
        status = executeBinderMethod(getServiceRequest(), parameters);
      }
    } catch (IOException exp) {
      m_serviceRequest.getServiceLog().logExceptionResponse(exp.getMessage());
      throw new ProtocolException(exp);
    }

    return status;
  }
  
  /**
   * Puts the value following "searchString=" into the binder's local data when the
   * whole body matches that form.
   */
  protected void addStringToBinder(String searchString, String htmlBody, DataBinder binder) {
    // searchString is compiled as a regex, so any metacharacters in it take effect. matches()
    // needs the whole body to fit, and "." stops at line breaks, so a multi-line body never
    // matches. Example: "dID" with body "dID=42" puts dID=42 into local data.
    Pattern regEx = Pattern.compile(searchString + "=(.*)");
    Matcher matcher = regEx.matcher(htmlBody);
    if (matcher.matches()) {
      String matchedString = matcher.group(1);
      if (matchedString != null) {
        binder.putLocal(searchString, matchedString);
      }
    }
  }

  /**
   * Returns a list of parameters which are sent to the content server as the defaults
   *
   * @param serviceRequest The relevant ServiceRequest
   * @return list A list of parameters to be sent to the server as POST params
   */
  protected List<NameValuePair> getDefaultParameters(ServiceRequest serviceRequest) {
    List<NameValuePair> parameters = new ArrayList<NameValuePair>();

    parameters.add(new NameValuePair("IsJava", "1"));
    parameters.add(new NameValuePair("IdcService", serviceRequest.getService()));
    parameters.add(new NameValuePair("ClientEncoding", getEncoding()));

    return parameters;
  }

  /**
   * This method sends and executes a file-upload (multi-part POST) request via HTTP
   * to the content server.  It puts all of the form data parameters into the request
   * and handles sending all text data as strings and all files as file parts.
   *
   * @param serviceRequest The relevant service request
   * @param parameters     the set of parameters to be sent as POST params
   * @throws IOException if there are any communication errors or errors reading files
   */
  protected int executeStreamMethod(ServiceRequest serviceRequest, List<NameValuePair> parameters)
      throws IOException {
    DataBinder binder = serviceRequest.getDataBinder();
    PostMethod postMethod = new PostMethod(getClientConfig().getConnectionString());
    getConnection().setMethod(postMethod);

    // Headers from "IdcHeader:" keys are applied before the entity is built; those keys are still
    // sent as ordinary parts as well.
    addRequestData(serviceRequest.getDataBinder(), postMethod);

    // Make sure all of the default parameters are added before the local data is added.
    List<Part> multipartParts = new ArrayList<Part>();
    // A default is skipped when local data holds the same name, so the server sees a single value,
    // and it is the binder's.
    for (NameValuePair nameValuePair : parameters) {
      if (!binder.getLocalData().containsKey(nameValuePair.getName())) {
        multipartParts.add(new HdaStringPart(nameValuePair.getName(), nameValuePair.getValue()));
      }
    }
    
    for (String name : serviceRequest.getDataBinder().getLocalData().keySet()) {
      String value = serviceRequest.getDataBinder().getLocal(name);
      multipartParts.add(new HdaStringPart(name, value, getEncoding()));
    }

    // Get all files from the binder and create a new file part for each of them
    if (binder.containsFiles()) {
      // Files go last, each as its own part named by its binder key.
      for (String name : binder.getFileNames()) {
        TransferFile transferFile = binder.getFile(name);
        multipartParts.add(new HdaFilePart(name, transferFile, getEncoding()));
      }
    }

    postMethod.setRequestEntity(new MultipartRequestEntity(multipartParts.toArray(new Part[0]), postMethod.getParams()));

    return getHttpClient().executeMethod(postMethod);
  }

  /**
   * Create a http connection to the idoc server and execute the method.
   *
   * @param serviceRequest the relevant service request.
   * @param parameters     the basic HTTP parameters to send along with the request.
   * @throws IOException if any errors occur during the connection process or subsequent communications.
   */
  protected int executeBinderMethod(ServiceRequest serviceRequest, List<NameValuePair> parameters) throws IOException {
    DataBinder binder = serviceRequest.getDataBinder();

    // POST is the default. GET is used only when local IsJava is false or IDC_HTTP_METHOD is
    // "GET". The remove strips IDC_HTTP_METHOD from the binder, so it is not serialized, and a
    // resend of the same binder posts. When IsJava is false the && short-circuits, so the key
    // stays and goes out as a query parameter.
    HttpMethod httpMethod = null;

    // default to a JAVA POST.
    if (binder.getLocalData().getBoolean("IsJava", true) &&
        !"GET".equalsIgnoreCase(binder.getLocalData().remove(IDC_HTTP_METHOD))) {
      httpMethod = new PostMethod(getClientConfig().getConnectionString());

      // add the local data by copying to a new buffer then creating a string request
      // entity from the binder.
      PostMethod postMethod = (PostMethod)httpMethod;
      StringWriter sw = new StringWriter();
      StringBuffer sb = sw.getBuffer();
      // Body layout: "IsJava=1", then the hda header naming the encoding, then the serialized
      // binder, decoded with the same charset it was written in. With UTF-8, for example, the
      // second line is "<?hda jcharset=UTF-8?>".
      sb.append("IsJava=1\r\n");
      sb.append("<?hda jcharset=");
      sb.append(getEncoding());
      sb.append("?>\r\n");
      HdaBinderSerializer serializer = new HdaBinderSerializer(getEncoding(), getDataFactory());
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      serializer.serializeBinder(bout, binder);
      sw.getBuffer().append(bout.toString(getEncoding()));
      postMethod.setRequestEntity(new StringRequestEntity(sw.toString(), "text/hda", getEncoding()));

    } else {
      httpMethod = new GetMethod(getClientConfig().getConnectionString());

      // Copy the default parameters into a map so that we don't get accidental duplicates.
      Map<String, NameValuePair> params = new HashMap<String, NameValuePair>();
      for (NameValuePair pair : parameters) {
        params.put(pair.getName(), pair);
      }

      // Add the local data elements to the parameter map and this will overwrite the defaults.
      for (String name : binder.getLocalData().keySet()) {
        String value = binder.getLocal(name);
        if (value != null) {
          params.put(name, new NameValuePair(name, value));
        }
      }

      // A query string carries only local data, so result sets are dropped with a warning.
      if (!binder.getResultSetNames().isEmpty()) {
        m_log.log("Unable to send result sets with IsJava=0 set in the DataBinder; the result sets were not sent: " +
                  binder.getResultSetNames(), ILog.Level.WARN);
      }

      httpMethod.setQueryString(params.values().toArray(new NameValuePair[params.size()]));
    }
    // Stored before executing so that writeRequest and readResponse read this method's status,
    // headers and body.
    getConnection().setMethod(httpMethod);
    addRequestData(binder, httpMethod);

    return getHttpClient().executeMethod(httpMethod);
  }

  protected void addRequestData(DataBinder binder, HttpMethod httpMethod) {
    if (binder != null) {
      // add any headers that are specified in the binder to the http request.
      DataObject localData = binder.getLocalData();
      for (String name : localData.keySet()) {
        if (!StringTools.isEmpty(name)) {
          // "IdcHeader:X-Trace" becomes request header "X-Trace"; setRequestHeader replaces any
          // header already set under that name.
          if (name.startsWith("IdcHeader:")) {
            String headerValue = localData.get(name);
            String headerName = name.substring("IdcHeader:".length());
            httpMethod.setRequestHeader(headerName, headerValue);
          }
        }
      }
    }
    HttpClientUtils.addRequestData(getServiceRequest().getUserContext(), getConnection().getHttpClient(), httpMethod, true);
  }

}
