package oracle.stellent.ridc.convenience.usersecurity;

/**
 * Records the steps of an access check, in nested sections, so a caller can see why a user got
 * the access he got.
 */
public interface ITrace {
    /**
     * What a section or line is about.
     */
    public enum Kind {
        /**
         * Trace writes each Kind before its message, so renaming a constant changes the recorded
         * text. ServiceCallUtils marks refusals with error, and CSEnvCache uses acl for the
         * special auth group check and none for the flags.
         */
        none,
        account,
        acl,
        group,
        error };

    /**
     * Opens a section; the lines and sections added until its end are nested in it.
     *
     * @param kind what the section is about
     * @param message the section's title
     */
    public void addTraceStartSection(Kind kind, String message);

    /**
     * Adds a line to the open section.
     *
     * @param kind what the line is about
     * @param message the line
     */
    public void addTrace(Kind kind, String message);

    /**
     * Closes the open section.
     */
    public void addTraceEndSection();

    /**
     * Closes the open section with the access level it computed.
     *
     * @param access the access level
     */
    public void addTraceEndSection(int access);

    /**
     * Closes the open section with the result of an admin check.
     *
     * @param isAdmin the result
     * @param adminType the kind of admin right checked
     */
    public void addTraceEndSection(boolean isAdmin, IUserSecurityCache.AdminType adminType);
}
