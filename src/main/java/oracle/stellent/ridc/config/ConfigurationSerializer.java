/*
 * Contract for moving a client manager and its named clients to and from a stream: one method
 * reads a configuration, the other writes one out.
 */
package oracle.stellent.ridc.config;

import java.io.InputStream;
import java.io.OutputStream;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;

public interface ConfigurationSerializer<T extends IdcClientConfig>
{
  public IdcClientManager readConfiguration(InputStream in)
    throws IdcClientException;

  public void serializeConfiguration(OutputStream out, IdcClientManager managers)
    throws ConfigurationException;
}
