/*
 * Advanced filter with no suffix option that widens any function result to Object through an
 * unchecked cast.
 */
package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class StringAdvancedFilter<T> extends AdvancedFilter<T, Object> {

    public StringAdvancedFilter(final Function<T, ?> filterFunction) {
        super((Function<T, Object>) filterFunction);
    }
}
