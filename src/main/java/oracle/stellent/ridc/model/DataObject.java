package oracle.stellent.ridc.model;

import java.util.Map;

/**
 * A set of named string values: the local data of a binder, or one row of a result set.
 */
public interface DataObject extends Map<String, String> {

    /**
     * Reads a value as a boolean: "1" and "true" are true, "0" and "false" are false.
     *
     * @param name the name
     * @param defaultValue the answer when the value is missing or neither
     * @return the value
     */
    public boolean getBoolean(String name, boolean defaultValue);
}
