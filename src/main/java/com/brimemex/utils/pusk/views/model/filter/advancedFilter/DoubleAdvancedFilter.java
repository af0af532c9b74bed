package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class DoubleAdvancedFilter<T> extends AdvancedFilter {


    public DoubleAdvancedFilter(final Function filterFunction, final String suffixText) {
        super(filterFunction, suffixText);
    }

    public DoubleAdvancedFilter(final Function filterFunction) {
        super(filterFunction);
    }
}
