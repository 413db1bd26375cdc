package oracle.stellent.ridc.convenience.adf.mbeans;

import java.lang.management.ManagementFactory;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.adf.share.ADFContext;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;

/**
 * Wrapper class for converting a given IdcConnection to an IdcConnectionMXBean
 * and registering it with the MBeanServer.
 */
public class IdcMBeanManager implements NotificationListener, NotificationFilter
{
  /**
   * The %s is filled with the application id given to register and unregister; both must pass the
   * same id.
   */
  public static final String RIDC_MBEAN_OBJECT_TYPE =
        "oracle.stellent.ridc:type=RIDCConnection,name=%s";
  public static final MBeanServer MBEANS_SERVER;
  protected final static String CONNECTION_XML = "META-INF/connections.xml";
  private ReadWriteLock lock = new ReentrantReadWriteLock(true);
  private static final ILog log = LogFactory.getLog(IdcMBeanManager.class);
  private static volatile IdcMBeanManager agent;
  private final String connectionName;
  private IdcConnection idcConnection;
  private IdcConnectionMXBeanImpl mbean;
  /**
   * Updated: - only read or write when locked - updated has meaning "between
   * clear's". Once there is at least one update, it's always updated (no changes
   * are propagated to config back).
   */
  private boolean updated;
  private Context connectionContext;

  static
  {
    try
    {
      // Failure here aborts class initialisation, making the class unusable for the rest of the
      // run.
      MBEANS_SERVER = ManagementFactory.getPlatformMBeanServer();
    }
    catch (Exception ex)
    {
      log.log("unable to get instance of the MBeanServer", ex,
              ILog.Level.ERROR);
      Logger.getLogger(IdcMBeanManager.class.getName()).log(Level.SEVERE, null,
              ex);
      throw new RuntimeException(ex);
    }

  }

  /**
   * Private so instances come only from getInstance.
   */
  private IdcMBeanManager(String connectionName)
          throws NamingException
  {
    this.connectionName = connectionName;
    init();
  }

  /**
   * Get the shared instance of the agent, creating it on first use.
   * @param connectionName - The bean's connection name.
   * @return The agent instance.
   */
  public static IdcMBeanManager getInstance(String connectionName)
          throws Exception
  {
    if (agent == null)
    {
      synchronized (IdcMBeanManager.class)
      {
        if (agent == null)
        {
          agent = new IdcMBeanManager(connectionName);
        }
      }
    }
    return agent;
  }

  /**
   * Setup connection contexts.
   */
  private void init() throws NamingException
  {
    try
    {
      connectionContext = getConnectionContext();
      // Outside an ADF context nothing is looked up and mbean stays null, so register and
      // unregister would then fail.
      if (connectionContext != null)
      {
        idcConnection = (IdcConnection) connectionContext.lookup(connectionName);
        mbean = new IdcConnectionMXBeanImpl(connectionName,
                idcConnection.getReference());
      }
    }
    catch (NotCompliantMBeanException ex)
    {
      log.log("unable to get register IDC Connection MBeans", ex,
              ILog.Level.ERROR);
    }
    catch (NamingException ex)
    {
      log.log("unable to get adf connection jndi context", ex, ILog.Level.ERROR);
      throw ex;
    }
  }

  /**
   * Setup the listener and register the MBean with the MBeanService.
   */
  public void register(String appId) throws Exception
  {
    // This object is both listener and filter, and also the handback.
    mbean.addNotificationListener(this, this, this);
    MBEANS_SERVER.registerMBean(mbean,
                                new ObjectName(String.format(RIDC_MBEAN_OBJECT_TYPE, appId)));
  }

  /**
   * Cleanup the listener and unregister the MBean with the MBeanService.
   */
  public void unregister(String appId) throws Exception
  {
    mbean.removeNotificationListener(this);
    MBEANS_SERVER.unregisterMBean(new ObjectName(String.format(
            RIDC_MBEAN_OBJECT_TYPE, appId)));
  }

  /**
   * Check for updated connection URL, get its latest value
   *  and mark the config as dirty.
   *
   * @param notification MBean Server notification.
   * @param handback handback object passed in addNotificationListener.
   */
  @Override
  public void handleNotification(Notification notification, Object handback)
  {
    String type = notification.getType();

    if (IdcConnectionMXBeanImpl.NOTIF_TYPE_UPDATED.equals(type)
            && connectionContext != null)
    {
      try
      {
        // The write lock keeps the connection swap and the flag change together as seen by
        // isUpdated.
        lock.writeLock().lock();
        idcConnection = (IdcConnection) notification.getSource();
        updated = true;
      }
      finally
      {
        lock.writeLock().unlock();
      }
    }
  }

  /**
   * Helper for getting the ADF connection context.
   *
   * @return connection context or null
   */
  protected Context getConnectionContext() throws NamingException
  {
    ADFContext context = ADFContext.getCurrent();
    return context == null ? null : context.getConnectionsContext();
  }

  @Override
  public boolean isNotificationEnabled(Notification notification)
  {
    String type = notification.getType();

    return IdcConnectionMXBeanImpl.NOTIF_TYPE_UPDATED.equals(type);
  }

  public IdcConnection getIdcConnection()
  {
    return idcConnection;
  }

  /**
   * Is mbean updated.
   * @return true or false
   */
  public boolean isUpdated()
  {
    lock.readLock().lock();
    try
    {
      return updated;
    }
    finally
    {
      lock.readLock().unlock();
    }
  }

  /**
   * Clears the updated flag.
   */
  public void clearUpdated()
  {
    lock.writeLock().lock();
    try
    {
      updated = false;
    }
    finally
    {
      lock.writeLock().unlock();
    }
  }
}
