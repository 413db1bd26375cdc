package oracle.stellent.ridc.protocol.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;
import stubserver.ContentService;
import stubserver.StubServer;

public class HttpTransportTest {
    private StubServer m_server;
    private IdcClient m_client;

    @After
    public void stop() {
        if (m_server != null) {
            m_server.stop();
        }
    }

    private ContentService start(String loginMode) throws Exception {
        stop();
        m_server = new StubServer(new ContentService(ContentService.loadUsers(ContentService.DEFAULT_USERS_FILE)));
        int port = m_server.startHttp(0, loginMode);
        m_client = new IdcClientManager().createClient("http://127.0.0.1:" + port + "/cs/idcplg");
        return m_server.getService();
    }

    private DataBinder ping(IdcContext context, String... locals) throws IdcClientException {
        DataBinder binder = m_client.createBinder();
        binder.putLocal("IdcService", "PING_SERVER");
        for (int i = 0; i < locals.length; i += 2) {
            binder.putLocal(locals[i], locals[i + 1]);
        }
        return m_client.sendRequest(context, binder).getResponseAsBinder();
    }

    /** Header names are case-insensitive, and the stub's web server sends them as "Www-authenticate". */
    private static String header(Map<String, String> headers, String name) {
        Map<String, String> byName = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        byName.putAll(headers);
        return byName.get(name);
    }

    @Test
    public void binderRequestByPostAndByGet() throws Exception {
        start("none");
        IdcContext context = new IdcContext();
        assertEquals("You are logged in as 'anonymous'.", ping(context).getLocal("StatusMessage"));
        assertEquals("0", ping(context, IdcHttpProtocol.IDC_HTTP_METHOD, "GET").getLocal("StatusCode"));
        assertEquals(2, m_server.getService().getRequestCount());
    }

    @Test
    public void checkinThenGetFileReturnsTheBytes() throws Exception {
        start("none");
        IdcContext context = new IdcContext();
        byte[] content = "line one\r\n\u00e9t\u00e9 \u0000\u00ff".getBytes(StandardCharsets.UTF_8);
        DataBinder checkin = m_client.createBinder();
        checkin.putLocal("IdcService", "CHECKIN_UNIVERSAL");
        checkin.putLocal("dDocName", "HTTP_DOC");
        checkin.putLocal("dDocTitle", "\u00c9t\u00e9 report");
        checkin.addFile("primaryFile", new TransferFile(new ByteArrayInputStream(content), "summer.bin", content.length));
        DataBinder answer = m_client.sendRequest(context, checkin).getResponseAsBinder();
        assertEquals(answer.getLocal("StatusMessage"), "0", answer.getLocal("StatusCode"));

        DataBinder search = m_client.createBinder();
        search.putLocal("IdcService", "GET_SEARCH_RESULTS");
        search.putLocal("QueryText", "\u00c9t\u00e9");
        assertEquals(1, m_client.sendRequest(context, search).getResponseAsBinder().getResultSet("SearchResults").getRows().size());

        DataBinder get = m_client.createBinder();
        get.putLocal("IdcService", "GET_FILE");
        get.putLocal("dDocName", "HTTP_DOC");
        ServiceResponse response = m_client.sendRequest(context, get);
        assertEquals(ServiceResponse.ResponseType.STREAM, response.getResponseType());
        assertTrue(header(response.getHeaders(), "Content-Disposition").contains("summer.bin"));
        try {
            assertArrayEquals(content, response.getResponseStream().readAllBytes());
        } finally {
            response.close();
        }
    }

    @Test
    public void eachNamedSchemeLogsInOncePerContext() throws Exception {
        String[] modes = { "basic", "form", "oam", "oim" };
        IdcContext.HttpAuthScheme[] schemes = { IdcContext.HttpAuthScheme.BasicAuth, IdcContext.HttpAuthScheme.LoginForm,
                IdcContext.HttpAuthScheme.OAM_SSO, IdcContext.HttpAuthScheme.OIM_SSO };
        for (int i = 0; i < modes.length; i++) {
            ContentService service = start(modes[i]);
            IdcContext context = new IdcContext("alice", "alice1");
            context.setAuthScheme(schemes[i]);
            assertEquals(modes[i], "You are logged in as 'alice'.", ping(context).getLocal("StatusMessage"));
            assertEquals(modes[i], "alice", ping(context).getLocal("dUser"));
            assertEquals(modes[i], 1, service.getLoginCount());
            assertNotNull(modes[i], context.getCookie(IdcContext.UCM_SESSION_ID));
            assertEquals(modes[i], "bob", ping(new IdcContext("bob", "bob1")).getLocal("dUser"));
            assertEquals(modes[i], 2, service.getLoginCount());
        }
    }

    @Test
    public void detectionPicksBasicOrFormWithoutSendingTheRequestTwice() throws Exception {
        String[] modes = { "basic", "form" };
        IdcContext.HttpAuthScheme[] schemes = { IdcContext.HttpAuthScheme.BasicAuth, IdcContext.HttpAuthScheme.LoginForm };
        for (int i = 0; i < modes.length; i++) {
            ContentService service = start(modes[i]);
            IdcContext context = new IdcContext("sysadmin", "idc");
            assertEquals(modes[i], "sysadmin", ping(context).getLocal("dUser"));
            assertEquals(modes[i], schemes[i], context.getAuthScheme());
            assertEquals(modes[i], "sysadmin", ping(context).getLocal("dUser"));
            assertEquals(modes[i], 2, service.getRequestCount());
            assertEquals(modes[i], 1, service.getLoginCount());
        }
        start("none");
        IdcContext context = new IdcContext("alice", "alice1");
        assertEquals("anonymous", ping(context).getLocal("dUser"));
        assertNull(context.getAuthScheme());
    }

    @Test
    public void wrongPasswordFailsWithoutReadingTheLoginPage() throws Exception {
        start("basic");
        try {
            ping(new IdcContext("alice", "wrong"));
            fail("basic login with a wrong password passed");
        } catch (HttpProtocolException exp) {
            assertEquals(401, exp.getStatus());
            assertTrue(exp.getHeaders().toString(), header(exp.getHeaders(), "WWW-Authenticate").startsWith("Basic"));
        }
        ContentService service = start("form");
        try {
            ping(new IdcContext("alice", "wrong"));
            fail("form login with a wrong password passed");
        } catch (IdcClientException exp) {
            assertTrue(exp.getMessage(), exp.getMessage().contains("alice"));
        }
        assertEquals(0, service.getRequestCount());
    }

    @Test
    public void endedSessionLogsInAgain() throws Exception {
        ContentService service = start("oam");
        IdcContext context = new IdcContext("bob", "bob1");
        context.setAuthScheme(IdcContext.HttpAuthScheme.OAM_SSO);
        context.addCookie(new IdcContext.Cookie(IdcContext.UCM_SESSION_ID, "ended"));
        assertEquals("bob", ping(context).getLocal("dUser"));
        assertEquals(1, service.getLoginCount());
        assertNotEquals("ended", context.getCookie(IdcContext.UCM_SESSION_ID).getValue());
    }

    @Test
    public void validHttpCodesReplaceTheDefaults() throws Exception {
        start("none");
        try {
            ping(new IdcContext(), "ridc:valid-http-codes", "404,503");
            fail("status 200 passed though not listed");
        } catch (HttpProtocolException exp) {
            assertEquals(200, exp.getStatus());
        }
        assertEquals("0", ping(new IdcContext(), "ridc:valid-http-codes", "200").getLocal("StatusCode"));
    }
}
