/*
 * A mutable name-to-value map of client settings that the client reads by name and checks by type;
 * an unset name reads as null.
 */
package com.cyroza.engine.download.params;

import java.util.HashMap;
import java.util.Map;

public final class HttpParams {
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * Adds every option as one more parameter; null adds none
     */
    public void setOptions(Map<String, ?> options) {
        if (options != null) {
            // Entries replace parameters of the same name already set.
            parameters.putAll(options);
        }
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }
}
