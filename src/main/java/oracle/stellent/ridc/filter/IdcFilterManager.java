package oracle.stellent.ridc.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.common.log.ILog;
import oracle.stellent.ridc.common.log.LogFactory;

/**
 * Class responsible for managing the list of registered filters
 * and then executing them for each event
 */
public class IdcFilterManager {

    /**
     * Create a sorted key collection holding the list of registered filters
     */
    private SortedMap<Integer, IIdcFilter> m_filters = new TreeMap<Integer, IIdcFilter>();

    /**
     * Internal log instance obtain from the RIDC logging API
     */
    private final ILog m_log = LogFactory.getLog(getClass());

    /**
     * Method called by RIDC during execution to cycle through all the registered filters
     * and execute each in turn, in accordance to their slot priority
     * @param ftype type of filter event that caused this filter to be executed
     * @param objects depending on filter type, these are method parameters that can give the filter
     *                access to additional context information.
     * @throws oracle.stellent.ridc.IdcClientException
     */
    public void executeFilters(IdcFilterType ftype, Object ... objects)
            throws IdcClientException
    {
        // TreeMap iteration runs filters in ascending slot order; an exception from one filter
        // stops the rest from running. A copy taken under the lock is iterated, so filters may be
        // registered meanwhile.
        SortedMap<Integer, IIdcFilter> filters;
        synchronized (this)
        {
            filters = new TreeMap<Integer, IIdcFilter>(m_filters);
        }
        for (Map.Entry<Integer, IIdcFilter> entry : filters.entrySet())
        {
            IIdcFilter filter = entry.getValue();
            String fname = filter.getClass().getName();
            int fslot = entry.getKey();
            // Logged before the call, so a failing filter is still named in the debug log.
            m_log.log(String.format("Calling IdcFilter %s in slot %s", fname, fslot), ILog.Level.DEBUG);
            filter.doFilter(ftype,objects);
        }
    }
    /**
     * Called publicly to register a new filter to the collection
     * @param slot order of execution in the set of registered filters
     * @param filter filter implementation to execute at given slot
     * @return the slot number in which the given filter was inserted
     *         which can differ from the requested slot number
     * @throws IdcFilterException if the filter is null or no free slot is left
     */
    public synchronized int registerFilter(int slot, IIdcFilter filter)
            throws IdcFilterException
    {
        if(filter==null)
        {
            throw new IdcFilterException("Cannot register a null filter class");
        }
        // Find a free slot number
        int i;
        // Probes upward from the requested slot until a free one is found; a taken slot pushes the
        // filter later, so the returned slot may differ.
        for(i=slot; m_filters.containsKey(i); i++)
        {
            // Checked before i++ so that the probe never wraps around to Integer.MIN_VALUE and
            // starts reusing low slots.
            if(i==Integer.MAX_VALUE)
            {
                throw new IdcFilterException(
                    String.format("Cannot register filter %s, no slots left between %s and %s",
                                  filter.getClass().getCanonicalName(), slot, i));
            }
        }
        // Runs under the manager lock, which executeFilters and getUsedSlots also take to copy the map.
        m_filters.put(i, filter);
        return i;
    }
    /**
     * Called publicly to de-register a filter
     * @param slot slot the filter was registered at
     * @param filter the instance to de-register
     * @return the filter instance that was de-registered
     */
    public synchronized IIdcFilter deRegisterFilter(int slot, IIdcFilter filter)
            throws IdcFilterException
    {
        if (filter == null)
        {
            throw new IdcFilterException("filter instance to remove is missing");
        }
        // Only remove filter if this very instance is registered on the given slot.
        // getFilter() is used instead of the collection directly
        // so that overriding it still affects this lookup.
        if (filter != getFilter(slot))
        {
            throw new IdcFilterException(
                String.format("filter instance at slot %s does not match", slot));
        }
        return m_filters.remove(slot);
    }

    /**
     * Getter for the list of registered filters configured in this manager
     * @param slot number for which to return the registered filter
     * @return the filter instance registered at requested slot, or null if not found
     */
    public IIdcFilter getFilter(int slot)
    {
        return m_filters.get(slot);
    }

    /**
     * Getter for the list of registered filters configured in this manager
     * @return a sorted list of the slots used by this filter manager
     */
    public synchronized List<Integer> getUsedSlots()
    {
        // A copy is returned, so callers cannot change the registered slots through this list; it
        // is in ascending order.
        List<Integer> result = new ArrayList<Integer>();
        result.addAll(m_filters.keySet());
        return result;
    }

}
