/*
 * Checks UserSecurityGroupsCache against the stub server. It covers access levels built from the
 * security group, account and ACL resolvers, admin answers per AdminType, and how user lookups are
 * cached, expired, evicted and dropped. Those cache effects are measured with the stub's request
 * counter. fullCache wires an accounts resolver and an ACL resolver that share one CSEnvCache, and
 * doc builds document metadata from name/value pairs. Access levels are bit masks: the ACL test
 * shows W as 2 and D as 4.
 */
package oracle.stellent.ridc.convenience.usersecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.convenience.usersecurity.IUserSecurityCache.AdminType;
import oracle.stellent.ridc.convenience.usersecurity.impl.AccessResolverAccounts;
import oracle.stellent.ridc.convenience.usersecurity.impl.AccessResolverAcl;
import oracle.stellent.ridc.convenience.usersecurity.impl.CSEnvCache;
import oracle.stellent.ridc.convenience.usersecurity.impl.Trace;
import oracle.stellent.ridc.convenience.usersecurity.impl.UserSecurityGroupsCache;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataObjectImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.ContentService;
import stubserver.StubServer;

public class UserSecurityCacheTest {
    private static final IdcContext SYSADMIN = new IdcContext("sysadmin");
    private static final IdcContext ALICE = new IdcContext("alice");
    private static final IdcContext BOB = new IdcContext("bob");

    private static StubServer s_server;
    private static IdcClient s_client;

    @BeforeClass
    public static void startServer() throws Exception {
        s_server = new StubServer(new ContentService(ContentService.loadUsers(ContentService.DEFAULT_USERS_FILE)));
        s_client = new IdcClientManager().createClient("idc://localhost:" + s_server.startSocket(0, false));
    }

    @AfterClass
    public static void stopServer() {
        s_server.stop();
    }

    /**
     * Fields come in name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException;
     * dDocName is always DOC.
     */
    private static DataObject doc(String... fields) {
        DataObject doc = new DataObjectImpl();
        doc.put("dDocName", "DOC");
        for (int i = 0; i < fields.length; i += 2) {
            doc.put(fields[i], fields[i + 1]);
        }
        return doc;
    }

    /** A cache with an accounts and an ACL resolver, as a caller sets it up. */
    private static UserSecurityGroupsCache fullCache(long timeToLive) {
        // The second argument is the number of users kept (see the size-one test), and the third
        // is the time to live.
        UserSecurityGroupsCache cache = new UserSecurityGroupsCache(s_client, 10, timeToLive);
        // One CSEnvCache serves both resolvers, so its server settings are fetched once for the
        // two of them.
        CSEnvCache env = new CSEnvCache(s_client, SYSADMIN, timeToLive);
        cache.addAccessResolver(new AccessResolverAccounts(env));
        cache.addAccessResolver(new AccessResolverAcl(env, timeToLive, SYSADMIN));
        return cache;
    }

    private static int requests() {
        return s_server.getService().getRequestCount();
    }

    @Test
    public void securityGroupAloneGivesTheGroupPrivilege() {
        // With no resolvers, only the security group decides the level.
        UserSecurityGroupsCache cache = new UserSecurityGroupsCache(s_client, 10, 0);
        CacheId alice = cache.getCacheIdForUser(ALICE);
        assertEquals("alice", alice.getUserName());
        assertEquals(7, cache.getAccessLevelForDocument(alice, doc("dSecurityGroup", "Public")));
        assertEquals(0, cache.getAccessLevelForDocument(alice, doc("dSecurityGroup", "Other")));
        // the group admin's 15 is cut to the basic bits
        assertEquals(7, cache.getAccessLevelForDocument(cache.getCacheIdForUser(SYSADMIN), doc("dSecurityGroup", "Public")));
        assertNull(cache.getCacheIdForUser(new IdcContext("nobody")));
    }

