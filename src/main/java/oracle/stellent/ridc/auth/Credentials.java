package oracle.stellent.ridc.auth;

/**
 * The identity a request is sent as.
 */
public interface Credentials {
    /**
     * Returns the user name.
     *
     * @return the user name
     */
    public String getUserName();

    /**
     * Credentials made of a user name and a password.
     */
    public interface BasicCredentials extends Credentials {
        /**
         * Returns the password.
         *
         * @return the password
         */
        public String getPassword();
    }
}
