package oracle.stellent.ridc.convenience.usersecurity;

import oracle.stellent.ridc.IdcContext;

/**
 * Identifies a user's entry in an IUserSecurityCache: the user name the server answered with and
 * the context used to fetch the user's permissions again when the entry has expired.
 */
public class CacheId {
    /**
     * No equals or hashCode is overridden, so two CacheId objects with the same name are not equal
     * as objects.
     */
    private final String m_userName;
    private final IdcContext m_userContext;

    /**
     * @param userName the user name the server reported for the context
     * @param userContext the context the user's requests are sent with
     */
    public CacheId(String userName, IdcContext userContext) {
        m_userName = userName;
        // The context is stored as passed in, not copied, so later changes to it show up when
        // permissions are fetched again.
        m_userContext = userContext;
    }

    /**
     * Returns the user name, the key of the user's cache entry.
     *
     * @return the user name
     */
    public String getUserName() {
        return m_userName;
    }

    /**
     * Returns the context the user's permissions are fetched with.
     *
     * @return the user context
     */
    public IdcContext getUserContext() {
        return m_userContext;
    }
}
