/*
 * Runs client requests through the web-service transport against one stub server started for the
 * whole class, covering login, check-in and file download, session reuse, each JAX-WS stack,
 * failed logins and the HTTP headers sent. Every test except the last shares s_server, so its
 * ContentService login and request counters accumulate across tests, and any test that checks a
 * count must first take a baseline. The last test starts a server of its own and stops it in a
 * finally block.
 */
package oracle.stellent.ridc.protocol.jaxws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.handler.MessageContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.filter.IdcFilterType;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;
import stubserver.ContentService;
import stubserver.StubServer;

/**
 * Sends requests through the web-service transport to the stub server's web-service ports.
 */
public class WebServiceTransportTest {
    /**
     * Shared by all but the last test; counters on its service are never reset between tests.
     */
    private static StubServer s_server;
    private static String s_url;

    @BeforeClass
    public static void start() throws Exception {
        s_server = new StubServer(new ContentService(ContentService.loadUsers(ContentService.DEFAULT_USERS_FILE)));
        // Port 0 is passed in and the port that startWebService returns is the one placed into the
        // URL.
        s_url = "http://127.0.0.1:" + s_server.startWebService(0) + "/idcnativews";
    }

    @AfterClass
    public static void stop() {
        s_server.stop();
    }

    /**
     * Sends PING_SERVER as the context's user; the answer's dUser names the user the stub ran the
     * request as.
     */
    private static DataBinder ping(IdcClient client, IdcContext context) throws IdcClientException {
        DataBinder binder = client.createBinder();
        binder.putLocal("IdcService", "PING_SERVER");
        return client.sendRequest(context, binder).getResponseAsBinder();
    }

    @Test
    public void checksInAndGetsAFile() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        IdcContext context = new IdcContext("alice", "alice1");
        assertEquals("alice", ping(client, context).getLocal("dUser"));

        // "web-service content\n" is 20 ASCII bytes, so repeating it 1000 times gives a
        // 20,000-byte file.
        byte[] bytes = "web-service content\n".repeat(1000).getBytes(StandardCharsets.UTF_8);
        DataBinder checkin = client.createBinder();
        checkin.putLocal("IdcService", "CHECKIN_UNIVERSAL");
        checkin.putLocal("dDocName", "WS_DOC");
        checkin.putLocal("dDocTitle", "Through the web service");
        checkin.addFile("primaryFile", new TransferFile(new ByteArrayInputStream(bytes), "ws.txt", bytes.length));
        assertEquals("0", client.sendRequest(context, checkin).getResponseAsBinder().getLocal("StatusCode"));

        DataBinder get = client.createBinder();
        get.putLocal("IdcService", "GET_FILE");
        get.putLocal("dDocName", "WS_DOC");
        ServiceResponse response = client.sendRequest(context, get);
        try {
            assertArrayEquals(bytes, response.getResponseStream().readAllBytes());
        } finally {
            // Closing in finally releases the response stream even when the byte comparison fails.
            response.close();
        }
    }

    @Test
    public void reusesTheSessionCookie() throws Exception {
        IdcClient client = new IdcClientManager().createClient(s_url);
        IdcContext context = new IdcContext("bob", "bob1");
        // Baseline taken because earlier tests on the shared server may already have logged in.
        int logins = s_server.getService().getLoginCount();
        // The first ping logs bob in; the second must reuse the session cookie, so the count rises
        // by exactly one.
        ping(client, context);
        assertEquals("bob", ping(client, context).getLocal("dUser"));
        assertEquals(logins + 1, s_server.getService().getLoginCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pingsThroughEachStack() throws Exception {
        for (JaxWSClientConfig.JaxWSStack stack : JaxWSClientConfig.JaxWSStack.values()) {
            // A new client per stack, reached through the jaxws: scheme, so that setting
            // JAXWS_STACK affects only this iteration.
            IdcClient<JaxWSClientConfig, ?, ?> client = new IdcClientManager().createClient(s_url.replace("http:", "jaxws:"));
            client.getConfig().setProperty(JaxWSClientConfig.JAXWS_STACK, stack.name());
            assertEquals(stack.name(), "sysadmin", ping(client, new IdcContext("sysadmin", "idc")).getLocal("dUser"));
        }
    }

    @Test(expected = IdcClientException.class)
    public void failsWhenTheLoginBringsNoSessionCookie() throws Exception {
        IdcContext context = new IdcContext("alice", "alice1");
        // The context now looks for a session cookie named OTHER_SESSIONID; the test expects
        // IdcClientException when the login does not bring that cookie back.
        context.setSessionCookie("OTHER_SESSIONID");
        ping(new IdcClientManager().createClient(s_url), context);
    }

    @Test(expected = IdcClientException.class)
    public void refusesAWrongPassword() throws Exception {
        ping(new IdcClientManager().createClient(s_url), new IdcContext("alice", "wrong"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendsTheUserHeadersBesideTheCookie() throws Exception {
        IdcClientManager manager = new IdcClientManager();
        Map<String, Object> sent = new HashMap<String, Object>();
        // Records objects[2] of the beforeJaxwsServiceRequest filter call, which the test reads as
        // a map holding the outgoing HTTP request headers.
        manager.getFilterManager().registerFilter(1, (type, objects) -> {
            if (type == IdcFilterType.beforeJaxwsServiceRequest) {
                sent.putAll((Map<String, Object>) objects[2]);
            }
        });
        IdcContext context = new IdcContext("alice", "alice1");
        context.addHeader("X-Request-Id", "r1");
        assertEquals("alice", ping(manager.createClient(s_url), context).getLocal("dUser"));
        Map<String, List<String>> headers = (Map<String, List<String>>) sent.get(MessageContext.HTTP_REQUEST_HEADERS);
        assertEquals(List.of("r1"), headers.get("X-Request-Id"));
        // Exactly one Cookie header value is sent, next to the user's own X-Request-Id header.
        assertEquals(1, headers.get("Cookie").size());
    }

    /**
     * The 30-second timeout bounds the test if the unwritable request hangs instead of failing.
     */
    @Test(timeout = 30000, expected = IdcClientException.class)
    public void failsWhenTheRequestCannotBeWritten() throws Exception {
        // A server of its own, so that a request left unfinished holds up no other test
        StubServer server = new StubServer(new ContentService(ContentService.loadUsers(ContentService.DEFAULT_USERS_FILE)));
        IdcContext context = new IdcContext("alice", "alice1");
        // An unknown charset name keeps the request from being written, which should surface as
        // IdcClientException.
        context.setEncoding("no-such-charset");
        try {
            ping(new IdcClientManager().createClient("http://127.0.0.1:" + server.startWebService(0) + "/idcnativews"), context);
        } finally {
            // Stopped in finally because the expected exception leaves ping without returning.
            server.stop();
        }
    }
}
