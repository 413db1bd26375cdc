package oracle.stellent.ridc.auth.impl;

/**
 * A user name and the id of the application key the web-service login sends instead of a password.
 */
public class AppIdClientCredentials extends UserNameOnlyCredentials {
    private final String m_appId;

    /**
     * @param userName the user name
     * @param appId the application key id
     */
    public AppIdClientCredentials(String userName, String appId) {
        // The key id is kept apart from the password, so this type is not a
        // Credentials.BasicCredentials.
        super(userName);
        m_appId = appId;
    }

    /**
     * Returns the application key id.
     *
     * @return the application key id
     */
    public String getAppId() {
        return m_appId;
    }
}