    @Test
    public void accountsAreOredByPrefixWithAllAndNone() {
        UserSecurityGroupsCache cache = fullCache(0);
        CacheId alice = cache.getCacheIdForUser(ALICE);
        // Alice's levels come from her account grants ORed over the prefixes that match. "other"
        // matches none of her prefixes and takes her #all grant, and an empty account takes the
        // grant for no account.
        assertEquals(3, cache.getAccessLevelForDocument(alice, doc("dSecurityGroup", "Public", "dDocAccount", "proj/a/x")));
        assertEquals(1, cache.getAccessLevelForDocument(alice, doc("dSecurityGroup", "Public", "dDocAccount", "proj/b")));
        assertEquals(4, cache.getAccessLevelForDocument(alice, doc("dSecurityGroup", "Public", "dDocAccount", "other")));
        assertEquals(6, cache.getAccessLevelForDocument(alice, doc("dSecurityGroup", "Public", "dDocAccount", "")));
        // bob has no #all: an account outside his prefixes gives nothing
        assertEquals(0, cache.getAccessLevelForDocument(cache.getCacheIdForUser(BOB), doc("dSecurityGroup", "Public", "dDocAccount", "other")));
    }

    @Test
    public void aclOfACheckedInDocumentOrsUserAliasAndRoleBits() throws Exception {
        DataBinder checkin = s_client.createBinder();
        checkin.putLocal("IdcService", "CHECKIN_UNIVERSAL");
        checkin.putLocal("dDocName", "ACLDOC");
        checkin.putLocal("dDocTitle", "acl test");
        checkin.putLocal("dSecurityGroup", "Secure");
        // The ACL gives the user alice R, the alias team W and the role editor D.
        checkin.putLocal("xClbraUserList", "&alice(R)");
        checkin.putLocal("xClbraAliasList", "@team(W)");
        checkin.putLocal("xClbraRoleList", ":editor(D)");
        checkin.addFile("primaryFile", new TransferFile(new ByteArrayInputStream("x".getBytes()), "a.txt", 1));
        s_client.sendRequest(SYSADMIN, checkin).getResponseAsBinder();
        DataBinder search = s_client.createBinder();
        search.putLocal("IdcService", "GET_SEARCH_RESULTS");
        search.putLocal("QueryText", "acl test");
        // The row is taken from a search, so the ACL fields reach the cache exactly as the server
        // stores them.
        DataObject docInfo = s_client.sendRequest(ALICE, search).getResponseAsBinder().getResultSet("SearchResults").getRows().get(0);

        UserSecurityGroupsCache cache = new UserSecurityGroupsCache(s_client, 10, 0);
        cache.addAccessResolver(new AccessResolverAcl(new CSEnvCache(s_client, SYSADMIN, 0), 0, SYSADMIN));
        Trace trace = new Trace();
        // 7 is alice's R (1) ORed with the team alias's W (2) and the editor role's D (4), and the
        // trace records each contribution.
        assertEquals(7, cache.getAccessLevelForDocument(cache.getCacheIdForUser(ALICE), docInfo, trace));
        assertTrue(trace.toString(), trace.toString().contains("Alias (@'team') access = 2"));
        assertTrue(trace.toString(), trace.toString().contains("Role (:'editor') access = 4"));
        // bob is in none of the lists; the group admin skips the ACL
        assertEquals(0, cache.getAccessLevelForDocument(cache.getCacheIdForUser(BOB), docInfo));
        assertEquals(7, cache.getAccessLevelForDocument(cache.getCacheIdForUser(SYSADMIN), docInfo));
        // with the default-ACL mode, empty lists mean no ACL check; outside special auth groups none either
        assertEquals(7, cache.getAccessLevelForDocument(cache.getCacheIdForUser(BOB), doc("dSecurityGroup", "Secure")));
        assertEquals(7, cache.getAccessLevelForDocument(cache.getCacheIdForUser(BOB),
                doc("dSecurityGroup", "Public", "xClbraUserList", "&alice(R)")));
    }

