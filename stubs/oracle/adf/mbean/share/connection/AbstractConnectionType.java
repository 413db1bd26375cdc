// Stand-in for the host application framework's base class of connection types that can be
// managed over JMX, which no registry serves.
package oracle.adf.mbean.share.connection;

import oracle.adf.share.connection.ConnectionType;

/**
 * Base of connection types whose connections the host manages through an MBean.
 */
public abstract class AbstractConnectionType implements ConnectionType {
    /**
     * Returns the name of the MBean interface the host uses for connections of this type.
     *
     * @return the interface name
     */
    public abstract String getADFConnectionsChildMBeanImplementor();
}
