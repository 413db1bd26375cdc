package oracle.stellent.ridc.convenience.adf.mbeans;

/**
 * Names of the IDC connection class and of the ObjectFactory class that
 * creates instances of it from a JNDI reference.
 */
public interface IdcConnectionConstants {
	/**
	 * Written into each Reference and checked by the factory, so renaming either class changes
	 * stored references.
	 */
	public static final String CONNECTION_CLASS_NAME = IdcConnection.class.getName();
	public static final String CONNECTION_FACTORY_NAME = IdcConnectionFactory.class.getName();
}
