/*
 * Holds a function that extracts a value from a row of type T, plus an optional suffix label. Both
 * are mutable through setters. The subclasses here all fix the value type to Object and differ
 * only in which constructors they expose.
 */
package com.brimemex.utils.pusk.views.model.filter.advancedFilter;

import java.util.function.Function;

public abstract class AdvancedFilter<T, Z> {

    private Function<T, Z> filterFunction;
    private String suffixText;

    public AdvancedFilter(Function<T, Z> filterFunction, String suffixText) {
        this.filterFunction = filterFunction;
        this.suffixText = suffixText;
    }

    /**
     * Without a suffix argument, suffixText stays null until setSuffixText is called.
     */
    public AdvancedFilter(Function<T, Z> filterFunction) {
        this.filterFunction = filterFunction;
    }

    public Function<T, Z> getFilterFunction() {
        return filterFunction;
    }

    public String getSuffixText() {
        return suffixText;
    }

    public void setFilterFunction(final Function<T, Z> filterFunction) {
        this.filterFunction = filterFunction;
    }

    public void setSuffixText(final String suffixText) {
        this.suffixText = suffixText;
    }
}
