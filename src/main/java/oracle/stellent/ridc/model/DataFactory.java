package oracle.stellent.ridc.model;

/**
 * Creates the data objects of the model.
 */
public interface DataFactory {

    /**
     * Creates an empty binder.
     *
     * @return the binder
     */
    public DataBinder createBinder();

    /**
     * Creates an empty result set.
     *
     * @return the result set
     */
    public DataResultSet createResultSet();

    /**
     * Creates an empty data object.
     *
     * @return the data object
     */
    public DataObject createDataObject();
}
