/*
 * Adds a lenient boolean reader to an insertion-ordered string map.
 */
package oracle.stellent.ridc.model.impl;

import java.util.LinkedHashMap;

import oracle.stellent.ridc.model.DataObject;

/**
 * A DataObject that keeps its values in the order they were put.
 */
public class DataObjectImpl extends LinkedHashMap<String, String> implements DataObject {
    private static final long serialVersionUID = 1L;

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = get(name);
        // "1" must match exactly but "true" ignores case, so "TRUE" gives true, while " 1", "yes"
        // or a missing value fall through to defaultValue.
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
}
