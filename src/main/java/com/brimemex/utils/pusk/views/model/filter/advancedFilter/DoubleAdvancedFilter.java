/*
 * Advanced filter that can be built with or without suffix text; an unchecked cast widens the
 * function's result to Object, and the one-argument form leaves the suffix null.
 */
package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class DoubleAdvancedFilter<T> extends AdvancedFilter<T, Object> {


    public DoubleAdvancedFilter(final Function<T, ?> filterFunction, final String suffixText) {
        super((Function<T, Object>) filterFunction, suffixText);
    }

    public DoubleAdvancedFilter(final Function<T, ?> filterFunction) {
        super((Function<T, Object>) filterFunction);
    }
}
