import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.convenience.usersecurity.CacheId;
import oracle.stellent.ridc.convenience.usersecurity.IUserSecurityCache;
import oracle.stellent.ridc.convenience.usersecurity.impl.AccessResolverAccounts;
import oracle.stellent.ridc.convenience.usersecurity.impl.AccessResolverAcl;
import oracle.stellent.ridc.convenience.usersecurity.impl.CSEnvCache;
import oracle.stellent.ridc.convenience.usersecurity.impl.Trace;
import oracle.stellent.ridc.convenience.usersecurity.impl.UserSecurityGroupsCache;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;

/**
 * The example's access command: works out, through the user security cache, what the user may do
 * with a document whose search row he can see.
 */
public class AccessCommand {
    /**
     * One minute in milliseconds, used as the time to live of the group cache, the server settings
     * cache and the ACL resolver alike.
     */
    private static final long TIME_TO_LIVE = 60000L;

    /**
     * Searches the document's row, then prints the user's access level on it and whether he is its
     * GROUP, ACCOUNT and ACL admin, and with trace also the steps that led there. The server's
     * security settings and the alias members are fetched as the same user.
     *
     * @param client the client
     * @param context the user
     * @param docName the document's dDocName
     * @param trace true to print the trace too
     * @throws IdcClientException if a request fails
     */
    public static void run(IdcClient client, IdcContext context, String docName, boolean trace) throws IdcClientException {
        DataBinder binder = client.createBinder();
        binder.putLocal("IdcService", "GET_SEARCH_RESULTS");
        // The query is left empty and the row is picked out below by dDocName, so a document not
        // among the returned rows is reported as not found.
        binder.putLocal("QueryText", "");
        DataObject docInfo = null;
        for (DataObject row : client.sendRequest(context, binder).getResponseAsBinder().getResultSet("SearchResults").getRows()) {
            // Later rows with the same dDocName replace earlier ones, so the last match wins.
            if (docName.equals(row.get("dDocName"))) {
                docInfo = row;
            }
        }
        if (docInfo == null) {
            System.out.println("no document " + docName + " found");
            return;
        }
        UserSecurityGroupsCache cache = new UserSecurityGroupsCache(client, 100, TIME_TO_LIVE);
        CSEnvCache env = new CSEnvCache(client, context, TIME_TO_LIVE);
        cache.addAccessResolver(new AccessResolverAccounts(env));
        cache.addAccessResolver(new AccessResolverAcl(env, TIME_TO_LIVE, context));
        // Without trace, steps stays null, the cache calls get null and nothing is printed at the
        // end.
        Trace steps = trace ? new Trace() : null;
        CacheId id = cache.getCacheIdForUser(context, steps);
        // A null id skips the access checks, but the trace, if any, is still printed.
        if (id == null) {
            System.out.println("no permissions for " + context.getUser());
        } else {
            System.out.println("access: " + cache.getAccessLevelForDocument(id, docInfo, steps));
            for (IUserSecurityCache.AdminType type : IUserSecurityCache.AdminType.values()) {
                System.out.println("isAdmin " + type + ": " + cache.isAdmin(id, docInfo, type, steps));
            }
        }
        if (steps != null) {
            System.out.print(steps);
        }
    }
}
