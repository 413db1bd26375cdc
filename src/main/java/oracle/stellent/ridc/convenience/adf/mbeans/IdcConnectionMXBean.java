/*
 * Management interface for one content server connection. Getter and setter pairs become
 * attributes such as timeout and keystore file. The password setters have no getter, so they are
 * write-only. updateRuntimeURL, setProperty and getProperty take arguments, so they are exposed as
 * operations.
 */
package oracle.stellent.ridc.convenience.adf.mbeans;

/**
 * The MXBean for the {@link IdcConnection}.
 */
public interface IdcConnectionMXBean
{
  String getConnectionName();
  int getTimeout();
  void setTimeout(int aTimeout);
  String getDesigntimeURL();
  String getRuntimeURL();
  String getKeystoreFile();
  void setKeystoreFile(String aKeystoreFile);
  void setKeystorePassword(String aKeystorePassword);
  String getKeystoreAlias();
  void setKeystoreAlias(String aKeystoreAlias);
  void setKeystoreAliasPassword(String aKeystoreAliasPassword);
  String getTrustManagerFile();
  void setTrustManagerFile(String aTrustManagerFile);
  void setTrustManagerPassword(String aTrustManagerPassword);
  String getClientSecurityPolicy();
  void setClientSecurityPolicy(String policy);
  String getCsfKey();
  void setCsfKey(String csfKey);
  void updateRuntimeURL(String aRuntimeURL);
  void setProperty(String key, String value);
  String getProperty(String key);
}
