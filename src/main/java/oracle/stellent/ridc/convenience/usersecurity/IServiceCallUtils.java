package oracle.stellent.ridc.convenience.usersecurity;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.convenience.usersecurity.impl.CachedDataBinder;
import oracle.stellent.ridc.model.DataBinder;

/**
 * The server calls the user security cache makes. Each answer comes wrapped with the time it was
 * fetched; a wrapper whose binder is null means the server refused the request.
 */
public interface IServiceCallUtils {
    /**
     * Fetches the permissions of the user of a context: the user name, and the result sets
     * SecurityGroups (dGroupName, privilege), DocumentAccounts (dDocAccount, privilege) and
     * UserAttribInfo (dUserName, AttributeInfo).
     *
     * @param client the client to send with
     * @param userContext the user whose permissions are fetched
     * @param trace if non-null, the call is recorded in it
     * @return the answer and its fetch time
     * @throws IdcClientException if the request fails
     */
    public CachedDataBinder getUserPermissions(IdcClient client, IdcContext userContext, ITrace trace) throws IdcClientException;

    /**
     * Fetches the members of all aliases, the result set AliasUserMap (dAlias, dUserName).
     *
     * @param client the client to send with
     * @param superuser a user allowed to read all aliases
     * @param trace if non-null, the call is recorded in it
     * @return the answer and its fetch time
     * @throws IdcClientException if the request fails
     */
    public CachedDataBinder getAliasMap(IdcClient client, IdcContext superuser, ITrace trace) throws IdcClientException;

    /**
     * Fetches the server's security settings: whether accounts, ACLs and ACL roles are in use,
     * the default-ACL mode and the special auth groups.
     *
     * @param client the client to send with
     * @param userContext the user the request is sent as
     * @param trace if non-null, the call is recorded in it
     * @return the answer and its fetch time
     * @throws IdcClientException if the request fails
     */
    public CachedDataBinder getSecuritySettings(IdcClient client, IdcContext userContext, ITrace trace) throws IdcClientException;

    /**
     * Returns the user name a permissions binder was fetched for.
     *
     * @param binder a binder from getUserPermissions
     * @return the user name, or null if it has none
     */
    public String getUser(DataBinder binder);
}
