import java.lang.management.ManagementFactory;
import java.util.Locale;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.adf.share.ADFContext;
import oracle.adf.share.connection.ConnectionType;
import oracle.stellent.ridc.convenience.adf.mbeans.IdcConnection;
import oracle.stellent.ridc.convenience.adf.mbeans.IdcConnectionType;
import oracle.stellent.ridc.convenience.adf.mbeans.IdcMBeanManager;

/**
 * The example's connection command: plays the host application framework's part for a
 * content-server connection kept in its connections context and changed at run time over JMX.
 */
public class ConnectionCommand {
    private static final String APP_ID = "example";

    /**
     * Binds a connection, registers its bean, sets a new runtime URL over JMX and prints the result.
     *
     * @param args connection name, URL, new runtime URL, socket timeout in ms, keystore password
     * @throws Exception if naming or JMX fails
     */
    public static void run(String[] args) throws Exception {
        IdcConnection connection = new IdcConnection();
        connection.setConnectionUrl(args[1]);
        connection.setSocketTimeout(Integer.parseInt(args[3]));
        connection.setProperty("sslKeystorePassword", args[4]);
        // The connection is bound under args[0] before the manager is looked up by that same name.
        ADFContext.getCurrent().getConnectionsContext().bind(args[0], connection);

        IdcMBeanManager manager = IdcMBeanManager.getInstance(args[0]);
        // APP_ID is also formatted into the object name below, so registration and the JMX calls
        // must use the same value.
        manager.register(APP_ID);
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName bean = new ObjectName(String.format(IdcMBeanManager.RIDC_MBEAN_OBJECT_TYPE, APP_ID));
            // The signature names the operation's one parameter type, String, so JMX can pick the
            // operation.
            server.invoke(bean, "updateRuntimeURL", new Object[] {args[2]},
                    new String[] {String.class.getName()});
            ConnectionType type = new IdcConnectionType();
            System.out.println("updated: " + manager.isUpdated());
            System.out.println("url: " + manager.getIdcConnection().getConnectionUrl());
            System.out.println("timeout: " + server.getAttribute(bean, "Timeout"));
            System.out.println("type: " + type.getId() + " - " + type.getDescription(Locale.ROOT));
        } finally {
            // Unregistering in finally keeps the bean out of the platform server even when a JMX
            // call fails.
            manager.unregister(APP_ID);
        }
    }
}
