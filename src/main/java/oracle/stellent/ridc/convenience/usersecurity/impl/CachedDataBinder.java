package oracle.stellent.ridc.convenience.usersecurity.impl;

import oracle.stellent.ridc.model.DataBinder;

/**
 * A binder fetched from the server, with the time it was fetched.
 */
public class CachedDataBinder {
    private final DataBinder m_binder;
    private final long m_fetchTime;

    /**
     * @param binder the binder, null if the server refused the request
     * @param fetchTime when it was fetched, in milliseconds since the epoch
     */
    public CachedDataBinder(DataBinder binder, long fetchTime) {
        m_binder = binder;
        m_fetchTime = fetchTime;
    }

    /**
     * Returns the binder.
     *
     * @return the binder, or null if the server refused the request
     */
    public DataBinder getBinder() {
        return m_binder;
    }

    /**
     * Returns when the binder was fetched.
     *
     * @return the time in milliseconds since the epoch
     */
    public long getBinderFetchTime() {
        return m_fetchTime;
    }

    /**
     * Returns true if the binder is older than the time to live.
     *
     * @param timeToLive the time to live in milliseconds; zero or less never expires
     * @return true if expired
     */
    public boolean hasExpired(long timeToLive) {
        // The comparison is strict. For example, with a fetch at 1000 and a time to live of 500,
        // the binder has not expired at 1500 but has at 1501. Zero or a negative value disables
        // expiry.
        return timeToLive > 0 && System.currentTimeMillis() - m_fetchTime > timeToLive;
    }
}
