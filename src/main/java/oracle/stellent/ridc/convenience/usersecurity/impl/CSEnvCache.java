package oracle.stellent.ridc.convenience.usersecurity.impl;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.util.StringTools;
import oracle.stellent.ridc.convenience.usersecurity.IServiceCallUtils;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.model.DataBinder;

/**
 * Keeps the server's security settings for a time to live and answers from them. The settings are
 * the locals UseAccounts, UseAcl, UseAclRoles and Use11gDefaultAcl (1 or 0) and SpecialAuthGroups
 * (a comma list of security groups whose documents have ACLs). One instance is meant to be shared
 * by the resolvers of a cache; it is threadsafe.
 */
public class CSEnvCache {
    protected IdcClient m_idcClient;
    protected IdcContext m_userContext;
    protected long m_timeToLive;
    /**
     * Every server call of this cache goes through this instance; getServiceCallUtils returns this
     * same object.
     */
    protected IServiceCallUtils m_serviceCallUtils = new ServiceCallUtils();
    /**
     * Null until the first question and after clearCache. It is read and written only inside
     * synchronized methods, so it is guarded by this object's lock.
     */
    protected CachedDataBinder m_settings = null;

    /**
     * @param idcClient the client the settings, and the aliases of an AccessResolverAcl, are fetched with
     * @param userContext the user the settings are fetched as
     * @param timeToLive how long fetched settings are used, in milliseconds; zero or less keeps them
     */
    public CSEnvCache(IdcClient idcClient, IdcContext userContext, long timeToLive) {
        m_idcClient = idcClient;
        m_userContext = userContext;
        m_timeToLive = timeToLive;
    }

    public IdcClient getIdcClient() {
        return m_idcClient;
    }

    public IServiceCallUtils getServiceCallUtils() {
        return m_serviceCallUtils;
    }

    /**
     * Drops the settings, so the next question fetches them again.
     */
    public synchronized void clearCache() {
        m_settings = null;
    }

    /**
     * @param trace if non-null, the answer is recorded in it
     * @return true if documents have accounts
     * @throws IdcClientException if the settings can't be fetched
     */
    public boolean isUsingAccounts(ITrace trace) throws IdcClientException {
        return isSet("UseAccounts", trace);
    }

    /**
     * @param trace if non-null, the answer is recorded in it
     * @return true if documents in special auth groups have ACLs
     * @throws IdcClientException if the settings can't be fetched
     */
    public boolean isUsingAcl(ITrace trace) throws IdcClientException {
        return isSet("UseAcl", trace);
    }

    /**
     * @param trace if non-null, the answer is recorded in it
     * @return true if ACLs list roles as well as users and aliases
     * @throws IdcClientException if the settings can't be fetched
     */
    public boolean isUsingAclRoles(ITrace trace) throws IdcClientException {
        return isSet("UseAclRoles", trace);
    }

    /**
     * @param trace if non-null, the answer is recorded in it
     * @return true if a document whose ACL lists are all empty is not checked against its ACL
     * @throws IdcClientException if the settings can't be fetched
     */
    public boolean isUsing11gDefaultAcl(ITrace trace) throws IdcClientException {
        return isSet("Use11gDefaultAcl", trace);
    }

    /**
     * Returns true if the security group is one of the special auth groups, ignoring case.
     *
     * @param securityGroup the document's security group
     * @param trace if non-null, the answer is recorded in it
     * @return true if its documents have ACLs
     * @throws IdcClientException if the settings can't be fetched
     */
    public boolean isInSpecialAuthGroups(String securityGroup, ITrace trace) throws IdcClientException {
        boolean result = false;
        String groups = getSettings(trace).getLocal("SpecialAuthGroups");
        for (String group : StringTools.getListFromCsv(groups)) {
            // The comparison ignores case, so "Secure" matches "secure". A null securityGroup
            // never matches, because equalsIgnoreCase returns false for null.
            result |= group.equalsIgnoreCase(securityGroup);
        }
        if (trace != null) {
            trace.addTrace(ITrace.Kind.acl, String.format("isInSpecialAuthGroups('%s') = %s", securityGroup, result));
        }
        return result;
    }

    private boolean isSet(String name, ITrace trace) throws IdcClientException {
        // A missing flag, or one that is neither 1/0 nor true/false, counts as false. For example,
        // UseAcl=yes reads as false.
        boolean result = getSettings(trace).getLocalData().getBoolean(name, false);
        if (trace != null) {
            trace.addTrace(ITrace.Kind.none, String.format("%s = %s", name, result));
        }
        return result;
    }

    /**
     * Synchronized, so threads that find the settings expired at the same moment fetch them once.
     * The server call runs under the lock, so other questions wait for it.
     */
    private synchronized DataBinder getSettings(ITrace trace) throws IdcClientException {
        if (m_settings == null || m_settings.hasExpired(m_timeToLive)) {
            CachedDataBinder settings = m_serviceCallUtils.getSecuritySettings(m_idcClient, m_userContext, trace);
            // A refusal throws before m_settings is replaced. The old, expired settings stay, so
            // the next question tries the fetch again instead of using a refused answer.
            if (settings.getBinder() == null) {
                throw new IdcClientException("The server refused its security settings to " + m_userContext.getUser());
            }
            m_settings = settings;
        }
        return m_settings.getBinder();
    }
}
