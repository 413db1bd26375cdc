// Stand-in for the content server's socket listener (idc:// and idcs://): reads requests as the
// client's HdaProtocol writes them and answers through ContentService.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ServerSocketFactory;

import oracle.stellent.ridc.common.util.StreamUtil;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;
import oracle.stellent.ridc.model.serialize.HdaBinderSerializer;

/**
 * Serves one request per connection on a server socket, in a thread of its own.
 */
public class SocketListener extends Thread {
    private final ContentService m_service;
    private final ServerSocket m_serverSocket;

    /**
     * Binds the listener to a port of localhost.
     *
     * @param service the services
     * @param factory plain or SSL server sockets
     * @param port the port, 0 for a free one
     * @throws IOException if the port can't be bound
     */
    public SocketListener(ContentService service, ServerSocketFactory factory, int port) throws IOException {
        super("stub-socket-" + port);
        setDaemon(true);
        m_service = service;
        m_serverSocket = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return m_serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!m_serverSocket.isClosed()) {
            try (Socket socket = m_serverSocket.accept()) {
                Map<String, String> headers = new HashMap<String, String>();
                DataBinder request = readRequest(socket.getInputStream(), headers);
                if (request == null) {
                    continue;
                }
                String user = headers.getOrDefault("REMOTE_USER", "anonymous");
                socket.getOutputStream().write(answerBytes(m_service.serve(request, user)));
                socket.getOutputStream().flush();
            } catch (IOException exp) {
                if (!m_serverSocket.isClosed()) {
                    System.err.println("stub socket listener: " + exp);
                }
            }
        }
    }

    /**
     * Stops listening.
     *
     * @throws IOException on error
     */
    public void close() throws IOException {
        m_serverSocket.close();
    }

    /**
     * Reads a request: header lines NAME=value up to $$$$, then CONTENT_LENGTH bytes holding the query
     * line and the HDA text, or a multipart body when files are sent.
     *
     * @param in the stream
     * @param headers filled with the request's header lines
     * @return the request binder, or null when the client closed the connection without a request
     * @throws IOException on a read error
     */
    public static DataBinder readRequest(InputStream in, Map<String, String> headers) throws IOException {
        String line;
        while ((line = StreamUtil.readLine(in, "UTF-8")) != null && !line.trim().equals("$$$$")) {
            int index = line.indexOf('=');
            if (index > 0) {
                headers.put(line.substring(0, index), line.substring(index + 1).trim());
            }
        }
        if (line == null) {
            return null;
        }
        String encoding = headers.getOrDefault("HEADER_ENCODING", "UTF-8");
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("CONTENT_LENGTH", "0")));
        if ("application/x-unknown".equals(headers.get("CONTENT_TYPE"))) {
            return MultipartParser.parse(body, null, encoding);
        }
        String text = new String(body, encoding);
        int end = text.indexOf('\n');
        String query = (end < 0) ? text : text.substring(0, end).trim();
        DataBinder binder = new HdaBinderSerializer(encoding, new DataFactoryImpl())
                .parseBinder(new java.io.ByteArrayInputStream(text.substring(end + 1).getBytes(encoding)));
        HttpListener.putMissingLocals(binder, query);
        return binder;
    }

    /**
     * Returns an answer as the socket listener sends it: an HTTP status line and headers, a blank
     * line, then the HDA binder or the file.
     *
     * @param answer the answer
     * @return the bytes
     * @throws IOException on a serializer error
     */
    public static byte[] answerBytes(ContentService.Answer answer) throws IOException {
        byte[] body = answer.getBody("UTF-8");
        StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
        if (answer.isFile()) {
            head.append("Content-Disposition: attachment; filename=\"").append(answer.m_fileName).append("\"\r\n");
            head.append("Content-Type: application/octet-stream\r\n");
        } else {
            head.append("Content-Type: text/hda; charset=UTF-8\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes("UTF-8"));
        out.write(body);
        return out.toByteArray();
    }
}
