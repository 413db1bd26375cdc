/*
 * Each call returns a new, empty in-memory object, so HdaBinderSerializer given this factory
 * builds DataBinderImpl binders.
 */
package oracle.stellent.ridc.model.impl;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataFactory;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

/**
 * Creates the in-memory implementations of the model.
 */
public class DataFactoryImpl implements DataFactory {

    public DataBinder createBinder() {
        return new DataBinderImpl();
    }

    public DataResultSet createResultSet() {
        return new DataResultSetImpl();
    }

    public DataObject createDataObject() {
        // Rows read by the serializer come from here, and addRow copies them into
        // DataResultSetRow.
        return new DataObjectImpl();
    }
}
