/*
 * Lists grid tooltip kinds whose labels are unit and format hints; toString returns the label, and
 * getValue maps a label back to its constant.
 */
package com.brimemex.utils.pusk.views.model;

import java.util.HashMap;
import java.util.Map;

public enum GridTooltipType {
    MEMORY("Мб"),
    DATE_TIME("ДД.ММ.ГГГГ  ЧЧ:ММ:СС"),
    DURATION_OF_TIME("ДД ЧЧ:ММ:СС");

    private final String name;
    private static Map<String, GridTooltipType> valueMap;

    private GridTooltipType(String s) {
        name = s;
    }

    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    public String toString() {
        return name;
    }

    /**
     * Builds the label map lazily on first use under the class lock; a null or unknown label gives
     * null.
     */
    public static synchronized GridTooltipType getValue(String s) {
        if (s == null) return null;

        if (null == valueMap) {
            valueMap = new HashMap<>();
            for (GridTooltipType value : GridTooltipType.values()) {
                valueMap.put(value.toString(), value);
            }
        }

        return valueMap.get(s);
    }
}
