package oracle.stellent.ridc.model.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

/**
 * A result set held in memory; its rows are DataResultSetRow objects.
 */
public class DataResultSetImpl implements DataResultSet {
    private final List<String> m_fieldNames = new ArrayList<String>();
    private final List<DataObject> m_rows = new ArrayList<DataObject>();

    public List<String> getFieldNames() {
        return m_fieldNames;
    }

    public void addField(String name) {
        // A duplicate name is ignored, so the field list stays unique; the check is a linear
        // search.
        if (!m_fieldNames.contains(name)) {
            m_fieldNames.add(name);
        }
    }

    public List<DataObject> getRows() {
        return m_rows;
    }

    /**
     * Adds a copy of the row as a DataResultSetRow; a field the set does not have yet is added to it.
     */
    public void addRow(DataObject row) {
        DataResultSetRow copy = new DataResultSetRow();
        // The row is copied, so later changes to the caller's object do not reach the set. Its new
        // fields are appended in the row's key order.
        copy.putAll(row);
        for (String name : row.keySet()) {
            addField(name);
        }
        m_rows.add(copy);
    }
}
