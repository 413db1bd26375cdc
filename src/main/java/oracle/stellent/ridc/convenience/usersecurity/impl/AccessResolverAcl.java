/*
 * Computes ACL-based access for a document by ORing the explicit user entry, every alias the user
 * belongs to, and the user's roles. The work runs only when the environment cache reports ACLs in
 * use, the document's security group is a special auth group, and the document's ACL lists count
 * as checked; failing any of these returns null. Alias membership comes from an AliasCache fetched
 * with the superuser context. Roles come from the user's own UserAttribInfo, parsed into the
 * shared m_attribMap field that getUserRoles then reads.
 */
package oracle.stellent.ridc.convenience.usersecurity.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.convenience.usersecurity.IAccessResolver;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

public class AccessResolverAcl implements IAccessResolver {
    protected CSEnvCache m_csEnvCache = null;
    protected AliasCache m_aliasCache = null;
    protected CachedDataBinder m_aliasBinder;
    protected IdcContext m_superuser;
    /**
     * Attribute type to name-to-privilege map for the most recently parsed user; it is rebuilt on
     * every parseUserAttribInfo call and shared by all calls on this instance.
     */
    protected Map<String, Map<String, Integer>> m_attribMap = null;

    public AccessResolverAcl (CSEnvCache csEnvCache, long timeToLive, IdcContext superuser) {
        m_csEnvCache = csEnvCache;
        m_aliasCache = new AliasCache(csEnvCache, timeToLive, superuser);
        m_superuser = superuser;
    }

    @Override
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder) {
        try {
            // Trace-free form; an IdcClientException, such as one for a missing UserAttribInfo
            // result set, is swallowed and reported as null.
            return resolveAccessLevel(docInfo, userBinder, null);
        }
        catch (IdcClientException e) {
        }
        return null;
    }

    @Override
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder, ITrace trace) throws IdcClientException {
        Integer access = null;
        if(m_csEnvCache.isUsingAcl(trace) && docInfo != null && userBinder != null) {
            String user = m_csEnvCache.getServiceCallUtils().getUser(userBinder);
            // Without a user name the level cannot be resolved, so null is returned before any
            // trace section is opened.
            if(user == null || user.length() < 1)
                return access;

            if (trace != null) {
                trace.addTraceStartSection(ITrace.Kind.acl,String.format("resolveAccessLevel() in AccessResolverAcl"));
            }

            // Each early return closes the section opened just above, keeping start and end
            // sections paired.
            if(!m_csEnvCache.isInSpecialAuthGroups(docInfo.get("dSecurityGroup"), trace)) {
                if (trace != null) trace.addTraceEndSection();
                return access;
            }

            AclListInfo listInfo = new AclListInfo(m_csEnvCache, docInfo, trace);
            if(!listInfo.isAclListChecked(trace)) {
                if (trace != null) trace.addTraceEndSection();
                return access;
            }

            // Must run before getUserRoles, which reads the m_attribMap filled in here.
            parseUserAttribInfo(userBinder, trace);
            // Starts from the explicit user entry, which is 0 when absent, so the ORs below begin
            // from a number.
            access = listInfo.getUserListAccess(user);
            if(trace != null) {
                trace.addTrace(ITrace.Kind.acl, String.format("User (&'%s') access = %s", user, access));
            }

            Set<String> aliases = listInfo.getAliasNames();
            // Each alias named in the document's alias list is tested for membership, and a member
            // alias adds its bits; for example user R (1) plus a member alias with RW (3) gives 3.
            for (String aliasName : aliases) {
                if(m_aliasCache.isUserInAlias(user, aliasName))
                    access |= listInfo.getAliasListAccess(aliasName, trace);
            }

            Set<String> userRoles = getUserRoles();
            // Every role name in the user's attributes is looked up in the document's role list,
            // and roles absent there add 0; the privilege values stored with the roles in the user
            // attributes are not used here.
            for (String roleName :userRoles) {
                access |= listInfo.getRoleListAccess(roleName, trace);
            }

            if(trace != null) {
                trace.addTrace(ITrace.Kind.acl, String.format("ACL access = %s", access));
                trace.addTraceEndSection();
            }
        }
        else {
            if(docInfo == null && trace != null) {
                trace.addTrace(ITrace.Kind.error, " docInfo passed to resolveAccessLevel() is null");
            }

            if(userBinder == null && trace != null) {
                trace.addTrace(ITrace.Kind.error, "userBinder passed to resolveAccessLevel() is null");
            }

        }
        return access;
    }

    public void clearCache() {
        m_csEnvCache.clearCache();
        m_aliasCache.clearCache();
        m_aliasBinder = null;
    }

    /**
     * Returns the role map's key set, or an empty set when attributes were not parsed or hold no
     * role entries.
     */
    private Set<String> getUserRoles() {
        Set<String> roles = new HashSet<String>();
        if(m_attribMap != null) {
            Map<String, Integer> roleMap = m_attribMap.get("role");
            if(roleMap != null)
                roles = roleMap.keySet();

        }
        return roles;
    }

    private void parseUserAttribInfo(DataBinder userBinder, ITrace trace) throws IdcClientException {
        m_attribMap = new HashMap<String, Map<String, Integer>>();
        String user = m_csEnvCache.getServiceCallUtils().getUser(userBinder);
        if(user == null || user.length() < 1)
            return;

        DataResultSet userAttribs = userBinder.getResultSet("UserAttribInfo");

        // A missing result set is an error rather than no access. With a trace, the whole binder
        // is serialized as UTF-8 HDA text into the trace before throwing, and a serialization
        // failure leaves the placeholder text instead.
        if (userAttribs == null) {
            if(trace != null) {
                HdaBinderSerializer serializer = new HdaBinderSerializer("UTF-8", new DataFactoryImpl());
                String binder = "cannot get binder";
                try {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    serializer.serializeBinder(bout, userBinder);
                    binder = bout.toString();
                }
                catch (IOException e) {
                }
                trace.addTrace(ITrace.Kind.acl, String.format("UserAttribInfo resultset missing in binder\n%s", binder));
            }
            throw new IdcClientException("ResultSet UserAttribInfo not found");
        }

        for(DataObject row:userAttribs.getRows()) {
            // Only rows for this user count; if several rows match, their triples are merged into
            // the same map.
            if(user.equals(row.get("dUserName"))) {
                String attribs = row.get("AttributeInfo");
                // A matching row without AttributeInfo ends parsing, so later rows are not
                // examined.
                if(attribs == null)
                    return;
                // AttributeInfo is a flat list of type,name,access triples
                int cnt = 0;
                String type = "";
                String name = "";
                String access = "";
                // For example role,contributor,15,account,prj,3 yields role -> {contributor=15}
                // and account -> {prj=3}. A trailing incomplete triple is dropped, and a
                // non-numeric third token makes Integer.valueOf throw.
                String[] myAttribs = attribs.split(",");
                for (String token : myAttribs) {
                    switch (cnt) {
                        case 0:
                            type = token;
                            break;
                        case 1:
                            name = token;
                            break;
                        case 2:
                            access = token;
                            if(!m_attribMap.containsKey(type)) {
                                m_attribMap.put(type, new HashMap<String, Integer>());
                            }
                            Map<String, Integer> namedAccess = m_attribMap.get(type);
                            namedAccess.put(name, Integer.valueOf(access));
                            break;
                    }
                    cnt++;
                    // Cycles the position through 0, 1 and 2, so every third token completes a
                    // triple.
                    cnt %= 3;
                }
            }
        }
    }
}
