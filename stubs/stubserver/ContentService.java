// Stand-in for the content server's services: answers each request from what it carries and an
// in-memory store of checked-in documents. Not the server; just enough to run the client against.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/**
 * The services of the stub server, shared by its socket, HTTP and web-service listeners.
 */
public class ContentService {
    /** The users data file read when none is given. */
    public static final String DEFAULT_USERS_FILE = "stubs/stubserver/users.properties";

    private final DataFactoryImpl m_factory = new DataFactoryImpl();
    private final Properties m_users;
    private final Map<String, Document> m_documents = new LinkedHashMap<String, Document>();
    private final Map<String, String> m_sessions = new LinkedHashMap<String, String>();
    private final AtomicInteger m_requestCount = new AtomicInteger();
    private final AtomicInteger m_loginCount = new AtomicInteger();
    private int m_nextId = 1;

    /**
     * @param users the users data: NAME.password and the rest of the users file
     */
    public ContentService(Properties users) {
        m_users = users;
    }

    /**
     * Reads a users data file.
     *
     * @param path the file
     * @return its properties
     * @throws IOException if it can't be read
     */
    public static Properties loadUsers(String path) throws IOException {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            users.load(in);
        }
        return users;
    }

    /**
     * Returns true if the user exists and the password is his.
     *
     * @param user the user
     * @param password the password
     * @return true if valid
     */
    public boolean checkPassword(String user, String password) {
        return user != null && password != null && password.equals(m_users.getProperty(user + ".password"));
    }

    /**
     * Logs a user in, counting the attempt.
     *
     * @param user the user
     * @param password the password
     * @return a new session id, or null for a wrong user or password
     */
    public synchronized String login(String user, String password) {
        m_loginCount.incrementAndGet();
        if (!checkPassword(user, password)) {
            return null;
        }
        String session = UUID.randomUUID().toString();
        m_sessions.put(session, user);
        return session;
    }

    /**
     * Logs a user in with the user and password of an HTTP Basic Authorization header.
     *
     * @param authorization the header's value, may be null
     * @return a new session id, or null for a missing header or a wrong user or password
     */
    public String basicLogin(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return login(pair[0], (pair.length > 1) ? pair[1] : null);
    }

    /**
     * Returns the user of a session.
     *
     * @param session the session id
     * @return the user, or null if there is no such session
     */
    public synchronized String getSessionUser(String session) {
        return m_sessions.get(session);
    }

    public int getLoginCount() {
        return m_loginCount.get();
    }

    public int getRequestCount() {
        return m_requestCount.get();
    }

    /**
     * Runs the service the request names, as the given user.
     *
     * @param request the request binder
     * @param user the user the request runs as
     * @return the answer
     * @throws IOException if a file of the request can't be read
     */
    public synchronized Answer serve(DataBinder request, String user) throws IOException {
        m_requestCount.incrementAndGet();
        String service = request.getLocal("IdcService");
        DataBinder binder = m_factory.createBinder();
        binder.putLocal("IdcService", String.valueOf(service));
        binder.putLocal("dUser", user);
        binder.putLocal("StatusCode", "0");
        if ("PING_SERVER".equals(service)) {
            binder.putLocal("StatusMessage", "You are logged in as '" + user + "'.");
        } else if ("CHECKIN_UNIVERSAL".equals(service)) {
            checkin(request, binder);
        } else if ("GET_FILE".equals(service)) {
            Document document = find(request);
            if (document != null) {
                return new Answer(document.m_bytes, document.m_fileName);
            }
            fail(binder, "Unable to find the document '" + firstOf(request.getLocal("dDocName"), request.getLocal("dID")) + "'.");
        } else if ("GET_SEARCH_RESULTS".equals(service)) {
            search(request, binder);
        } else if (SecurityServices.SERVICES.contains(service)) {
            new SecurityServices(m_users).serve(service, user, binder);
        } else {
            fail(binder, "Unknown service '" + service + "'.");
        }
        return new Answer(binder);
    }

    private void checkin(DataBinder request, DataBinder binder) throws IOException {
        String docName = request.getLocal("dDocName");
        TransferFile file = request.getFile("primaryFile");
        if (file == null && request.containsFiles()) {
            file = request.getFile(request.getFileNames().iterator().next());
        }
        if (docName == null || docName.length() == 0) {
            fail(binder, "The content ID (dDocName) is missing.");
            return;
        }
        if (file == null) {
            fail(binder, "The primary file is missing.");
            return;
        }
        Document document = new Document();
        try (InputStream in = file.getInputStream()) {
            document.m_bytes = in.readAllBytes();
        }
        document.m_fileName = file.getFileName();
        document.m_metadata.put("dID", String.valueOf(m_nextId++));
        document.m_metadata.put("dDocName", docName);
        for (String name : new String[] {"dDocTitle", "dSecurityGroup", "dDocAccount"}) {
            document.m_metadata.put(name, firstOf(request.getLocal(name), ""));
        }
        for (Map.Entry<String, String> entry : request.getLocalData().entrySet()) {
            if (entry.getKey().startsWith("x")) {
                document.m_metadata.put(entry.getKey(), entry.getValue());
            }
        }
        // Checking in the same dDocName again replaces the earlier document, so its dID can no
        // longer be found. The content server keeps each revision.
        m_documents.put(docName, document);
        binder.putLocal("dID", document.m_metadata.get("dID"));
        binder.putLocal("dDocName", docName);
        binder.putLocal("StatusMessage", "Checked in '" + docName + "'.");
    }

    private void search(DataBinder request, DataBinder binder) {
        String text = firstOf(request.getLocal("QueryText"), "");
        DataResultSet results = m_factory.createResultSet();
        for (String field : new String[] {"dID", "dDocName", "dDocTitle", "dSecurityGroup", "dDocAccount"}) {
            results.addField(field);
        }
        for (Document document : m_documents.values()) {
            // QueryText is matched here as plain text inside dDocTitle, unlike the content server,
            // which parses it as a query against its index.
            if (document.m_metadata.get("dDocTitle").contains(text)) {
                results.addRow(document.m_metadata);
            }
        }
        binder.putResultSet("SearchResults", results);
        binder.putLocal("StatusMessage", "Found " + results.getRows().size() + " documents.");
    }

    private Document find(DataBinder request) {
        String docName = request.getLocal("dDocName");
        if (docName != null) {
            return m_documents.get(docName);
        }
        for (Document document : m_documents.values()) {
            if (document.m_metadata.get("dID").equals(request.getLocal("dID"))) {
                return document;
            }
        }
        return null;
    }

    private static void fail(DataBinder binder, String message) {
        binder.putLocal("StatusCode", "-1");
        binder.putLocal("StatusMessage", message);
    }

    private static String firstOf(String value, String otherwise) {
        return (value != null) ? value : otherwise;
    }

    private class Document {
        private final DataObject m_metadata = m_factory.createDataObject();
        private byte[] m_bytes;
        private String m_fileName;
    }

    /**
     * What a service answers: a binder, or a file's bytes.
     */
    public static class Answer {
        public final DataBinder m_binder;
        public final byte[] m_fileBytes;
        public final String m_fileName;

        Answer(DataBinder binder) {
            this(binder, null, null);
        }

        Answer(byte[] fileBytes, String fileName) {
            this(null, fileBytes, fileName);
        }

        private Answer(DataBinder binder, byte[] fileBytes, String fileName) {
            m_binder = binder;
            m_fileBytes = fileBytes;
            m_fileName = fileName;
        }

        /**
         * Returns true if the answer is a file.
         *
         * @return true for a file
         */
        public boolean isFile() {
            return m_fileBytes != null;
        }

        /**
         * Returns the answer's body: the file's bytes, or the binder as HDA text with its header line.
         *
         * @param encoding the encoding of HDA text
         * @return the bytes
         * @throws IOException on a serializer error
         */
        public byte[] getBody(String encoding) throws IOException {
            if (isFile()) {
                return m_fileBytes;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("<?hda jcharset=" + encoding + "?>\n").getBytes(encoding));
            new HdaBinderSerializer(encoding, new DataFactoryImpl()).serializeBinder(out, m_binder);
            return out.toByteArray();
        }
    }
}
