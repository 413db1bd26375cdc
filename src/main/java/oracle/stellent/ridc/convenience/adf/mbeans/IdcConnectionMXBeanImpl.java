/*
 * Exposes an IdcConnection through JMX as an MXBean that can also send notifications. Each
 * accessor forwards to the wrapped connection, mostly as a named string property, so the MBean
 * keeps no settings of its own beyond the connection name. updateRuntimeURL also sends an updated
 * notification whose source is the connection, numbered from a synchronized counter. The remaining
 * overrides fill in MBean metadata: the notification descriptor, the MBean description, and
 * parameter names and texts for the three operations that take arguments.
 */
package oracle.stellent.ridc.convenience.adf.mbeans;

import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.StandardEmitterMBean;
import javax.naming.Reference;

/**
 * The IdcConnection MBean.
 *
 * This MBean is built upon the IdcConnection bean.
 */
public class IdcConnectionMXBeanImpl extends StandardEmitterMBean implements IdcConnectionMXBean
{
  /**
   * Notification type sent by updateRuntimeURL and the only type listed in getNotificationInfo.
   */
  public static final String NOTIF_TYPE_UPDATED =
          "oracle.stellent.ridc.mbean.ridcconnection.type.updated";
  /**
   * Next notification sequence number; it starts at zero and only getNextSeqNumber advances it.
   */
  private long seqNumber;

  private IdcConnection connection;
  private String connectionName;

  public IdcConnectionMXBeanImpl(String connectionName, Reference reference)
        throws NotCompliantMBeanException
  {
    // IdcConnectionMXBean is the management interface and the MXBean flag is set, so only its
    // methods are exposed; public methods outside it, such as getReference and getConnection, are
    // not. The broadcaster is created without notification info, which getMBeanInfo makes up for.
    super(IdcConnectionMXBean.class, true, new NotificationBroadcasterSupport());
    this.connectionName = connectionName;
    // Every accessor below reads and writes this connection, built from the naming reference.
    connection = new IdcConnection(connectionName, reference);
  }

  @Override
  public MBeanInfo getMBeanInfo()
  {
    // Rebuilds the info from the superclass values but swaps in this class's notification
    // descriptor, so JMX clients see the updated type advertised.
    MBeanInfo mbinfo = super.getMBeanInfo();
    return new MBeanInfo(mbinfo.getClassName(), mbinfo.getDescription(),
                         mbinfo.getAttributes(), mbinfo.getConstructors(),
                         mbinfo.getOperations(), getNotificationInfo());
  }

  public Reference getReference() throws Exception
  {
    return connection.getReference();
  }

  public int getTimeout()
  {
    // The timeout attribute maps to the connection's socket timeout.
    return connection.getSocketTimeout();
  }

  public void setTimeout(int aTimeout)
  {
    connection.setSocketTimeout(aTimeout);
  }

  public String getKeystoreFile()
  {
    return connection.getProperty("sslKeystoreFile");
  }

  public void setKeystoreFile(String aKeystoreFile)
  {
    connection.setProperty("sslKeystoreFile", aKeystoreFile);
  }

  public void setKeystorePassword(String aKeystorePassword)
  {
    // The interface offers no getter for passwords, so this attribute is set-only.
    connection.setProperty("sslKeystorePassword", aKeystorePassword);
  }

  public String getKeystoreAlias()
  {
    return connection.getProperty("sslKeystoreAlias");
  }

  public void setKeystoreAlias(String aKeystoreAlias)
  {
    connection.setProperty("sslKeystoreAlias", aKeystoreAlias);
  }

  public void setKeystoreAliasPassword(String aKeystoreAliasPassword)
  {
    connection.setProperty("sslKeystoreAliasPassword", aKeystoreAliasPassword);
  }

  public String getDesigntimeURL()
  {
    // The design-time URL is stored under idcServerURL and is read-only here, while the runtime
    // URL below uses connectionUrl.
    return connection.getProperty("idcServerURL");
  }

  public String getRuntimeURL()
  {
    // Read-only as an attribute; updateRuntimeURL writes it and announces the change.
    return connection.getProperty("connectionUrl");
  }

  public String getTrustManagerFile()
  {
    return connection.getProperty("sslTrustManagerFile");
  }

  public void setTrustManagerFile(String aTrustManagerFile)
  {
    connection.setProperty("sslTrustManagerFile", aTrustManagerFile);
  }

  public void setTrustManagerPassword(String aTrustManagerPassword)
  {
    connection.setProperty("sslTrustManagerPassword", aTrustManagerPassword);
  }

