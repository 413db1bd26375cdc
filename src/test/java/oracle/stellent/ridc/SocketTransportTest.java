package oracle.stellent.ridc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import oracle.stellent.ridc.config.impl.XmlConfigurationSerializer;
import oracle.stellent.ridc.filter.IdcFilterException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.ContentService;
import stubserver.SocketListener;
import stubserver.StubServer;

/**
 * The socket transport end to end against the stub server.
 */
public class SocketTransportTest {
    private static StubServer s_server;
    private static String s_url;

    @BeforeClass
    public static void startStub() throws Exception {
        s_server = new StubServer(new ContentService(ContentService.loadUsers(ContentService.DEFAULT_USERS_FILE)));
        s_url = "idc://localhost:" + s_server.startSocket(0, false);
    }

    @AfterClass
    public static void stopStub() {
        s_server.stop();
    }

    private static DataBinder send(IdcClient client, String user, DataBinder binder) throws IdcClientException {
        // Each call makes a fresh IdcContext that carries only the user name.
        return client.sendRequest(new IdcContext(user), binder).getResponseAsBinder();
    }

    private static DataBinder binder(IdcClient client, String service) {
        DataBinder binder = client.createBinder();
        binder.putLocal("IdcService", service);
        return binder;
    }

    @Test
    public void pingNamesTheUser() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        DataBinder answer = send(client, "alice", binder(client, "PING_SERVER"));
        assertEquals("0", answer.getLocal("StatusCode"));
        // The stub puts the calling user's name into the ping's status message.
        assertTrue(answer.getLocal("StatusMessage").contains("alice"));
    }

    @Test
    public void checkinSearchAndGet() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        // The content mixes CRLF, a lone LF and a UTF-8 é, so the byte-for-byte check at the end
        // catches any newline translation or charset change in the file transfer.
        byte[] content = "line one\r\nline two = é\n".getBytes(StandardCharsets.UTF_8);
        DataBinder checkin = binder(client, "CHECKIN_UNIVERSAL");
        checkin.putLocal("dDocName", "SOCKDOC");
        checkin.putLocal("dDocTitle", "Socket report");
        // A value with an embedded newline must come back unchanged in the search row checked
        // below.
        checkin.putLocal("xComments", "multi\nline");
        checkin.addFile("primaryFile", new TransferFile(new ByteArrayInputStream(content), "report.txt", content.length));
        DataBinder checkedIn = send(client, "sysadmin", checkin);
        assertEquals("SOCKDOC", checkedIn.getLocal("dDocName"));

        DataBinder search = binder(client, "GET_SEARCH_RESULTS");
        // This partial title matches the document checked in above. The expected count of one
        // holds only while no other test on the shared server checks in a matching title.
        search.putLocal("QueryText", "Socket rep");
        DataBinder found = send(client, "sysadmin", search);
        assertEquals(1, found.getResultSet("SearchResults").getRows().size());
        assertEquals(checkedIn.getLocal("dID"), found.getResultSet("SearchResults").getRows().get(0).get("dID"));
        assertEquals("multi\nline", found.getResultSet("SearchResults").getRows().get(0).get("xComments"));

        DataBinder get = binder(client, "GET_FILE");
        get.putLocal("dDocName", "SOCKDOC");
        // GET_FILE answers with a stream, not a binder, so the response is taken directly instead
        // of through send.
        ServiceResponse response = client.sendRequest(new IdcContext("sysadmin"), get);
        assertEquals(ServiceResponse.ResponseType.STREAM, response.getResponseType());
        assertArrayEquals(content, response.getResponseStream().readAllBytes());
        response.close();
    }

    @Test
    public void failuresComeBackAsStatus() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        // An unknown service comes back as StatusCode -1 in the answer binder, not as an
        // exception.
        DataBinder unknown = send(client, "alice", binder(client, "NO_SUCH_SERVICE"));
        assertEquals("-1", unknown.getLocal("StatusCode"));
        assertTrue(unknown.getLocal("StatusMessage").contains("NO_SUCH_SERVICE"));
        // This checkin has no attached file, and the stub refuses it with a message that mentions
        // a file.
        DataBinder checkin = binder(client, "CHECKIN_UNIVERSAL");
        checkin.putLocal("dDocName", "NOFILE");
        DataBinder noFile = send(client, "alice", checkin);
        assertEquals("-1", noFile.getLocal("StatusCode"));
        assertTrue(noFile.getLocal("StatusMessage").contains("file"));
    }

    @Test
    public void checkinOfAMissingFileFails() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        // This caps how long a socket read waits, so a stalled exchange ends instead of hanging
        // the test.
        client.getConfig().setProperty("socketTimeout", "5000");
        DataBinder checkin = binder(client, "CHECKIN_UNIVERSAL");
        checkin.putLocal("dDocName", "MISSING");
        // The file does not exist, so reading it on the client side fails. The failure surfaces as
        // an IdcClientException whose cause is the FileNotFoundException.
        checkin.addFile("primaryFile", new TransferFile(new File("target/no-such-file.txt")));
        try {
            send(client, "sysadmin", checkin);
            fail("the checkin of a missing file did not fail");
        } catch (IdcClientException expected) {
            assertTrue(expected.getCause() instanceof FileNotFoundException);
        }
    }

    @Test
    public void answerWithoutContentLengthKeepsItsCharacters() throws Exception {
        // The server listens on loopback only, with a backlog of one, and accepts a single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The whole request is read before answering, so the client is not cut off
                    // while it is still sending.
                    SocketListener.readRequest(socket.getInputStream(), new HashMap<String, String>());
                    // The answer has no Content-Length, so the body ends only when the socket
                    // closes at the end of the try. The non-ASCII status must be decoded whole by
                    // the declared jcharset.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/hda\r\n\r\n<?hda jcharset=UTF-8?>\n@Properties LocalData\nStatusMessage=Grüße\n@end\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException exp) {
                    // Failures in this thread are only printed; the assertion on the test thread
                    // is what fails the test.
                    exp.printStackTrace();
                }
            }).start();
            IdcClient client = new IdcClientManager().createClient("idc://localhost:" + server.getLocalPort());
            assertEquals("Grüße", send(client, "alice", binder(client, "PING_SERVER")).getLocal("StatusMessage"));
        }
    }

    @Test
    public void filtersChangeOrStopTheRequest() throws Exception {
        IdcClientManager manager = new IdcClientManager();
        IdcClient client = manager.createClient(s_url);
        // A filter registered under 1 receives the request binder as objects[2]. It rewrites the
        // service to PING_SERVER, so the unknown service still answers StatusCode 0.
        manager.getFilterManager().registerFilter(1, (type, objects) -> ((DataBinder) objects[2]).putLocal("IdcService", "PING_SERVER"));
        assertEquals("0", send(client, "alice", binder(client, "NO_SUCH_SERVICE")).getLocal("StatusCode"));
        manager.getFilterManager().registerFilter(1, (type, objects) -> {
            throw new IdcFilterException("refused by filter");
        });
        // The unchanged request count shows that the throwing filter stopped the request before it
        // reached the server.
        int before = s_server.getService().getRequestCount();
        try {
            send(client, "alice", binder(client, "PING_SERVER"));
            fail("the filter did not stop the request");
        } catch (IdcFilterException expected) {
            assertEquals(before, s_server.getService().getRequestCount());
        }
    }

    @Test
    public void xmlConfigurationReadAndWritten() throws Exception {
        // The document declares one client named main, and its property values are strings, so
        // connectionSize is read from "2".
        String xml = "<?xml version=\"1.0\"?><clients xmlns=\"" + XmlConfigurationSerializer.NAMESPACE_URI + "\">"
                + "<config name=\"main\" url=\"" + s_url + "\"><property name=\"connectionPool\" value=\"pool\"/>"
                + "<property name=\"connectionSize\" value=\"2\"/></config></clients>";
        XmlConfigurationSerializer serializer = new XmlConfigurationSerializer();
        IdcClientManager manager = serializer.readConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        IdcClient client = manager.getClient("main");
        assertEquals("pool", client.getConfig().getConnectionPool());
        assertEquals("0", send(client, "alice", binder(client, "PING_SERVER")).getLocal("StatusCode"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing the manager and reading it back must give the same connection string and pool
        // size.
        serializer.serializeConfiguration(out, manager);
        IdcClient reread = serializer.readConfiguration(new ByteArrayInputStream(out.toByteArray())).getClient("main");
        assertEquals(s_url, reread.getConfig().getConnectionString());
        assertEquals(2, reread.getConfig().getConnectionSize());
    }

    @Test
    public void poolOfOneServesRequestsInTurn() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        // A pool of one with a 2000 ms wait means the second pass in the loop gets a connection
        // only if the first request gave it back.
        client.getConfig().setProperty("connectionPool", "pool");
        client.getConfig().setProperty("connectionSize", "1");
        client.getConfig().setProperty("connectionWaitTime", "2000");
        for (int i = 0; i < 2; i++) {
            assertEquals("0", send(client, "alice", binder(client, "PING_SERVER")).getLocal("StatusCode"));
        }
    }

    @Test
    public void queryLineRequest() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        DataBinder ping = binder(client, "PING_SERVER");
        // This is the same ping with IsJava set to 0, and the answer must still be read as a
        // binder that names bob.
        ping.putLocal("IsJava", "0");
        assertTrue(send(client, "bob", ping).getLocal("StatusMessage").contains("bob"));
    }

    @Test
    public void secureSocketWithKeyStore() throws Exception {
        File store = new File("target/stub-keystore.p12");
        // The old store is deleted first, because keytool refuses to generate a key pair under an
        // alias that already exists.
        store.delete();
        // The keytool of the running JDK writes a PKCS12 store with one RSA key pair for
        // CN=localhost.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
                store.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The same file serves as key store and trust store, so the client trusts the server's own
        // certificate. These system properties are global to the JVM and stay set after this test.
        for (String kind : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + kind, store.getPath());
            System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
        }
        // This opens a second, secure socket on the shared server.
        String url = "idcs://localhost:" + s_server.startSocket(0, true);
        IdcClient client = new IdcClientManager().createClient(url);
        assertTrue(send(client, "alice", binder(client, "PING_SERVER")).getLocal("StatusMessage").contains("alice"));
    }
}
