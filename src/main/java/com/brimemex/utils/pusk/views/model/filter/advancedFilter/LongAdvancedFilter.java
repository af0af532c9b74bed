package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public class LongAdvancedFilter<T> extends AdvancedFilter {

    public LongAdvancedFilter(final Function filterFunction, final String suffixText) {
        super(filterFunction, suffixText);
    }

    public LongAdvancedFilter(final Function filterFunction) {
        super(filterFunction);
    }

}
