/*
 * Decides which rows a GridListDataView shows: a row must pass a free-text search across all
 * registered columns, every column filter and every advanced ValueFilter condition. After
 * setDataView installs test as the view's filter, each setter stores its criterion and refreshAll
 * re-runs the filter; before that, setters only store state.
 */
package com.brimemex.utils.pusk.views.model.filter;

import com.brimemex.utils.pusk.model.gridFilter.ValueFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.PredicateEnum;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.grid.dataview.GridListDataView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Фильтр строк грида InfoGridLayout: строка поиска, фильтры в заголовках колонок и расширенные фильтры (ValueFilter)
 */
public class GridFilter<T> {
    private final Map<String, Filter<T>> columnFilter = new HashMap<>();
    private List<ValueFilter> advancedFilters = new ArrayList<>();
    private String commonField = "";
    private GridListDataView<T> dataView;

    public void setDataView(GridListDataView<T> dataView) {
        this.dataView = dataView;
        dataView.setFilter(this::test);
    }

    public void createColumnFilter(String columnKey, Filter<T> filter) {
        columnFilter.put(columnKey, filter);
    }

    public void setCommonField(String value) {
        // Lower-cased here because Filter.getText lower-cases the cell text, which makes the
        // search case-insensitive; null clears the search.
        commonField = value == null ? "" : value.toLowerCase();
        refresh();
    }

    /**
     * An unregistered key makes get return null and the assignment throw NullPointerException; a
     * null or empty value clears the filter.
     */
    public void setFilterColumnValue(String columnKey, String value) {
        columnFilter.get(columnKey).values = value == null || value.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(value));
        refresh();
    }

    public void setFilterColumnValue(String columnKey, Set<String> values) {
        columnFilter.get(columnKey).values = new ArrayList<>(values);
        refresh();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map<String, Filter> getColumnFilter() {
        return (Map) columnFilter;
    }

    public void setAdvancedFilters(List<ValueFilter> filters) {
        advancedFilters = new ArrayList<>(filters);
        refresh();
    }

    public void clearFilter() {
        commonField = "";
        columnFilter.values().forEach(f -> f.values.clear());
        advancedFilters = new ArrayList<>();
        refresh();
    }

    private void refresh() {
        if (dataView != null) {
            dataView.refreshAll();
        }
    }

    private boolean test(T item) {
        // The search passes when any column's lower-cased text contains it; with no registered
        // columns noneMatch is true on the empty stream, so a non-empty search hides every row.
        if (!commonField.isEmpty() && columnFilter.values().stream().noneMatch(f -> f.getText(item).contains(commonField))) {
            return false;
        }
        for (Filter<T> filter : columnFilter.values()) {
            if (!filter.test(item)) {
                return false;
            }
        }
        for (ValueFilter valueFilter : advancedFilters) {
            // Conditions lacking a function or a predicate are skipped rather than failing the
            // row.
            if (valueFilter.getFunction() != null && valueFilter.getPredicate() != null
                    && !matches(valueFilter.getPredicate(), valueFilter.getFunction().apply(item), valueFilter.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** Значения из конфига приходят из Gson как Double или строка даты "dd.MM.yyyy HH:mm:ss" */
    private static boolean matches(PredicateEnum predicate, Object actual, Object expected) {
        boolean emptyActual = isEmpty(actual);
        switch (predicate) {
            case FILLED:
                return !emptyActual;
            case NOT_FILLED:
                return emptyActual;
        }
        // If either side is empty, only EQUAL and NOT_EQUAL can pass: null against 5 fails EQUAL
        // and passes NOT_EQUAL, two empty values pass EQUAL, and MORE, LESS or CONTAIN give false.
        if (emptyActual || isEmpty(expected)) {
            boolean same = emptyActual && isEmpty(expected);
            return predicate == PredicateEnum.EQUAL ? same : predicate == PredicateEnum.NOT_EQUAL && !same;
        }
        if (predicate == PredicateEnum.CONTAIN) {
            return toText(actual).toLowerCase().contains(toText(expected).toLowerCase());
        }
        int compare;
        try {
            compare = compare(actual, expected);
        } catch (ParseException e) {
            // An expected date string that does not parse makes the row fail the condition.
            return false;
        }
        switch (predicate) {
            case MORE:
                return compare > 0;
            case LESS:
                return compare < 0;
            case EQUAL:
                return compare == 0;
            default:
                return compare != 0;
        }
    }

    private static int compare(Object actual, Object expected) throws ParseException {
        if (actual instanceof Number && expected instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
        }
        if (actual instanceof Date) {
            // A non-Date expected value is parsed from its text form; with second precision, 1500
            // ms and 1999 ms both truncate to second 1 and compare equal.
            Date date = expected instanceof Date ? (Date) expected
                    : new SimpleDateFormat(ViewUtil.DATE_FORMAT_STRING).parse(toText(expected));
            // с точностью до секунды, как в поле выбора даты
            return Long.compare(((Date) actual).getTime() / 1000, date.getTime() / 1000);
        }
        // All other pairs compare as case-insensitive text, so a number against a string is
        // lexicographic: 10 against "9" compares "10" with "9" and comes out less.
        return toText(actual).compareToIgnoreCase(toText(expected));
    }

    private static boolean isEmpty(Object value) {
        // A Date at epoch millisecond 0 counts as empty, as does any value whose string form is
        // empty.
        return value == null || String.valueOf(value).isEmpty() || value instanceof Date && ((Date) value).getTime() == 0;
    }

    /** Целое число без ".0": Gson читает 5 как 5.0 */
    private static String toText(Object value) {
        // 5.0 becomes "5" and 5.5 stays "5.5", so CONTAIN and text comparisons see the integer
        // form.
        if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())) {
            return String.valueOf(((Number) value).longValue());
        }
        return String.valueOf(value);
    }

    /** Фильтр колонки: текст ячейки должен содержать каждое значение (без учета регистра) */
    public static class Filter<T> {
        private final Function<T, Object> function;
        private List<String> values = new ArrayList<>();

        public Filter(Function<T, Object> function) {
            this.function = function;
        }

        public String getFirstFilterValue() {
            return values.isEmpty() ? null : values.get(0);
        }

        private String getText(T item) {
            return String.valueOf(function.apply(item)).toLowerCase();
        }

        private boolean test(T item) {
            // With no values allMatch is true on the empty stream, so the null text is never
            // dereferenced and the row passes.
            String text = values.isEmpty() ? null : getText(item);
            // Every value must appear in the cell text: values "ab" and "cd" both match "abcd",
            // but "ab" and "x" do not.
            return values.stream().allMatch(v -> text.contains(v.toLowerCase()));
        }
    }
}
