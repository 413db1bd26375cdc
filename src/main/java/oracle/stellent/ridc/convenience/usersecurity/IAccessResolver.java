package oracle.stellent.ridc.convenience.usersecurity;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;

/**
 * Works out one kind of access (security group, account, ACL) a user has on a document, from the
 * document's metadata and the user's permissions binder.
 */
public interface IAccessResolver {
    /**
     * Untraced form of {@link #resolveAccessLevel(DataObject, DataBinder, ITrace)}.
     *
     * @param docInfo the document's metadata
     * @param userBinder the user's permissions binder
     * @return the access bits (read 1, write 2, delete 4, admin 8), or null if this resolver does
     *         not apply to the document
     */
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder);

    /**
     * Returns the access bits the user has on the document by this resolver's rules.
     *
     * @param docInfo the document's metadata
     * @param userBinder the user's permissions binder
     * @param trace if non-null, the steps taken are recorded in it
     * @return the access bits (read 1, write 2, delete 4, admin 8), or null if this resolver does
     *         not apply to the document
     * @throws IdcClientException if data needed from the server can't be fetched
     */
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder, ITrace trace) throws IdcClientException;

    /**
     * Drops whatever this resolver keeps from the server.
     */
    public void clearCache();
}
