package oracle.stellent.ridc;

import java.util.ArrayList;
import java.util.List;

public class RIDCVersionProperties {

    /**
     * Return the version string
     * 
     * @return the version string
     */
    public static String getVersion() {
        return "11.1.1.5.0.7500";
    }

    /**
     * Checks compatibility
     * 
     * @param reqVersion version that should be at or below library to pass
     * @return true if compatible, else false
     */
    public static boolean isCompatible(final String reqVersion) throws NumberFormatException {
        // Each dotted part must parse as an integer, or a NumberFormatException is thrown.
        List<Integer> required = new ArrayList<Integer>();
        List<Integer> library = new ArrayList<Integer>();

        String libVersion = getVersion();

        // Transform the library string into an array of Integers
        String[] libparts = null;
        if (libVersion != null && !libVersion.trim().isEmpty()) {
            libparts = libVersion.split("\\.");
            for (String part : libparts) {
                library.add(new Integer(part));
            }
        }

        // Transform required version string into an Integer array list
        String[] reqparts = null;
        if (reqVersion != null && !reqVersion.trim().isEmpty()) {
            reqparts = reqVersion.split("\\.");
            for (String part : reqparts) {
                required.add(new Integer(part));
            }
        }

        // Requested version must not be more specific than our version
        if (required.size() > library.size()) {
            throw new NumberFormatException(String.format("Required version (%s) more specific than library (%s)", reqVersion, libVersion));
        }

        // Compare from the most significant number; the first differing
        // number decides whether the required version is above ours
        for (int i = 0; i < required.size(); i++) {
            if (required.get(i).intValue() > library.get(i).intValue()) {
                return false;
            }
            if (required.get(i).intValue() < library.get(i).intValue()) {
                return true;
            }
        }

        return true;
    }

}
