/*
 * Computes a user's access level for a document from the accounts the user holds. The environment
 * cache first decides whether accounts are in use. When they are, the user's DocumentAccounts
 * result set becomes an account-to-privilege map, which is matched by prefix against the
 * document's dDocAccount, with the special #all and #none entries as fallbacks. A null result
 * means this resolver does not apply, either because accounts are off or because an input was
 * missing.
 */
package oracle.stellent.ridc.convenience.usersecurity.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.convenience.usersecurity.IAccessResolver;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataResultSetRow;

public class AccessResolverAccounts implements IAccessResolver {
    protected CSEnvCache m_csEnvCache = null;

    public AccessResolverAccounts (CSEnvCache csEnvCache) {
        m_csEnvCache = csEnvCache;
    }

    @Override
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder) {
        // Delegates with no trace; any IdcClientException from the environment check is swallowed
        // and reported as null, the same as not applicable.
        try {
            return resolveAccessLevel(docInfo, userBinder, null);
        }
        catch (IdcClientException e) {
        }
        return null;
    }

    @Override
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder, ITrace trace) throws IdcClientException {
        Integer access = null;

        if(m_csEnvCache.isUsingAccounts(trace) && docInfo != null && userBinder != null) {
            String docAccount = docInfo.get("dDocAccount");

            if (trace != null)
                trace.addTraceStartSection(ITrace.Kind.account,String.format("resolveAccessLevel() in AccessResolverAccounts"));

            // Built before the empty-account check because both branches read it; a non-numeric
            // privilege in any row makes Integer.parseInt throw.
            Map<String, Integer> accountAccess = getUserAccountAccessLevels(userBinder.getResultSet("DocumentAccounts"));
            if(docAccount != null && docAccount.length() != 0) {
                if (trace != null)
                    trace.addTrace(ITrace.Kind.account, String.format("docInfo: dDocAccount='%s'", docAccount));

                for (Map.Entry<String, Integer> acctKey : accountAccess.entrySet()) {
                    String key = acctKey.getKey();
                    // Plain string prefix match: every user account name that starts the document
                    // account contributes, and their privileges are ORed, so user accounts proj=1
                    // and proj/a=3 against dDocAccount proj/a/b give 1|3 = 3.
                    if (docAccount.startsWith(key)) {
                        if (access == null) {
                            if(trace != null)
                                trace.addTrace(ITrace.Kind.account, String.format("userInfo: %s='%s'",acctKey.getKey(), acctKey.getValue()));
                            access = acctKey.getValue();
                        }
                        else {
                            if(trace != null)
                                trace.addTrace(ITrace.Kind.account, String.format("userInfo: %s='%s'",acctKey.getKey(), acctKey.getValue()));
                            access |= acctKey.getValue();
                        }
                    }
                }

                // #all is consulted only when no user account prefixed the document account; if it
                // is absent too the result becomes 0, meaning no access rather than not
                // applicable.
                if (access == null) {
                    access= accountAccess.get("#all");
                    if(trace != null)
                        trace.addTrace(ITrace.Kind.account, String.format("userInfo: #all='%s'", access));
                }

                if(access == null) {
                    if(trace != null)
                        trace.addTrace(ITrace.Kind.account, "userInfo: no access");
                    access = 0;
                }
            }
            else {
                // A document with no account takes the #none privilege, which stays null if the
                // user has no such row.
                access = accountAccess.get("#none");
                if(trace != null)
                    trace.addTrace(ITrace.Kind.account, String.format("userInfo: #none='%s'", access));
            }
            if (trace != null) trace.addTraceEndSection();
            return access;
        }

        return null;
    }

    public void clearCache() {
        m_csEnvCache.clearCache();
    }

    // private methods
    private Map<String, Integer> getUserAccountAccessLevels(DataResultSet accounts) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<DataObject> aRows = accounts.getRows();
        for (int row = 0; row < aRows.size(); row++) {
            DataResultSetRow acct = (DataResultSetRow)aRows.get(row);
            // A later row with the same account name overwrites an earlier one.
            map.put(acct.get("dDocAccount"), Integer.parseInt(acct.get("privilege")));
        }
        return map;
    }
}
