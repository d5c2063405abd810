package cl.ixlazo.core.tools;

import java.util.HashMap;
import java.util.Map;

public class MapTools {

    private MapTools() {
        // no constructor in utility classes
    }

    /**
     * Criteria map holding the single entry name = value.
     */
    public static Map<String, Object> makeQuery(String name, Object value) {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put(name, value);
        return query;
    }
}
