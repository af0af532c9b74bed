package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class StringAdvancedFilter<T> extends AdvancedFilter {

    public StringAdvancedFilter(final Function filterFunction) {
        super(filterFunction);
    }
}
