package oracle.stellent.ridc.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that runs a close method, once, after the stream it wraps is closed.
 */
public class CloseNotifyInputStream extends FilterInputStream {

    /**
     * Called when the stream is closed.
     */
    public interface CloseMethod {
        public void close() throws IOException;
    }

    private CloseMethod m_closeMethod;

    /**
     * @param in the stream to wrap
     * @param closeMethod the method to run on close
     */
    public CloseNotifyInputStream(InputStream in, CloseMethod closeMethod) {
        super(in);
        m_closeMethod = closeMethod;
    }

    @Override
    public void close() throws IOException {
        // The method is cleared before closing, so a second close won't run it again; the finally
        // still runs it if closing the wrapped stream throws.
        CloseMethod closeMethod = m_closeMethod;
        m_closeMethod = null;
        try {
            super.close();
        } finally {
            if (closeMethod != null) {
                closeMethod.close();
            }
        }
    }
}
