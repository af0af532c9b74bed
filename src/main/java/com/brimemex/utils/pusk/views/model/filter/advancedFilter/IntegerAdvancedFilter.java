/*
 * Advanced filter that can be built with or without suffix text; an unchecked cast widens the
 * wildcard function to return Object, and omitting the suffix leaves it null.
 */
package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class IntegerAdvancedFilter<T> extends AdvancedFilter<T, Object> {

    public IntegerAdvancedFilter(final Function<T, ?> filterFunction, final String suffixText) {
        super((Function<T, Object>) filterFunction, suffixText);
    }

    public IntegerAdvancedFilter(final Function<T, ?> filterFunction) {
        super((Function<T, Object>) filterFunction);
    }

}
