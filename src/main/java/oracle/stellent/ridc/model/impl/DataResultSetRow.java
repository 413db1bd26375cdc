package oracle.stellent.ridc.model.impl;

/**
 * One row of a result set, its values keyed by field name.
 */
public class DataResultSetRow extends DataObjectImpl {
    /**
     * Needed because the class inherits Serializable through LinkedHashMap.
     */
    private static final long serialVersionUID = 1L;
}
