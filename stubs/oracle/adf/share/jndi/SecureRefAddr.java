// Stand-in for the host application framework's reference address for secrets, which no registry
// serves; this one keeps its String content as it is.
package oracle.adf.share.jndi;

import javax.naming.RefAddr;

/**
 * A reference address whose content is a secret String, such as a password.
 */
public class SecureRefAddr extends RefAddr {
    private static final long serialVersionUID = 1L;

    private final String m_content;

    /**
     * Creates the address.
     *
     * @param addrType the address type
     * @param content the secret
     */
    public SecureRefAddr(String addrType, String content) {
        super(addrType);
        m_content = content;
    }

    /**
     * Returns the secret.
     *
     * @return the String content
     */
    public Object getContent() {
        return m_content;
    }
}
