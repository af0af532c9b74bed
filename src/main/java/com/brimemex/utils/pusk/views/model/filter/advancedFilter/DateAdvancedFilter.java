package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class DateAdvancedFilter<T> extends AdvancedFilter {

    public DateAdvancedFilter(final Function filterFunction) {
        super(filterFunction);
    }
}
