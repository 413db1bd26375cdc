package oracle.stellent.ridc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringTools {

    /**
     * Returns true for null or the empty string.
     *
     * @param value the value
     * @return true if empty
     */
    public static boolean isEmpty(String value) {
        // A string of spaces is not empty here.
        return value == null || value.length() == 0;
    }

    /**
     * Splits a comma separated list into its trimmed, non-empty items.
     *
     * @param csv the list
     * @return the items
     */
    public static List<String> getListFromCsv(String csv) {
        List<String> list = new ArrayList<String>();
        if (csv != null) {
            // Blank items are dropped and the rest are trimmed: " a, ,b," gives [a, b].
            for (String item : csv.split(",")) {
                if (item.trim().length() > 0) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }
}
