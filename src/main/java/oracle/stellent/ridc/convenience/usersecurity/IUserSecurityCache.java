package oracle.stellent.ridc.convenience.usersecurity;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;

/**
 * This interface defines an object API which provides for caching and integrity of
 * user security information as it relates to the use of system ridc client.
 * Clients are responsible for constructing an implementation of this object.
 */
public interface IUserSecurityCache {
    /**
     * Selects which kind of administrative right isAdmin checks for a document.
     */
    public enum AdminType {
        GROUP,
        ACCOUNT,
        ACL };

    /**
     *  Starts the caching of user security information.
     *  Clients of this interface should call initializeCache to get started.
     * @param cacheSize is the max size of the user security cache
     * @param timeToLive is the time to live of an entry in the user security cache
     */
    public void initializeCache(int cacheSize, long timeToLive);

    /**
     * clears all user security cache entries
     */
    public void clearCache();

    /**
     * Registers an additional IAccessResolver with this cache.
     */
    public void addAccessResolver(IAccessResolver resolver);

    /**
     * registers the current user if necessary and returns an object that can be used to access the
     * users user security cache information
     * @param ctx the IdcContext for the user
     * @return Object the cache id for the user
     */
    public CacheId getCacheIdForUser(IdcContext ctx);
    /**
     * Traced form of getCacheIdForUser; unlike the form above it declares IdcClientException.
     */
    public CacheId getCacheIdForUser(IdcContext ctx, ITrace trace) throws IdcClientException;

    /**
     *  removes the cache id from the cache and returns the user data binder
     * @param cacheId the cache id identifying the user
     * @return DataBinder containing user data binder
     */
    public DataBinder removeCacheId(CacheId cacheId);


    /**
     * Returns the access level the user behind cacheId has on docInfo; the ITrace overloads may
     * throw IdcClientException.
     */
    public int getAccessLevelForDocument(CacheId cacheId, DataObject docInfo);
    public int getAccessLevelForDocument(CacheId cacheId, DataObject docInfo, ITrace trace) throws IdcClientException;
    public boolean isAdmin(CacheId cacheId, DataObject docInfo, AdminType type);
    public boolean isAdmin(CacheId cacheId, DataObject docInfo, AdminType type, ITrace trace) throws IdcClientException;
}
