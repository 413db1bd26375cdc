// Stand-in for the host application framework's connection type interface, which no registry
// serves: how a kind of connection describes itself to the host.
package oracle.adf.share.connection;

import java.util.Locale;

import javax.naming.Referenceable;

/**
 * Describes a kind of connection kept in the host's connections context.
 */
public interface ConnectionType {
    /**
     * Returns the id of this kind of connection.
     *
     * @return the id
     */
    String getId();

    /**
     * Returns the name shown for this kind of connection.
     *
     * @param locale the locale
     * @return the name
     */
    String getDisplayName(Locale locale);

    /**
     * Returns the description of this kind of connection.
     *
     * @param locale the locale
     * @return the description
     */
    String getDescription(Locale locale);

    /**
     * Tells whether the named class is this kind of connection.
     *
     * @param connectionClsName the class name
     * @return true if it is
     */
    boolean isInstanceOf(String connectionClsName);

    /**
     * Tells whether the class is this kind of connection.
     *
     * @param connectionCls the class
     * @return true if it is
     */
    boolean isInstanceOf(Class<?> connectionCls);

    /**
     * Tells whether the connection is of this kind.
     *
     * @param connection the connection
     * @return true if it is
     */
    boolean isInstanceOf(Referenceable connection);
}