    @Test
    public void eachAdminTypeAsksItsOwnResolver() {
        UserSecurityGroupsCache cache = fullCache(0);
        CacheId alice = cache.getCacheIdForUser(ALICE);
        CacheId bob = cache.getCacheIdForUser(BOB);
        DataObject doc = doc("dSecurityGroup", "Public", "dDocAccount", "proj/x");
        // bob is the admin of both the group and the account; alice is neither.
        assertTrue(cache.isAdmin(bob, doc, AdminType.GROUP));
        assertFalse(cache.isAdmin(alice, doc, AdminType.GROUP));
        assertTrue(cache.isAdmin(bob, doc, AdminType.ACCOUNT));
        assertFalse(cache.isAdmin(alice, doc, AdminType.ACCOUNT));
        // The A in bob's RWDA is what makes him the ACL admin of this document.
        DataObject acl = doc("dSecurityGroup", "Secure", "dDocAccount", "", "xClbraUserList", "&bob(RWDA)");
        assertTrue(cache.isAdmin(bob, acl, AdminType.ACL));
        assertFalse(cache.isAdmin(alice, acl, AdminType.ACL));
        // without an ACL resolver no one is an ACL admin
        UserSecurityGroupsCache groupsOnly = new UserSecurityGroupsCache(s_client, 10, 0);
        assertFalse(groupsOnly.isAdmin(groupsOnly.getCacheIdForUser(BOB), acl, AdminType.ACL));
    }

    @Test
    public void lookupsAreServedFromTheCacheUntilTheTimeToLive() throws Exception {
        // This cache keeps one user with a 300 ms life, and the 400 ms sleep below outlasts it.
        UserSecurityGroupsCache cache = new UserSecurityGroupsCache(s_client, 1, 300);
        CacheId alice = cache.getCacheIdForUser(ALICE);
        int before = requests();
        DataObject doc = doc("dSecurityGroup", "Public");
        // Alice was fetched by getCacheIdForUser, so this lookup sends no request.
        assertEquals(7, cache.getAccessLevelForDocument(alice, doc));
        assertEquals(before, requests());
        Thread.sleep(400);
        // The entry has expired, so this lookup refetches alice with one request.
        assertEquals(7, cache.getAccessLevelForDocument(alice, doc));
        assertEquals(before + 1, requests());
        // a cache of size one drops alice when bob comes in
        cache.getCacheIdForUser(BOB);
        // Fetching bob costs one request and pushes alice out, and her next lookup costs another,
        // giving before + 3.
        assertEquals(7, cache.getAccessLevelForDocument(alice, doc));
        assertEquals(before + 3, requests());
    }

    @Test
    public void removeCacheIdAndClearCacheForceRefetches() {
        UserSecurityGroupsCache cache = fullCache(0);
        CacheId alice = cache.getCacheIdForUser(ALICE);
        DataObject doc = doc("dSecurityGroup", "Public", "dDocAccount", "other");
        assertEquals(4, cache.getAccessLevelForDocument(alice, doc));
        int before = requests();
        // removeCacheId returns the dropped user binder, and a second removal finds nothing and
        // returns null.
        assertEquals("alice", cache.removeCacheId(alice).getLocal("dUser"));
        assertNull(cache.removeCacheId(alice));
        assertEquals(4, cache.getAccessLevelForDocument(alice, doc));
        assertEquals(before + 1, requests());
        // clearCache drops the users and the server settings the resolvers keep
        cache.clearCache();
        // After clearCache no users are held, and the next lookup costs two requests, one for
        // alice and one for the server settings, taking the count from before + 1 to before + 3.
        assertEquals(0, cache.getInUseCount());
        assertEquals(4, cache.getAccessLevelForDocument(alice, doc));
        assertEquals(before + 3, requests());
    }
}
