/*
 * Describes the IDC connection type to the ADF connection framework. It gives a fixed id and
 * display name, a description, tests for whether a class name, class or object is an
 * IdcConnection, and the MBean interface that manages such connections.
 */
package oracle.stellent.ridc.convenience.adf.mbeans;

import java.util.Locale;

import javax.naming.Referenceable;

import oracle.adf.mbean.share.connection.AbstractConnectionType;
import oracle.adf.share.connection.ConnectionType;

/**
 * The IdcConnectionType easily describes an IdcConnection.
 */
public class IdcConnectionType extends AbstractConnectionType implements
        ConnectionType
{
  public static final String CONN_ID = "IDC";
  public static final Class CONNECTION_CLASS = IdcConnection.class;

  public String getId()
  {
    return CONN_ID;
  }

  public String getDisplayName(Locale locale)
  {
    // The display name is the id for every locale.
    return CONN_ID;
  }

  public String getDescription(Locale locale)
  {
    return "IDC Connection";
  }

  public boolean isInstanceOf(String connectionClsName)
  {
    // Exact name match, so the names of subclasses do not match.
    return IdcConnection.class.getName().equals(connectionClsName);
  }

  public boolean isInstanceOf(Class connectionCls)
  {
    // Class equality, so a subclass of IdcConnection does not match, unlike the instanceof test
    // below.
    return CONNECTION_CLASS.equals(connectionCls);
  }

  public boolean isInstanceOf(Referenceable connection)
  {
    return connection instanceof IdcConnection;
  }

  public String getADFConnectionsChildMBeanImplementor()
  {
    // Returns the interface, not IdcConnectionMXBeanImpl, as the child MBean implementor name.
    return IdcConnectionMXBean.class.getCanonicalName();
  }
}
