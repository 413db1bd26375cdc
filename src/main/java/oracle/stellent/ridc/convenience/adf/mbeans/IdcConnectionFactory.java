/*
 * Turns a JNDI Reference naming the IDC connection class into a connection built from the
 * reference's addresses and named after the lookup name; any other object yields null.
 */
package oracle.stellent.ridc.convenience.adf.mbeans;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * This factory creates an instance of a particular connection class.
 */
public class IdcConnectionFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj,
									Name name,
									Context nameCtx,
									Hashtable<?, ?> environment) throws Exception {
		Object retObj = null;
		// generate custom connection object
		if (obj instanceof Reference) {
			Reference ref = (Reference) obj;
			String className = ref.getClassName();
			// Only an exact class-name match is accepted, so a reference to a subclass also falls
			// through to null.
			if (className.equals(IdcConnection.class.getName())) {
				retObj = IdcConnection.create(ref, name, nameCtx, environment);
			}

		}
		return retObj;
	}

}
