/*
 * Parses a document's ACL metadata fields into user, alias and role privilege bitmasks for
 * AccessResolverAcl. The comma-separated lists are stored as read, with blank values normalized to
 * null, and parsed again on each lookup. Entries are kept only if they carry their list's prefix
 * character (& for users, @ for aliases, : for roles) and are written as a name followed by
 * permission letters in parentheses. The role list is read only when the environment enables ACL
 * roles.
 */
package oracle.stellent.ridc.convenience.usersecurity.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.model.DataObject;

public class AclListInfo {
    private CSEnvCache m_envCache = null;
    private String m_userList = null;
    private String m_aliasList = null;
    private String m_roleList = null;
    /**
     * Separates an empty role list from one never read because roles are disabled;
     * isAclListChecked needs both facts.
     */
    private boolean m_roleListInUse = false;

    public AclListInfo(CSEnvCache envCache, DataObject docInfo, ITrace trace) throws IdcClientException {
        m_envCache = envCache;
        m_userList = normalizeString(docInfo.get("xClbraUserList"));
        m_aliasList = normalizeString(docInfo.get("xClbraAliasList"));
        if(m_envCache.isUsingAclRoles(trace)) {
            m_roleList = normalizeString(docInfo.get("xClbraRoleList"));
            m_roleListInUse = true;
        }
    }

    public boolean isAclListChecked(ITrace trace) throws IdcClientException {
        boolean result = true;
        // False only when the 11g default ACL setting is on and every list in use is empty. When
        // that setting is off, a document with no lists still counts as checked.
        if(is11gDefault(trace) && (m_userList == null) && (m_aliasList == null) && (!m_roleListInUse || (m_roleListInUse && (m_roleList == null))))
            result = false;
        if(trace != null) trace.addTrace(ITrace.Kind.acl, String.format("isAclListChecked() = %s", result));
        return result;
    }

    public int getUserListAccess(String username) {
        Integer access = getUserList().get(username);
        // Unlisted users get 0, not null, so callers can OR the result directly.
        return access == null ? 0 : access;
    }

    public int getAliasListAccess(String aliasname, ITrace trace) {
        int result = 0;
        Integer access = getAliasList().get(aliasname);
        // Zero and missing levels both give 0 and are left out of the trace.
        if (access != null && access != 0) {
            result = access;
            if(trace != null) trace.addTrace(ITrace.Kind.acl, String.format("Alias (@'%s') access = %s", aliasname, result));
        }

        return result;
    }

    public Set<String> getAliasNames() {
        // Each call parses the alias list afresh, so the returned set is separate from the map
        // built inside getAliasListAccess.
        return getAliasList().keySet();
    }

    public int getRoleListAccess(String rolename, ITrace trace) {
        int result = 0;
        Integer access = getRoleList().get(rolename);
        if (access != null && access != 0) {
            result = access;
            if(trace != null) trace.addTrace(ITrace.Kind.acl, String.format("Role (:'%s') access = %s", rolename, result));
        }

        return result;
    }

    /* private methods */
    private Map<String, Integer> getUserList() {
        Map<String, Integer> list = new HashMap<String, Integer>();
        if (m_userList != null) {
            // For example &jdoe(RW),@team(R) keeps only jdoe with level 3 here and ignores the
            // alias entry; a repeated name keeps its last level.
            for (String entry : m_userList.split(",")) {
                if (entry.startsWith("&")) {
                    list.put(getName(entry), getAccessLevel(this, entry));
                }
            }
        }
        return list;
    }

    private Map<String, Integer> getAliasList() {
        Map<String, Integer> list = new HashMap<String, Integer>();
        if (m_aliasList != null) {
            for (String entry : m_aliasList.split(",")) {
                if (entry.startsWith("@")) {
                    list.put(getName(entry), getAccessLevel(this, entry));
                }
            }
        }
        return list;
    }

    private Map<String, Integer> getRoleList() {
        Map<String, Integer> list = new HashMap<String, Integer>();
        if (m_roleList != null) {
            for (String entry : m_roleList.split(",")) {
                if (entry.startsWith(":")) {
                    list.put(getName(entry), getAccessLevel(this, entry));
                }
            }
        }
        return list;
    }

    private String getName(String entry) {
        int end = entry.indexOf("(");
        // Takes the text between the prefix character and the first '('; for &jdoe(RW) that is
        // jdoe.
        return entry.substring(1, end);
    }

    private String getPermissions(String entry) {
        int start = entry.indexOf("(");
        int end = entry.indexOf(")");
        return entry.substring(start + 1, end);
    }

    public static Integer getAccessLevel(AclListInfo aclListInfo, String entry) {
        Integer level = null;
        String access = aclListInfo.getPermissions(entry);
        if(access != null) {
            access = access.toUpperCase();
            // Letters are matched case-insensitively anywhere inside the parentheses: rwa gives
            // 1|2|8 = 11, and other letters add nothing.
            level = 0;
            // read = 1, write = 2, delete = 4, admin = 8
            if (access.contains("R")) level |= 1;
            if (access.contains("W")) level |= 2;
            if (access.contains("D")) level |= 4;
            if (access.contains("A")) level |= 8;
        }
        return level;
    }

    private boolean is11gDefault(ITrace trace) throws IdcClientException {
        if(m_envCache.isUsing11gDefaultAcl(trace)) return true;
        return false;
    }

    private String normalizeString(String info) {
        String list = info;
        // Whitespace-only values become null, so the emptiness checks treat them like absent
        // fields.
        if(list != null && list.trim().isEmpty())
            list = null;
        return list;
    }
}
