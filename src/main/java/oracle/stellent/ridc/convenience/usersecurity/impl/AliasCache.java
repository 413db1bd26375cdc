/*
 * Caches which users belong to each alias, built from the AliasUserMap result set that the service
 * call utilities fetch with the superuser context. The fetched binder and the alias map are kept
 * together. Once the binder has expired under the configured time to live, the next lookup
 * refetches it and rebuilds the map. clearCache drops both, so the next lookup also refetches.
 */
package oracle.stellent.ridc.convenience.usersecurity.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataBinderImpl;

public class AliasCache {

    // Member variables
    protected Map<String, List<String>> m_aliasMap = null;
    protected long m_timeToLive = 0;
    protected IdcContext m_superuser = null;
    protected CachedDataBinder m_aliasesBinder = null;
    protected CSEnvCache m_csEnvCache = null;

    public AliasCache(CSEnvCache csEnvCache, long timeToLive, IdcContext superuser) {
        m_csEnvCache = csEnvCache;
        m_superuser = superuser;
        m_aliasMap = new HashMap<String, List<String>>();
        // A non-positive time to live leaves m_timeToLive at 0, which is the value hasExpired then
        // receives.
        if (timeToLive > 0) {
            m_timeToLive = timeToLive;
        }
    }

    public void clearCache() {
        m_aliasMap = null;
        m_aliasesBinder = null;
    }

    public boolean isUserInAlias(String userName, String aliasName) {
        try {
            // Trace-free form; a failure while fetching aliases counts as not a member.
            return isUserInAlias(userName, aliasName, null);
        }
        catch (IdcClientException e) {
        }
        return false;
    }

    public boolean isUserInAlias(String userName, String aliasName, ITrace trace) throws IdcClientException {
        boolean isAlias = false;
        // A null user or alias is never a member, and no fetch is made for it.
        if (userName == null || aliasName == null)
            return isAlias;

        Map<String, List<String>> aliases = getAliasMap(trace);

        if (!aliases.containsKey(aliasName))
            return isAlias;

        List<String> users = aliases.get(aliasName);
        if (users != null) {
            for (String user:users) {
                if (userName.equals(user)) {
                    isAlias = true;
                    break;
                }
            }
        }
        return isAlias;
    }

    // private methods
    private Map<String, List<String>> getAliasMap(ITrace trace) throws IdcClientException {
        // Reuses the map only while both the map and its binder exist and the binder has not
        // expired.
        if ((m_aliasMap != null) && (m_aliasesBinder != null) && (!m_aliasesBinder.hasExpired(m_timeToLive)))
            return m_aliasMap;

        // Fetched before the new map is created because getAliasesBinder may call clearCache,
        // which nulls m_aliasMap; in the reverse order this method would return null to
        // isUserInAlias.
        DataBinder binder = getAliasesBinder(trace);
        m_aliasMap = new HashMap<String, List<String>>();
        if(binder != null) {
            DataResultSet aliasRS = binder.getResultSet("AliasUserMap");
            if(aliasRS != null) {
                for(DataObject row:aliasRS.getRows()) {
                    String alias = row.get("dAlias");
                    String user = row.get("dUserName");

                    List<String> aliasUserList = m_aliasMap.get(alias);
                    if (aliasUserList == null) {
                        aliasUserList = new ArrayList<String>();
                        m_aliasMap.put(alias, aliasUserList);
                    }

                    // Duplicate rows add the same user twice, which does not change membership
                    // tests.
                    aliasUserList.add(user);
                }
            }
        }
        return m_aliasMap;
    }

    private DataBinder getAliasesBinder(ITrace trace) throws IdcClientException {
        DataBinder aliasesBinder = null;
        if (m_aliasesBinder == null || m_aliasesBinder.hasExpired(m_timeToLive)) {
            clearCache();
            m_aliasesBinder = m_csEnvCache.getServiceCallUtils().getAliasMap(m_csEnvCache.getIdcClient(), m_superuser, trace);
        }

        if (m_aliasesBinder != null) {
            aliasesBinder = m_aliasesBinder.getBinder();
        }

        // An empty binder is returned when nothing was fetched, so getAliasMap builds an empty map
        // instead of failing on null.
        if (aliasesBinder == null) {
            aliasesBinder = new DataBinderImpl();
        }

        return aliasesBinder;
    }
}
