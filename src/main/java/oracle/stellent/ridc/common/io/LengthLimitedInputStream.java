package oracle.stellent.ridc.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that ends after a given number of bytes of the stream it wraps.
 */
public class LengthLimitedInputStream extends FilterInputStream {
    private long m_remaining;
    private long m_mark;

    /**
     * @param in the stream to wrap
     * @param length the number of bytes to read at most
     */
    public LengthLimitedInputStream(InputStream in, long length) {
        super(in);
        m_remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (m_remaining <= 0) {
            return -1;
        }
        int b = super.read();
        if (b != -1) {
            m_remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (m_remaining <= 0) {
            return -1;
        }
        // The read is capped at what remains; the cast can't overflow because the minimum is at
        // most length, an int.
        int count = super.read(buffer, offset, (int) Math.min(length, m_remaining));
        // Only positive counts are subtracted, so a -1 at end of stream leaves the limit as it is.
        if (count > 0) {
            m_remaining -= count;
        }
        return count;
    }

    @Override
    public long skip(long count) throws IOException {
        long skipped = super.skip(Math.min(count, m_remaining));
        m_remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // The cast can't overflow because the minimum is at most super.available(), an int.
        return (int) Math.min(super.available(), m_remaining);
    }

    @Override
    public synchronized void mark(int readLimit) {
        super.mark(readLimit);
        // The remaining count is saved with the mark, so reset restores the limit together with
        // the position.
        m_mark = m_remaining;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        m_remaining = m_mark;
    }
}
