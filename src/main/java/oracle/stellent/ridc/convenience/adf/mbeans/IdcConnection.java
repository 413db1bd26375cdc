package oracle.stellent.ridc.convenience.adf.mbeans;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import oracle.adf.share.jndi.SecureRefAddr;

/**
 * This implements the concept of IDC connection to be registered in
 * JNDI.
 * 
 * 
 */
public class IdcConnection implements Referenceable {
	public static final String IDC_CONNECTION_KEY_PREFIX = "oracle.stellent.idc.";

	// internal state
	private Map<String, String> properties = new HashMap<String, String>();

	private String connectionName;

	// is this through JNDI lookup or a new connection?
	private boolean newConnection = true;

	public IdcConnection() {

	}

	public String getConnectionName() {
		return this.connectionName;
	}

	/**
	 * Sets the connection name for this connection.
	 *
	 * @param connectionName
	 */
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	/**
	 * Creates a new IdcConnection from a passed reference
	 *
	 * @param ref reference to create the connection from
	 */
	public IdcConnection(Reference ref) {
		this();
		if (ref != null) {
			// this is a JNDI obtained connection
			this.newConnection = false;
			// Only string and secure addresses are read; other address types are ignored.
			Enumeration<RefAddr> references = ref.getAll();
			while (references.hasMoreElements()) {
				RefAddr refAddr = references.nextElement();
				if ((refAddr instanceof StringRefAddr) || (refAddr instanceof SecureRefAddr)) {
					String key = getKey(refAddr);
					if (key != null) {
						// Both address kinds keep a String as content, so the cast holds for the
						// types filtered above.
						String value = (String) refAddr.getContent();
						properties.put(key, value);
					}
				}
			}
		}
	}

	/** Creates a connection with the given name from a passed reference. */
	public IdcConnection(String connectionName, Reference ref) {
		this(ref);
		this.connectionName = connectionName;
	}

	/**
	 * This method is called from the Object factory to create a new 
	 * Connection object
	 *
	 * @param ref
	 * @param name
	 * @param nameCtx
	 * @param environment
	 * @return connection object
	 */
	public static IdcConnection create(Reference ref, Name name, Context nameCtx, Hashtable<?, ?> environment) {
		IdcConnection c = new IdcConnection(ref);
		// Assumes name is not null; a null name throws here.
		c.setConnectionName(name.toString());
		return c;
	}

	/**
	 * Returns a reference object that can be used to construct a connection
	 * from JNDI
	 *
	 * @return Reference to the IDC Connection
	 */
	public Reference getReference() throws NamingException {
		Reference ref = new Reference(IdcConnectionConstants.CONNECTION_CLASS_NAME,
				IdcConnectionConstants.CONNECTION_FACTORY_NAME, null);

		for (String key : properties.keySet()) {
			// Any key ending in "password", in any case, is stored as a secure address, e.g.
			// "sslKeystorePassword" and "sslTrustManagerPassword".
			if (key.toLowerCase().endsWith("password")) {
				// passwords are stored as secure references
				addSecureReference(properties.get(key), key, ref);
			} else {
				addReference(properties.get(key), key, ref);
			}
		}
		return ref;
	}

	public boolean isNewConnection() {
		return newConnection;
	}

	public void setConfigParameters(Map<String, String> configParams) {
		// Entries in configParams overwrite existing keys with the same name.
		properties.putAll(configParams);
	}

	//  -------------------------------Property Access -------------------------------------------------------

	public Map<String, String> getConfigProperties() {
		// Read-only view; later changes to this connection still show through it.
		return Collections.unmodifiableMap(this.properties);
	}

	public String getProperty(String name) {
		return this.properties.get(name);
	}

	public void setProperty(String name, String value) {
		this.properties.put(name, value);
	}

	public String getConnectionUrl() {
		return getProperty("connectionUrl");
	}

	public void setConnectionUrl(String connectionUrl) {
		this.setProperty("connectionUrl", connectionUrl);
	}

	public int getSocketTimeout() {
		String socketTimeout = getProperty("socketTimeout");
		if (socketTimeout != null) {
			// A non-numeric value throws NumberFormatException.
			return Integer.parseInt(socketTimeout);
		} else {
			// Default of 60000 ms (60 seconds) when no timeout is set.
			return 60 * 1000;
		}
	}

	public void setSocketTimeout(int timeout) {
		this.setProperty("socketTimeout", String.valueOf(timeout));
	}

	@Override
	public String toString() {
		StringBuilder builder =
				new StringBuilder(100);
		Formatter formatter =
				new Formatter(builder);
		formatter.format("IdcConnection[Name: %s, URL: %s, timeout: %s]",
				getConnectionName(), getConnectionUrl(), getSocketTimeout());
		return builder.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IdcConnection)) return false;

		IdcConnection that = (IdcConnection) o;

		// Equality and hashCode depend only on the properties; connectionName and newConnection
		// are ignored.
		if (properties != null ? !properties.equals(that.properties) : that.properties != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return properties != null ? properties.hashCode() : 0;
	}

	// private helper methods
	private void addReference(Object obj, String name, Reference ref) {
		if (obj != null) {
			ref.add(new StringRefAddr(IDC_CONNECTION_KEY_PREFIX + name, obj.toString()));
		}
	}

	private void addSecureReference(Object obj, String name, Reference ref) {
		if (obj != null) {
			ref.add(new SecureRefAddr(IDC_CONNECTION_KEY_PREFIX + name, obj.toString()));
		}
	}

	private String getKey(RefAddr refAddr) {
		// Assumes every address type carries the prefix; a shorter type throws
		// StringIndexOutOfBoundsException. For "oracle.stellent.idc.connectionUrl" the key is
		// "connectionUrl".
		return refAddr.getType().substring(IDC_CONNECTION_KEY_PREFIX.length());
	}
}
