package oracle.stellent.ridc.common.xml;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.stellent.ridc.config.ConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions against a parsed XML document, relative to a context node that starts
 * at the document element.
 */
public class XPathEvaluator {
    /**
     * An XPath object is not thread-safe, so one evaluator should be used by one thread at a time.
     */
    private final XPath m_xpath = XPathFactory.newInstance().newXPath();
    private Element m_contextNode;

    /**
     * Parses the document.
     *
     * @param stream the XML
     * @param namespaceUri the namespace bound to the prefix; null for the document element's own
     * @param validating whether the parser validates
     * @param prefix the prefix the expressions use
     * @throws ConfigurationException if the document can't be read
     */
    public XPathEvaluator(InputStream stream, String namespaceUri, boolean validating, String prefix) throws ConfigurationException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for prefixed expressions to match; without it the
            // elements carry no namespace URI.
            factory.setNamespaceAware(true);
            factory.setValidating(validating);
            document = factory.newDocumentBuilder().parse(stream);
        } catch (Exception exp) {
            throw new ConfigurationException("Unable to parse the XML document", exp);
        }
        m_contextNode = document.getDocumentElement();
        // With no namespace given, the prefix is bound to the document element's namespace; if
        // that element has none, uri stays null.
        final String uri = (namespaceUri != null) ? namespaceUri : m_contextNode.getNamespaceURI();
        final String boundPrefix = prefix;
        m_xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String p) {
                // Any other prefix, or any prefix when no namespace is known, resolves to
                // XMLConstants.NULL_NS_URI.
                return (boundPrefix.equals(p) && uri != null) ? uri : XMLConstants.NULL_NS_URI;
            }

            public String getPrefix(String namespace) {
                return namespace.equals(uri) ? boundPrefix : null;
            }

            public Iterator<String> getPrefixes(String namespace) {
                return Collections.singletonList(getPrefix(namespace)).iterator();
            }
        });
    }

    /**
     * Evaluates an expression to the nodes it selects.
     *
     * @param expression the expression, relative to the context node
     * @return the nodes
     * @throws ConfigurationException if the expression is invalid
     */
    public NodeList evaluateToNodeList(String expression) throws ConfigurationException {
        try {
            // Relative expressions resolve against the current context node, which setContextNode
            // can move.
            return (NodeList) m_xpath.evaluate(expression, m_contextNode, XPathConstants.NODESET);
        } catch (Exception exp) {
            throw new ConfigurationException("Invalid expression " + expression, exp);
        }
    }

    public Element getContextNode() {
        return m_contextNode;
    }

    public void setContextNode(Element contextNode) {
        m_contextNode = contextNode;
    }
}
