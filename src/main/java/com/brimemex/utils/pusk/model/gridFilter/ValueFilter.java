/*
 * One column filter made of three parts: the column key, a PredicateEnum comparison and the value
 * of type Z to compare against, plus a Function from T to Z. Only the key, value and predicate
 * carry @Expose. With expose-only Gson, the function is therefore never written or read and must
 * be set again after loading.
 */
package com.brimemex.utils.pusk.model.gridFilter;

import com.google.gson.annotations.Expose;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.PredicateEnum;

import java.util.function.Function;

/**
 * Фильтры по значению для колонки грида
 */
public class ValueFilter<T, Z> {
    @Expose
    private String columnKey;
    @Expose
    private Z value;
    @Expose
    private PredicateEnum predicate;
    private Function<T, Z> function;

    public String getColumnKey() {
        return columnKey;
    }

    public Z getValue() {
        return value;
    }

    public PredicateEnum getPredicate() {
        return predicate;
    }

    public Function<T, Z> getFunction() {
        return function;
    }

    public void setColumnKey(final String columnKey) {
        this.columnKey = columnKey;
    }

    public void setValue(final Z value) {
        this.value = value;
    }

    public void setPredicate(final PredicateEnum predicate) {
        this.predicate = predicate;
    }

    public void setFunction(final Function<T, Z> function) {
        this.function = function;
    }
}
