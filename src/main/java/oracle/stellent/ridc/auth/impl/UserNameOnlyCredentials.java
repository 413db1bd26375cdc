package oracle.stellent.ridc.auth.impl;

import oracle.stellent.ridc.auth.Credentials;

/**
 * Credentials that carry a user name alone, for servers that trust the client.
 */
public class UserNameOnlyCredentials implements Credentials {
    private final String m_userName;

    /**
     * @param userName the user name
     */
    public UserNameOnlyCredentials(String userName) {
        // Stored as given; a null name is not rejected here.
        m_userName = userName;
    }

    public String getUserName() {
        return m_userName;
    }
}
