package oracle.stellent.ridc.convenience.usersecurity.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.convenience.usersecurity.CacheId;
import oracle.stellent.ridc.convenience.usersecurity.IAccessResolver;
import oracle.stellent.ridc.convenience.usersecurity.IServiceCallUtils;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.convenience.usersecurity.IUserSecurityCache;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;

/**
 * Implementation class for user security cache handling.
 * Its main APIs are exposed via {@link oracle.stellent.ridc.convenience.usersecurity.IUserSecurityCache}
 * This class is threadsafe - all access to the user cache is protected by a read-write-lock
 */
public class UserSecurityGroupsCache implements IUserSecurityCache
{
    protected ILog m_log = LogFactory.getLog(getClass());

    /**
     * The hex form of the creation time tags every trace message, so log lines from different
     * cache instances can be told apart.
     */
    private final String m_cacheBucketName = Long.toHexString(System.currentTimeMillis());

    /**
     * Standard access resolver for IDC security groups
     */
    protected IAccessResolver m_securityGroupsResolver;

    /**
     * All the access resolver handlers not belonging to this standard security group handling
     */
    protected List<IAccessResolver> m_accessResolvers;

    /**
     * Map of user names to data binder instances, wrapped in a cache description.
     */
    protected Map<String,CachedDataBinder> m_userCache;

    /** The client to use for connecting to the Content Server */
    protected IdcClient m_idcClient;

    /**
     * max age of an entry for it to be considered valid.
     * Default is zero, which will not expire entries from the cache.
     */
    protected long m_timeToLive = 0L;

    /**
     * The actual remote service call capable of fetching data from the remote system so that the local cache can store
     * the results.
     * default is basic implementation.
     */
    IServiceCallUtils m_serviceCallUtils = null;


    /** Lock to protect operations on the cache */
    private ReadWriteLock m_readWriteLock = new ReentrantReadWriteLock();

    /**
     * Constructor
     * @param idcClient client configured to point to the content server of choice
     * @param cacheMaxSize maximum size of user cache
     * @param timeToLive entries older than this time value are considered expired
     */
    public UserSecurityGroupsCache(IdcClient idcClient, int cacheMaxSize, long timeToLive)
    {
        if (m_log.isLogEnabled(ILog.Level.TRACE))
        {
            m_log.log(String.format("Created cache '%s' for '%s', size: %d, ttl: %d",
                m_cacheBucketName,
                idcClient != null ? idcClient.getConfig().getConnectionString() : "<none>",
                cacheMaxSize,
                timeToLive),
                ILog.Level.TRACE);
        }
        // Resolvers are created before initializeCache, so the cache is complete before any client
        // is set.
        m_securityGroupsResolver = new AccessResolverSecurityGroups();
        m_accessResolvers = new ArrayList<>();
        initializeCache(cacheMaxSize, timeToLive);
        setIdcClient(idcClient);
        //default service call mechanism
        setServiceCallUtils(new ServiceCallUtils());
    }

    /**
     * Constructor
     * @param idcClient client configured to point to the content server of choice
     * @param cacheMaxSize maximum size of user cache
     * @param timeToLive entries older than this time value are considered expired
     * @param serviceCallUtils a service call mechanism to use instead of default one
     */
    public UserSecurityGroupsCache(IdcClient idcClient, int cacheMaxSize, long timeToLive, IServiceCallUtils serviceCallUtils)
    {
        this(idcClient, cacheMaxSize, timeToLive);
        // Runs after the chained constructor has installed the default, so it replaces it; a null
        // passed here leaves no call mechanism.
        setServiceCallUtils(serviceCallUtils);
    }

