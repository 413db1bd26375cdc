package oracle.stellent.ridc.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import oracle.stellent.ridc.model.DataObject;

/**
 * HTTP helpers.
 */
public class HttpUtils {

    /**
     * Builds a URL query string, UTF-8 encoded, from the given values.
     *
     * @param parameters the values
     * @return the query string without a leading '?'
     */
    public static String createQueryFromParameters(DataObject parameters) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A null value is skipped together with its name, so no bare "name=" is written.
                if (entry.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder does form encoding, so a space becomes '+': "a b" is written as
                // "a+b".
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException exp) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(exp);
        }
        return query.toString();
    }
}
