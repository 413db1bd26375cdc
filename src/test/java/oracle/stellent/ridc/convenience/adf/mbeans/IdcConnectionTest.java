/*
 * Checks IdcConnection against JNDI and JMX. The tests build a connection's Reference and rebuild
 * the connection through IdcConnectionFactory. They confirm that the factory returns null for a
 * reference of another class. They also invoke updateRuntimeURL on the registered MBean and read
 * the changed URL back from IdcMBeanManager.
 */
package oracle.stellent.ridc.convenience.adf.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;
import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import oracle.adf.share.ADFContext;
import oracle.adf.share.jndi.SecureRefAddr;

import org.junit.Test;

public class IdcConnectionTest {

    /**
     * The helper sets a URL, a timeout and a password property, so the reference test covers both
     * secure and plain address types.
     */
    private static IdcConnection connection(String url) {
        IdcConnection connection = new IdcConnection();
        connection.setConnectionUrl(url);
        connection.setSocketTimeout(5000);
        connection.setProperty("sslKeystorePassword", "secret");
        return connection;
    }

    @Test
    public void connectionGoesThroughItsReferenceAndBack() throws Exception {
        IdcConnection connection = connection("idc://localhost:4444");
        Reference ref = connection.getReference();
        // The property keys carry the oracle.stellent.idc. prefix, and the password is stored as a
        // SecureRefAddr while the URL is a plain StringRefAddr.
        assertTrue(ref.get("oracle.stellent.idc.sslKeystorePassword") instanceof SecureRefAddr);
        assertTrue(ref.get("oracle.stellent.idc.connectionUrl") instanceof StringRefAddr);

        // The rebuilt connection takes its name from the CompositeName passed to the factory.
        IdcConnection back = (IdcConnection) new IdcConnectionFactory()
                .getObjectInstance(ref, new CompositeName("conn"), null, null);
        assertEquals(connection, back);
        assertEquals("conn", back.getConnectionName());
        assertEquals("secret", back.getProperty("sslKeystorePassword"));
        assertEquals(5000, back.getSocketTimeout());
        assertFalse(back.isNewConnection());
    }

    @Test
    public void factoryLeavesOtherClassesToOtherFactories() throws Exception {
        Reference ref = new Reference("java.lang.String", IdcConnectionConstants.CONNECTION_FACTORY_NAME, null);
        // Returning null for a reference to another class lets JNDI try other factories.
        assertNull(new IdcConnectionFactory().getObjectInstance(ref, new CompositeName("x"), null, null));
    }

    @Test
    public void runtimeUrlChangedOverJmxUpdatesTheManager() throws Exception {
        // The manager is looked up by the same name under which the connection was bound in the
        // ADF connections context.
        ADFContext.getCurrent().getConnectionsContext().bind("testConn", connection("idc://localhost:4444"));
        IdcMBeanManager manager = IdcMBeanManager.getInstance("testConn");
        manager.register("testApp");
        try {
            // The object name is formed from the application name used in register. The signature
            // array must name the String parameter type for the invoke to find the operation.
            ManagementFactory.getPlatformMBeanServer().invoke(
                    new ObjectName(String.format(IdcMBeanManager.RIDC_MBEAN_OBJECT_TYPE, "testApp")),
                    "updateRuntimeURL", new Object[] {"idc://localhost:5555"},
                    new String[] {String.class.getName()});
            assertTrue(manager.isUpdated());
            assertEquals("idc://localhost:5555", manager.getIdcConnection().getConnectionUrl());
            manager.clearUpdated();
            assertFalse(manager.isUpdated());
        } finally {
            // Unregistering in finally keeps the MBean from staying in the platform server, which
            // outlives the test.
            manager.unregister("testApp");
        }
    }
}
