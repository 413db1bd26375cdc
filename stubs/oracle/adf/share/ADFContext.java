// Stand-in for the host application framework's context class, which no registry serves: only
// the connections context, kept in memory and rebuilding looked-up objects as the host does.
package oracle.adf.share;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * The host's current context; gives the JNDI context that holds the application's connections.
 */
public class ADFContext {
    private static final ADFContext s_current = new ADFContext();

    private final Map<String, Object> m_bindings = new ConcurrentHashMap<>();
    private final Context m_connections = (Context) Proxy.newProxyInstance(
            ADFContext.class.getClassLoader(), new Class<?>[] {Context.class}, this::invoke);

    /**
     * Returns the current context.
     *
     * @return the context
     */
    public static ADFContext getCurrent() {
        // This stub has one context shared by every thread, unlike ADF, which keeps the current
        // context per thread.
        return s_current;
    }

    /**
     * Returns the connections context: bind stores a Referenceable's Reference, lookup rebuilds
     * the object through its factory; other operations are not supported.
     *
     * @return the connections context
     */
    public Context getConnectionsContext() {
        return m_connections;
    }

    private Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "bind":
            case "rebind":
                Object obj = args[1];
                m_bindings.put(args[0].toString(),
                        obj instanceof Referenceable ? ((Referenceable) obj).getReference() : obj);
                return null;
            case "lookup":
                Object stored = m_bindings.get(args[0].toString());
                if (stored == null) {
                    throw new NameNotFoundException(args[0].toString());
                }
                return NamingManager.getObjectInstance(stored, new CompositeName(args[0].toString()),
                        (Context) proxy, null);
            case "close":
                return null;
            default:
                throw new OperationNotSupportedException(method.getName());
        }
    }
}
