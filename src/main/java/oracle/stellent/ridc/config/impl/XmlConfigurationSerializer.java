/*
 * Reads and writes client configurations as XML. Reading walks each config element and makes it
 * the evaluator's context node. It then lets readConfig build a client from the url attribute plus
 * the nested property elements, and the manager stores the client under the name attribute.
 * Writing emits a clients root in NAMESPACE_URI, then one config element per client name, with the
 * url as an attribute and every other property as a property child, escaping attribute text on the
 * way. The element and attribute names written are the same ones read.
 */
package oracle.stellent.ridc.config.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.common.util.StreamUtil;
import oracle.stellent.ridc.common.xml.XPathEvaluator;
import oracle.stellent.ridc.config.ConfigurationException;
import oracle.stellent.ridc.config.ConfigurationSerializer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlConfigurationSerializer
      implements ConfigurationSerializer<IdcClientConfig>
{
  /**
   * Declared as the default namespace on the written root element, so the config and property
   * elements inside it belong to this namespace.
   */
  public static final String NAMESPACE_URI =
        "http://www.stellent.com/xml/idcclient";

  public XmlConfigurationSerializer()
  {
  }

  public IdcClientManager readConfiguration(InputStream stream)
        throws ConfigurationException
  {
    IdcClientManager clientManager = new IdcClientManager();

    XPathEvaluator eval = new XPathEvaluator(stream, null, false, "idc");

    // The list is taken once, before the context node moves, so changing the context inside the
    // loop does not change which elements are visited.
    NodeList cNodes = eval.evaluateToNodeList("idc:config");

    for (int i = 0; i < cNodes.getLength(); i++)
    {
      Element cElem = (Element) cNodes.item(i);
      // readConfig takes its element from the evaluator's context node, so this must be set before
      // each call.
      eval.setContextNode(cElem);

      // DOM returns an empty string, not null, for a missing name attribute.
      clientManager.addClient(cElem.getAttribute("name"),
                              readConfig(clientManager, eval));
    }

    return clientManager;
  }

  public void serializeConfiguration(OutputStream out,
                                     IdcClientManager manager)
        throws ConfigurationException
  {
    try
    {
      final String ROOT_NODE_NAME = "clients";
      // Encodes as UTF-8 to match the XML declaration written next.
      Writer writer = new OutputStreamWriter(out, "UTF-8");

      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      writer.write(String.format("<%1$s xmlns=\"%2$s\"\r\n" +
                                 "        " +
                                 "xmlns:xsi=\"http://www.w3.org" +
                                 "/2001/XMLSchema-instance\">\r\n",
                                 ROOT_NODE_NAME, NAMESPACE_URI));

      // write config elements.
      for (String s : manager.getClientNames())
      {
        IdcClientConfig config = manager.getClient(s).getConfig();
        writeConfig(config, s, writer);
      }

      writer.write(String.format("</%s>", ROOT_NODE_NAME));

      // OutputStreamWriter buffers encoded output, so the closing tag reaches out only once the
      // writer is flushed or closed here.
      StreamUtil.closeWriter(writer);
    }
    catch (IOException exp)
    {
      throw new ConfigurationException(exp);
    }
  }

  protected void writeConfig(IdcClientConfig config,
                             String name, Writer writer) throws IOException
  {
    // The url lives on the element itself; name and url are escaped because either could contain
    // quotes, angle brackets or ampersands.
    writer.write(String.format("  <config name=\"%s\" url=\"%s\">\r\n",
                               escapeXml(name),
                               escapeXml(config.getConnectionString())));

    for (String propName : config.getPropertyNames())
    {
      // skip over writing the "url" config property.  The configuration
      // element itself has the url set in it.
      if ("url".equals(propName))
        continue;

      String propValue = config.getProperty(propName);

      writer.write(String.format("    <property name=\"%s\" value=\"%s\" />\r\n",
                                 escapeXml(propName), escapeXml(propValue)));
    }

    writer.write("  </config>\r\n");
  }

  /**
   * Escapes characters that are not allowed verbatim in an XML attribute value.
   */
  private static String escapeXml(String value)
  {
    // Null passes through unchanged, and String.format then prints it as the text null.
    if (value == null)
      return null;
    // The ampersand is replaced first so the ampersands added by the later entities are not
    // escaped again: a<b becomes a&lt;b, whereas replacing & last would give a&amp;lt;b.
    // Apostrophes are left alone because every attribute is written in double quotes.
    return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
  }

  protected IdcClient readConfig(IdcClientManager clientManager,
                                 XPathEvaluator eval)
        throws ConfigurationException
  {
    Element cElem = eval.getContextNode();
    // A missing url attribute yields an empty string, which goes to createClient as is.
    String url = cElem.getAttribute("url");

    IdcClient client = null;

    try
    {
      client = clientManager.createClient(url);
    }
    catch (IdcClientException exp)
    {
      // Wraps the client failure with the url so the entry that failed can be found in the file.
      throw new ConfigurationException("Unable to read configuration for " +
                                       "client with url " + url, exp);
    }

    IdcClientConfig config = client.getConfig();

    // now process the client's properties.
    NodeList propertyNodes = eval.evaluateToNodeList("idc:property");

    // The relative path matches only property elements that are children of the current config
    // element.
    for (int i = 0; i < propertyNodes.getLength(); i++)
    {
      Element propElem = (Element) propertyNodes.item(i);

      String name = propElem.getAttribute("name");
      String value = propElem.getAttribute("value");
      // A property element without a value attribute sets the property to the empty string.
      config.setProperty(name, value);
    }

    return client;
  }
}
