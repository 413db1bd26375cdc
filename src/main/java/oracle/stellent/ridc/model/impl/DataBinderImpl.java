/*
 * Keeps local data, result sets and files in three maps created once per binder. The getters
 * return these live objects, so changes made through getLocalData or the returned name sets act on
 * the binder itself.
 */
package oracle.stellent.ridc.model.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;

/**
 * A binder held in memory.
 */
public class DataBinderImpl implements DataBinder {
    private final DataObject m_localData = new DataObjectImpl();
    /**
     * Insertion order gives getResultSetNames its promised order, which HdaBinderSerializer
     * follows when writing. Putting a name again replaces the set but keeps its first position.
     */
    private final Map<String, DataResultSet> m_resultSets = new LinkedHashMap<String, DataResultSet>();
    private final Map<String, TransferFile> m_files = new LinkedHashMap<String, TransferFile>();

    public DataObject getLocalData() {
        return m_localData;
    }

    public String getLocal(String name) {
        return m_localData.get(name);
    }

    public void putLocal(String name, String value) {
        m_localData.put(name, value);
    }

    public DataResultSet getResultSet(String name) {
        return m_resultSets.get(name);
    }

    public void putResultSet(String name, DataResultSet resultSet) {
        m_resultSets.put(name, resultSet);
    }

    public Set<String> getResultSetNames() {
        return m_resultSets.keySet();
    }

    public boolean containsFiles() {
        return !m_files.isEmpty();
    }

    public Set<String> getFileNames() {
        return m_files.keySet();
    }

    public TransferFile getFile(String name) {
        return m_files.get(name);
    }

    public void addFile(String name, TransferFile file) {
        // A second file under the same name replaces the first.
        m_files.put(name, file);
    }
}