    /**
     * create the cache
     * @param maxSize maximum size of the cache
     * @param timeToLive max age of an entry for it to still be valid. if <= 0, the previous value is kept.
     */
    public void initializeCache(int maxSize, long timeToLive)
    {
        try
        {
            m_readWriteLock.writeLock().lock();
            // recreate the user cache
            m_userCache = new LRUCache<String, CachedDataBinder>(maxSize);
            // A time to live of zero or less keeps the earlier value, so re-initializing with 0
            // does not switch expiry off.
            if (timeToLive > 0)
            {
                m_timeToLive = timeToLive;
            }
        }
        finally
        {
            m_readWriteLock.writeLock().unlock();
        }
    }

    /**
     * gets the call mechanism to use to fetch data from the remote system
     * @return the call mechanism in use
     */
    public IServiceCallUtils getServiceCallUtils()
    {
        return m_serviceCallUtils;
    }

    /**
     * Sets the call mechanism to use to fetch data from the remote system
     * @param serviceCallUtils the call mechanism in use
     */
    public void setServiceCallUtils(IServiceCallUtils serviceCallUtils)
    {
        m_serviceCallUtils = serviceCallUtils;
    }

    /**
     * Add an access resolver
     *
     * @param accessResolver resolver instance to add
     */
    public void addAccessResolver(IAccessResolver accessResolver)
    {
        try
        {
            m_readWriteLock.writeLock().lock();
            m_accessResolvers.add(accessResolver);
        }
        finally
        {
            m_readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Clears all data from the user cache.
     *
     */
    public void clearCache()
    {
        try
        {
            m_readWriteLock.writeLock().lock();
            m_userCache.clear();
            //clear cache for access handlers
            for(IAccessResolver handler : m_accessResolvers)
            {
                // Resolver caches are cleared while the write lock is still held, so no lookup
                // sees user entries cleared but resolver data still present.
                handler.clearCache();
            }
        }
        finally
        {
            m_readWriteLock.writeLock().unlock();
        }
        if (m_log.isLogEnabled(ILog.Level.TRACE))
        {
            m_log.log(String.format("Cleared cache %s", m_cacheBucketName), ILog.Level.TRACE);
        }
    }

    /**
     * Creates a cache identifier for the user security information returned by the server
     * when the specified account is resolved to its user account, groups and roles and permissions.
     *
     * @param userContext context of the user whose permissions are fetched.
     * @return cacheId object identifying permissions for the coded account, or null on failure.
     */
    public CacheId getCacheIdForUser(IdcContext userContext)
    {
        try
        {
            return getCacheIdForUser(userContext, null);
        }
        catch (IdcClientException e)
        {
            return null;
        }
    }

    /**
     * Creates a cache identifier for the user security information returned by the server
     * when the specified account is resolved to its user account, groups and roles and permissions.
     *
     * @param userContext context of the user whose permissions are fetched.
     * @param trace if non-null, all further execution steps are captured in trace.
     * @return cacheId object identifying permissions for the coded account.
     * @throws oracle.stellent.ridc.IdcClientException
     */
    public CacheId getCacheIdForUser(IdcContext userContext, ITrace trace)
        throws IdcClientException
    {
        //get access to permissions
        CachedDataBinder cachedBinder = getServiceCallUtils().getUserPermissions(getIdcClient(), userContext, trace);
        // Fetched without the lock; only the store below is guarded, so two threads for the same
        // user both call the server and the later put wins.
        DataBinder binder = cachedBinder.getBinder();
        // With no binder, no id is returned and nothing is cached.
        if (binder == null)
        {
            return null;
        }
        String userId = getServiceCallUtils().getUser(binder);
        //create ID and return
        CacheId id = new CacheId(userId, userContext);
        try
        {
            m_readWriteLock.writeLock().lock();
            //store the data retrieval result
            putPermissions(id, cachedBinder);
        }
        finally
        {
            m_readWriteLock.writeLock().unlock();
        }
        return id;
    }

    /**
     * remove all stored information for given cache id from cache.
     * @param id cache ID for which to clear user information
     * @return the removed binder instance, or null if no information was found
     */
    public DataBinder removeCacheId(CacheId id)
    {
        DataBinder binder = null;
        try
        {
            m_readWriteLock.writeLock().lock();

            //remove permissions from cache
            CachedDataBinder permissions = removePermissions(id);
            if (permissions != null)
            {
                binder = permissions.getBinder();
            }
        }
        finally
        {
            m_readWriteLock.writeLock().unlock();
        }
        return binder;
    }

    /**
     * get access level of user coded in id for given doc
     *
     * @param id       referencing the account for which to get access level
     * @param docInfo  the document info for which to retrieve the access level
     * @return the result of the AND'ing of the access level that server-side evaluation returned, and
     *         all access evaluation implementations that have been registered.
     */
    public int getAccessLevelForDocument(CacheId id, DataObject docInfo)
    {
        try
        {
            return getAccessLevelForDocument(id, docInfo, null);
        }
        catch (IdcClientException e)
        {
             return 0;
        }
    }

    /**
     * get access level of user coded in id for given doc
     *
     * @param id       referencing the account for which to get access level
     * @param docInfo  the document info for which to retrieve the access level
     * @param trace  if non-null, all further execution steps are captured in trace.
     * @return the result of the AND'ing of the access level that server-side evaluation returned, and
     *         all access evaluation implementations that have been registered.
     * @throws oracle.stellent.ridc.IdcClientException
     */
    public int getAccessLevelForDocument(CacheId id, DataObject docInfo, ITrace trace)
        throws IdcClientException
    {
        if (docInfo == null)
        {
            return 0;
        }

        //retrieve the user's permissions binder from the cache
        DataBinder userBinder = getPermissions(id, trace);
        if (userBinder == null)
        {
            return 0;
        }

        if (trace != null)
        {
            trace.addTraceStartSection(ITrace.Kind.none,
                String.format("getAccessLevelForDocument(%s, %s)", id.getUserName(), Trace.getDocTraceId(docInfo)));
        }

        int access = m_securityGroupsResolver.resolveAccessLevel(docInfo, userBinder, trace);
        // 15 marks full admin rights on the security group
        boolean isGroupAdmin = (access == 15);

        for(IAccessResolver resolver : m_accessResolvers)
        {
            //ACL is skipped if user is a group admin
            if (isGroupAdmin && (resolver instanceof AccessResolverAcl))
            {
                continue;
            }
            // A null level means this resolver has no opinion, so it leaves the running value
            // unchanged instead of clearing it.
            Integer level = resolver.resolveAccessLevel(docInfo, userBinder, trace);
            if (level != null)
            {
                // ANDing means each resolver can only remove rights: 15 from groups ANDed with an
                // account level of 3 gives 3.
                access &= level;
            }
        }
        // keep only the basic access bits
        access &= 7;

        if (trace != null)
        {
            trace.addTraceEndSection(access);
        }
        return access;
    }

    /**
     * true if current user has administrative access to document, for the given admin type
     * @param id          referencing the account for which to get access level
     * @param docInfo     the document info for which to retrieve the access level
     * @param adminType   the type of admin role requested.
     * @return true if account is a member of a security group with admin rights on the current document,
     *         or a member of a role or account with admin rights on the current document, or current user has
     *         explicit admin ACL entry in document's security ACL.
     */
    public boolean isAdmin(CacheId id, DataObject docInfo, AdminType adminType)
    {
        try
        {
            return isAdmin(id, docInfo, adminType, null);
        }
        catch (IdcClientException e)
        {
            return false;
        }
    }

    /**
     * true if current user has administrative access to document, for the given admin type
     * @param id          referencing the account for which to get access level
     * @param docInfo     the document info for which to retrieve the access level
     * @param adminType   the type of admin role requested.
     * @param trace  if non-null, all further execution steps are captured in trace.
     * @return true if account is a member of a security group with admin rights on the current document,
     *         or a member of a role or account with admin rights on the current document, or current user has
     *         explicit admin ACL entry in document's security ACL.
     * @throws oracle.stellent.ridc.IdcClientException
     */
    public boolean isAdmin(CacheId id, DataObject docInfo, AdminType adminType,
        ITrace trace)
        throws IdcClientException
    {
        boolean result = false;

        if (adminType == null)
        {
            return result;
        }
        if (docInfo == null)
        {
            return result;
        }
        //retrieve the user's permissions binder from the cache
        DataBinder userBinder = getPermissions(id, trace);

        if (userBinder == null)
        {
            return result;
        }

        if (trace != null)
        {
            trace.addTraceStartSection(ITrace.Kind.none,
                String.format("isAdmin(%s, %s, %s)", id.getUserName(), Trace.getDocTraceId(docInfo), adminType));
        }
        switch (adminType)
        {
            case GROUP:
                result = 15 == m_securityGroupsResolver.resolveAccessLevel(docInfo,
                    userBinder, trace);
                break;
            case ACCOUNT:
                // Only the first accounts resolver in the list is consulted; if none is registered
                // the result stays false.
                for (IAccessResolver resolver : m_accessResolvers)
                {
                    if (resolver instanceof AccessResolverAccounts)
                    {
                        Integer access = resolver.resolveAccessLevel(docInfo, userBinder, trace);
                        result = ((access != null) && (access.intValue() == 15));
                        break;
                    }
                }
                break;
            case ACL:
                // Only the first ACL resolver is consulted; if none is registered the result stays
                // false.
                for (IAccessResolver resolver : m_accessResolvers)
                {
                    if (resolver instanceof AccessResolverAcl)
                    {
                        Integer access = resolver.resolveAccessLevel(docInfo, userBinder, trace);
                        result = ((access != null) && (access.intValue() == 15));
                        break;
                    }
                }
                break;
        }
        if (trace != null)
        {
            trace.addTraceEndSection(result, adminType);
        }
        return result;
    }

    /**
     * Setter for IdcClient
     * Used to configure the IdcContext and connection string for which this cache is operating.
     *
     * @param idcClient a fully configured RIDC client, pointing to a Content Server instance.
     *                  This must be set before executing any of the cache functions!
     */
    public void setIdcClient(IdcClient idcClient)
    {
        m_idcClient = idcClient;
    }

    /**
     * getter for IdcClient
     *
     * @return the client instance configured in this cache instance.
     */
    public IdcClient getIdcClient()
    {
        return m_idcClient;
    }

    /**
     * for debugging
     *
     * @return the number of entries in the user cache
     */
    public int getInUseCount()
    {
        // Read without the lock, so the count may be out of date while other threads change the
        // cache.
        return m_userCache.size();
    }

    /**
     * Removes all the records from the user cache that have expired.
     */
    public void removeStaleEntries()
    {
        try
        {
            m_readWriteLock.writeLock().lock();
            int startCount = m_userCache.size();
            //cycle through the existing list, and remove expired objects.
            for (Iterator<Map.Entry<String,CachedDataBinder>> mapIter = m_userCache.entrySet().iterator();
                 mapIter.hasNext(); )
            {
                Map.Entry<String,CachedDataBinder> entry = mapIter.next();
                // With the default time to live of zero the cache is described as never expiring,
                // so this sweep then removes nothing.
                if (entry.getValue().hasExpired(m_timeToLive))
                {
                    mapIter.remove();
                }
            }
            if (m_log.isLogEnabled(ILog.Level.TRACE))
            {
                int remaining = m_userCache.size();
                m_log.log(String.format("removed %d stale permissions, %d remaining in cache %s",
                    startCount - remaining, remaining, m_cacheBucketName),
                    ILog.Level.TRACE);
            }
        }
        finally
        {
            m_readWriteLock.writeLock().unlock();
        }
    }

    /**
     * get the content server account information from the server and return it.
     * if the binder is already in cache and not expired, then it is returned directly from cache.
     *
     * @param id identifies a specific user account from whom the security token information will be
     *           retrieved. This should be an instance previously created with getCacheIdForUser().
     * @param trace  if non-null, all further execution steps are captured in trace.
     * @return the user security groups binder for the specified user, or null if user has no privileges.
     * @throws oracle.stellent.ridc.IdcClientException
     */
    public DataBinder getPermissions(CacheId id, ITrace trace)
        throws IdcClientException
    {
        // A null id, or a null or empty user name, returns null without touching the cache or the
        // server.
        if ((id != null) && (id.getUserName() != null) && (id.getUserName().length() != 0))
        {
            //Don't use synchronized in this singleton to support multi-thread calls.
            CachedDataBinder cachedPermissions = null;

            //use double-checking pattern to reduce contention with read-lock while gaining access to the object,
            //and only if needed upgrade this to a write-lock.
            Lock lock = null;
            try
            {
                lock = m_readWriteLock.readLock();
                lock.lock();

                cachedPermissions = m_userCache.get(id.getUserName());

                // Read-lock fast path: a present, unexpired entry is returned without ever taking
                // the write lock.
                if (cachedPermissions == null || cachedPermissions.hasExpired(m_timeToLive))
                {
                    // A read lock cannot be upgraded in place, so it is released first; for a
                    // moment no lock is held, and another thread may fill or refresh the entry
                    // meanwhile.
                    lock.unlock();
                    lock = m_readWriteLock.writeLock();
                    lock.lock();
                    // double checked pattern because lock gap from read-lock to write-lock might allow
                    // other thread to write that user binder.
                    cachedPermissions = m_userCache.get(id.getUserName());

                    // Checked again under the write lock so that only one of the threads racing on
                    // the same expired user makes the remote call.
                    if (cachedPermissions == null || cachedPermissions.hasExpired(m_timeToLive))
                    {
                        //get access to permissions
                        cachedPermissions = getServiceCallUtils().getUserPermissions(getIdcClient(), id.getUserContext(), trace);
                        if (cachedPermissions.getBinder() == null)
                        {
                            // A binder-less result drops any stale entry, so the next call fetches
                            // again rather than serving old permissions; the binder-less holder is
                            // still returned, giving null.
                            removePermissions(id);
                        }
                        else
                        {
                            //store the data retrieval result
                            putPermissions(id, cachedPermissions);
                        }
                    }
                }
            }
            finally
            {
                // The lock variable always names whichever lock is held at the moment, read or
                // write, so this single unlock frees it.
                if (lock != null)
                {
                    lock.unlock();
                }
            }
            if (m_log.isLogEnabled(ILog.Level.TRACE))
            {
                m_log.log(String.format("Returning permissions for %s from cache %s (inserted at %d)",
                    id.getUserName(), m_cacheBucketName, cachedPermissions.getBinderFetchTime()), ILog.Level.TRACE);
            }
            // Called after the lock is released; the holder object is kept in a local, so a
            // concurrent eviction does not affect this return.
            return cachedPermissions.getBinder();
        }
        return null;
    }

    /**
     * internal method to mutate the permissions cache.
     */
    protected void putPermissions(CacheId id, CachedDataBinder permissions)
    {
        //add additional permissions by account
        m_userCache.put(id.getUserName(), permissions);
        if ( m_log.isLogEnabled(ILog.Level.TRACE))
        {
            m_log.log(String.format("Added permissions for %s to cache %s at %d",
                id.getUserName(), m_cacheBucketName, permissions.getBinderFetchTime()), ILog.Level.TRACE);
        }
    }

    /**
     * internal method to mutate the permissions cache.
     */
    protected CachedDataBinder removePermissions(CacheId id)
    {
        CachedDataBinder binder = m_userCache.remove(id.getUserName());
        if ( binder != null && m_log.isLogEnabled(ILog.Level.TRACE))
        {
            m_log.log(String.format("Removed permissions inserted at %d for %s from cache %s",
                binder.getBinderFetchTime(), id.getUserName(), m_cacheBucketName), ILog.Level.TRACE);
        }
        return binder;
    }
}
