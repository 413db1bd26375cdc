package oracle.stellent.ridc.auth.impl;

import oracle.stellent.ridc.auth.Credentials;

/**
 * A user name and a password.
 */
public class BasicCredentials extends UserNameOnlyCredentials implements Credentials.BasicCredentials {
    private final String m_password;

    /**
     * @param userName the user name
     * @param password the password
     */
    public BasicCredentials(String userName, String password) {
        super(userName);
        m_password = password;
    }

    /**
     * Implements the nested Credentials.BasicCredentials, so callers that test for that interface
     * get this password.
     */
    public String getPassword() {
        return m_password;
    }
}
