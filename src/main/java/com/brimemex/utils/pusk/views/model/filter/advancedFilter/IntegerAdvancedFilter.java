package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class IntegerAdvancedFilter<T> extends AdvancedFilter {

    public IntegerAdvancedFilter(final Function filterFunction, final String suffixText) {
        super(filterFunction, suffixText);
    }

    public IntegerAdvancedFilter(final Function filterFunction) {
        super(filterFunction);
    }

}
