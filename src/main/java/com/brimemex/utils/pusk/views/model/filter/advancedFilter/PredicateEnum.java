package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.HashMap;
import java.util.Map;

public enum PredicateEnum {

    MORE("больше"),
    LESS("меньше"),
    CONTAIN("содержит"),
    NOT_EQUAL("не равно"),
    FILLED("заполнено"),
    NOT_FILLED("не заполнено"),
    EQUAL("равно");

    private final String name;

    PredicateEnum(final String text) {
        name = text;
    }

    /**
     * Exact, case-sensitive comparison; a null argument gives false.
     */
    public boolean equalsName(final String otherName) {
        return name.equals(otherName);
    }

    @Override
    public String toString() {
        return name;
    }

    // Mapping between the Predicate Name and Enum for quick access.
    private static Map<String, PredicateEnum> valueMap;

    // Lazily builds the lookup from display name to constant on first use.
    public static synchronized PredicateEnum getValue(final String text) {

        if (valueMap == null) {
            valueMap = new HashMap<>();
            for (PredicateEnum predicate: PredicateEnum.values()) {
                // Keys come from toString, so changing it changes which texts resolve.
                valueMap.put(predicate.toString(), predicate);
            }
        }
        // Returns null when no constant's display name matches exactly; the match is
        // case-sensitive.
        return valueMap.get(text);
    }
}
