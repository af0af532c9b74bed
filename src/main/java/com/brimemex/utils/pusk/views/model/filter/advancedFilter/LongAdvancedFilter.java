/*
 * Advanced filter built with or without suffix text; an unchecked cast turns any function into one
 * returning Object, and omitting the suffix leaves it null.
 */
package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class LongAdvancedFilter<T> extends AdvancedFilter<T, Object> {

    public LongAdvancedFilter(final Function<T, ?> filterFunction, final String suffixText) {
        super((Function<T, Object>) filterFunction, suffixText);
    }

    public LongAdvancedFilter(final Function<T, ?> filterFunction) {
        super((Function<T, Object>) filterFunction);
    }

}
