/*
 * Advanced filter with no suffix option; an unchecked cast widens a function with any result type
 * to a function returning Object.
 */
package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class DateAdvancedFilter<T> extends AdvancedFilter<T, Object> {

    public DateAdvancedFilter(final Function<T, ?> filterFunction) {
        super((Function<T, Object>) filterFunction);
    }
}
