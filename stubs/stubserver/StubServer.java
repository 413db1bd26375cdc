// Stand-in for the content server: starts the stub's listeners on the ports given, over one
// ContentService. Not the server; a small program to run the client library against.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Starts the stub server from the command line:
 * <pre>
 * StubServer [--idc PORT] [--idcs PORT] [--http PORT] [--ws PORT] [--login none|basic|form|oam|oim] [--users FILE]
 * </pre>
 * idcs needs a key store in the javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword properties.
 */
public class StubServer {
    private final ContentService m_service;
    private final List<AutoCloseable> m_listeners = new ArrayList<AutoCloseable>();

    /**
     * @param service the services the listeners answer with
     */
    public StubServer(ContentService service) {
        m_service = service;
    }

    public ContentService getService() {
        return m_service;
    }

    /**
     * Starts a socket listener.
     *
     * @param port the port, 0 for a free one
     * @param secure true for SSL (idcs)
     * @return the port it listens on
     * @throws Exception if it can't start
     */
    public int startSocket(int port, boolean secure) throws Exception {
        SocketListener listener = new SocketListener(m_service,
                secure ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault(), port);
        listener.start();
        m_listeners.add(listener::close);
        return listener.getPort();
    }

    /**
     * Starts the web-service listener, with the login and request ports under /idcnativews.
     *
     * @param port the port, 0 for a free one
     * @return the port it listens on
     * @throws Exception if it can't start
     */
    public int startWebService(int port) throws Exception {
        com.sun.net.httpserver.HttpServer server = WebServiceEndpoints.publish(m_service, port);
        m_listeners.add(() -> server.stop(0));
        return server.getAddress().getPort();
    }

    /**
     * Starts an HTTP listener serving the cgi path /cs/idcplg.
     *
     * @param port the port, 0 for a free one
     * @param loginMode none, basic, form, oam or oim
     * @return the port it listens on
     * @throws Exception if it can't start
     */
    public int startHttp(int port, String loginMode) throws Exception {
        HttpListener listener = new HttpListener(m_service, port, loginMode);
        listener.start();
        m_listeners.add(listener::close);
        return listener.getPort();
    }

    /**
     * Stops all listeners.
     */
    public void stop() {
        for (AutoCloseable listener : m_listeners) {
            try {
                listener.close();
            } catch (Exception ignored) {
            }
        }
        m_listeners.clear();
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        String users = option(options, "--users", ContentService.DEFAULT_USERS_FILE);
        StubServer server = new StubServer(new ContentService(ContentService.loadUsers(users)));
        if (options.contains("--idc")) {
            System.out.println("idc://localhost:" + server.startSocket(Integer.parseInt(option(options, "--idc", "0")), false));
        }
        if (options.contains("--idcs")) {
            System.out.println("idcs://localhost:" + server.startSocket(Integer.parseInt(option(options, "--idcs", "0")), true));
        }
        if (options.contains("--ws")) {
            System.out.println("http://localhost:" + server.startWebService(Integer.parseInt(option(options, "--ws", "0"))) + "/idcnativews");
        }
        if (options.contains("--http")) {
            System.out.println("http://localhost:" + server.startHttp(Integer.parseInt(option(options, "--http", "0")), option(options, "--login", "none")) + HttpListener.CGI_PATH);
        }
        System.out.println("stub server running; stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    static String option(List<String> options, String name, String otherwise) {
        int index = options.indexOf(name);
        return (index >= 0 && index + 1 < options.size()) ? options.get(index + 1) : otherwise;
    }
}
