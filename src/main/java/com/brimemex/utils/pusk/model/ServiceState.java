/*
 * Three service states, each with a display name used by toString and for lookups. getValue turns
 * a name back into a constant through a map built from values() on first use. Matching is
 * case-sensitive: "Running" gives RUNNING, while "running" or any unknown text gives null, as does
 * a null argument.
 */
package com.brimemex.utils.pusk.model;

import java.util.HashMap;
import java.util.Map;

public enum ServiceState {
    RUNNING("Running"),
    STOPPED("Stopped"),
    OTHER("Other");

    private final String name;

    private static Map<String, ServiceState> valueMap;

    private ServiceState(String name) {
        this.name = name;
    }

    /**
     * Compares against the display name exactly, so "running" does not match RUNNING; a null
     * argument returns false.
     */
    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }

    public static ServiceState getValue(final String value) {
        if (value == null) {
            return null;
        }
        if (valueMap == null) {
            valueMap = new HashMap<>();
            for (ServiceState serviceState : ServiceState.values()) {
                valueMap.put(serviceState.toString(), serviceState);
            }
        }
        return valueMap.get(value);
    }
}