  public String getClientSecurityPolicy()
  {
    return connection.getProperty("clientSecurityPolicy");
  }

  public void setClientSecurityPolicy(String policy)
  {
    connection.setProperty("clientSecurityPolicy", policy);
  }

  public String getCsfKey()
  {
    return connection.getProperty("csfKey");
  }

  public void setCsfKey(String csfKey)
  {
    connection.setProperty("csfKey", csfKey);
  }

  public String getConnectionType()
  {
    // Fixed type id, shared with IdcConnectionType.
    return IdcConnectionType.CONN_ID;
  }

  public String getConnectionName()
  {
    return connectionName;
  }

  public void setProperty(String key, String value)
  {
    // Writes straight to the connection without sending a notification, unlike updateRuntimeURL.
    connection.setProperty(key, value);
  }

  public String getProperty(String key)
  {
    return connection.getProperty(key);
  }

  public IdcConnection getConnection()
  {
    return connection;
  }

  public void updateRuntimeURL(String aRuntimeURL)
  {
    // The property is set before the notification goes out, so a listener that reads the source
    // connection already sees the new URL.
    connection.setProperty("connectionUrl", aRuntimeURL);
    Notification notification = new Notification(NOTIF_TYPE_UPDATED,
                                                 connection, getNextSeqNumber(),
                                                 "runtime url updated");
    sendNotification(notification);
  }

  @Override
  public MBeanNotificationInfo[] getNotificationInfo()
  {
    // One descriptor covers the single updated type, which is carried in a plain Notification.
    return new MBeanNotificationInfo[] {
      new MBeanNotificationInfo(new String[] { NOTIF_TYPE_UPDATED },
        Notification.class.getName(), "User Credentials Change Notification")};
  }

  private synchronized long getNextSeqNumber()
  {
    // Post-increment hands out the current value, so the first update is numbered 0 and the next
    // 1; synchronization keeps concurrent JMX calls from getting the same number.
    return seqNumber++;
  }

  // -- Override methods for dynamic MBean docs.
  @Override
  protected String getDescription(MBeanInfo info)
  {
    return "This MBean utilizes the IdcConnection bean to facilitate runtime " +
           " changes to Content Server connection properties.";
  }

  /**
   * Names the parameters of the three operations that take arguments, by zero-based position; for
   * example, position 1 of setProperty becomes value. Any other operation or position returns
   * null.
   */
  @Override
  protected String getParameterName(MBeanOperationInfo op,
                                    MBeanParameterInfo param, int sequence)
  {
    if (op.getName().equals("updateRuntimeURL"))
    {
      switch (sequence)
      {
        case 0:
          return "runtimeURL";
        default:
          return null;
      }
    }
    else if (op.getName().equals("setProperty"))
    {
      switch (sequence)
      {
        case 0:
          return "key";
        case 1:
          return "value";
        default:
          return null;
      }
    }
    else if (op.getName().equals("getProperty"))
    {
      switch (sequence)
      {
        case 0:
          return "key";
        default:
          return null;
      }
    }
    return null;
  }

  /**
   * Supplies help text for the same parameters, matched by operation name and position as in
   * getParameterName.
   */
  @Override
  protected String getDescription(MBeanOperationInfo op,
                                  MBeanParameterInfo param, int sequence)
  {
    if (op.getName().equals("updateRuntimeURL"))
    {
      switch (sequence)
      {
        case 0:
          return "IDC Connection Runtime URL (i.e. idc://myserver.example:4444).";
        default:
          return null;
      }
    }
    else if (op.getName().equals("setProperty"))
    {
      switch (sequence)
      {
        case 0:
          return "Arbitrary connection property key.";
        case 1:
          return "Arbitrary connection property value.";
        default:
          return null;
      }
    }
    else if (op.getName().equals("getProperty"))
    {
      switch (sequence)
      {
        case 0:
          return "Arbitrary connection property key.";
        default:
          return null;
      }
    }
    return null;
  }

  /**
   * Describes the three operations by name; any other operation gets a null description.
   */
  @Override
  protected String getDescription(MBeanOperationInfo info)
  {
    String description = null;

    if (info.getName().equals("updateRuntimeURL"))
    {
      description = "Update the runtime IDC Connection URL.";
    }
    else if (info.getName().equals("setProperty"))
    {
      description = "Set an arbitrary connection property's value.";
    }
    else if (info.getName().equals("getProperty"))
    {
      description = "Get an arbitrary connection property's value.";
    }
    return description;
  }
}
