package oracle.stellent.ridc.model;

import java.util.List;

/**
 * A table of rows that share one list of field names.
 */
public interface DataResultSet {

    /**
     * Returns the field names, in order.
     *
     * @return the field names
     */
    public List<String> getFieldNames();

    /**
     * Adds a field to the end of the field list.
     *
     * @param name the field name
     */
    public void addField(String name);

    /**
     * Returns the rows.
     *
     * @return the rows
     */
    public List<DataObject> getRows();

    /**
     * Adds a row; its values are read by field name.
     *
     * @param row the row
     */
    public void addRow(DataObject row);
}
