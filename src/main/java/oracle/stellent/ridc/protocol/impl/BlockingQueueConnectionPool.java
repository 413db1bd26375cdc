package oracle.stellent.ridc.protocol.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;
import oracle.stellent.ridc.protocol.Connection;
import oracle.stellent.ridc.protocol.ConnectionManager;
import oracle.stellent.ridc.protocol.ConnectionPool;
import oracle.stellent.ridc.protocol.ProtocolException;

/**
 * ConnectionPool implementation that uses a <code>BlockingQueue</code> {@link java.util.concurrent.BlockingQueue} to
 * limit access to a set of Connection objects.
 *
 */
public class BlockingQueueConnectionPool<TConnection extends Connection> implements ConnectionPool<TConnection> {
    private ILog m_log = LogFactory.getLog(getClass());
    private IdcClientConfig m_clientConfig = null;
    private BlockingQueue<TConnection> m_connections = null;
    private ConnectionManager<TConnection, IdcClientConfig> m_connectionManager = null;

    /**
     * The pool cannot be used until initialize runs, since every field stays null before then.
     */
    public BlockingQueueConnectionPool() {
    }

    /**
     * The queue capacity equals the connection size and is filled to that count up front. A
     * release of a connection taken from this pool therefore finds room. If createConnection
     * throws, the loop stops and the queue keeps only the connections made so far.
     */
    public void initialize(final IdcClientConfig clientConfig, final ConnectionManager<TConnection, IdcClientConfig> connectionManager) throws ProtocolException {
        m_clientConfig = clientConfig;
        m_connectionManager = connectionManager;
        m_connections = new ArrayBlockingQueue<TConnection>(clientConfig.getConnectionSize());

        for(int i = 0; i < clientConfig.getConnectionSize(); i++) {
            m_connections.add(m_connectionManager.createConnection(clientConfig));
        }
    }

    public TConnection acquireConnection() throws ProtocolException {
        TConnection connection = null;
        try {
            // poll waits at most getConnectionWaitTime milliseconds and returns null on timeout,
            // which the else branch reports.
            connection = m_connections.poll(m_clientConfig.getConnectionWaitTime(), TimeUnit.MILLISECONDS);

            if (connection != null) {
                try {
                    m_connectionManager.initializeConnection(connection);
                }
                catch (Exception exception) {
                    if(connection != null) {
                        // To this point the connection has been obtained so there is no need to wait for the lock as 
                        // there is memory in the queue to allow the release to occur
                        releaseConnection(connection);
                    }
                    throw new ProtocolException("Unable to initialize connection", exception);
                }
            }
            else {
                // The wait time is in milliseconds and the division is integral, so 1500 ms is
                // reported as 1 second.
                throw new ProtocolException("Unable to obtain connection from pool after waiting " + (m_clientConfig.getConnectionWaitTime() / 1000L) + " seconds");
            }
        }
        catch (InterruptedException exp) {
            throw new ProtocolException("Unable to acquire connection", exp);
        }

        return connection;
    }

    /**
     * A cleanup failure is only logged. The finally block still puts the connection back into the
     * queue.
     */
    public void releaseConnection(TConnection connection) {
        try {
            try {
                m_connectionManager.cleanupConnection(connection);
            }
            catch(Exception exp) {
                // Catch errors that happen on cleanup, most of these are usually disconnect related
                // but we still want to ensure that the connection is returned to the pool for reuse.
                m_log.log("Error cleaning up connection", exp, ILog.Level.ERROR);
            }
        }
        finally {
            // The interrupt is cleared so that put can wait, and set again afterwards for the caller.
            boolean interrupted = Thread.interrupted();
            try {
                // Allow this method to block until space is available in the queue
                m_connections.put(connection);
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            catch (InterruptedException exp) {
                // If put is interrupted, the connection is not returned and the pool holds one
                // connection fewer.
                m_log.log("Error returning connection to pool", exp, ILog.Level.ERROR);
            }
        }
    }
}
