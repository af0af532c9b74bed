/*
 * Exercises GridFilter alone on a plain Vaadin Grid that holds three in-memory rows. Columns
 * "host" and "calls" are registered as filterable before the filter is attached to the grid's data
 * view. Each test then sets a quick search, per-column values or advanced ValueFilter conditions
 * and compares the rows the view still shows. Every change is seen at once through
 * view.getItems().
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.model.gridFilter.ValueFilter;
import com.brimemex.utils.pusk.views.model.filter.GridFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.PredicateEnum;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.dataview.GridListDataView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/** views.model.filter.GridFilter: quick search, column filters and advanced filters (PredicateEnum) */
class GridFilterTest {
    record Row(String host, Integer calls, Date at) {}

    private final Row pc1 = new Row("PC-01", 5, new Date(1_000_000_000_000L));
    /**
     * pc2 has the epoch-zero date, which the filter treats as empty; admin has null calls.
     */
    private final Row pc2 = new Row("pc-02", 40, new Date(0));
    private final Row admin = new Row("ADMIN", null, new Date(1_700_000_000_000L));
    private final GridFilter<Row> filter = new GridFilter<>();
    private GridListDataView<Row> view;

    @BeforeEach
    void grid() {
        view = new Grid<Row>().setItems(List.of(pc1, pc2, admin));
        filter.createColumnFilter("host", new GridFilter.Filter<>(Row::host));
        filter.createColumnFilter("calls", new GridFilter.Filter<>(Row::calls));
        filter.setDataView(view);
    }

    private List<Row> shown() {
        return view.getItems().toList();
    }

    /**
     * Builds one advanced condition from a column getter, a predicate and a value to compare
     * against.
     */
    private ValueFilter<Row, Object> when(Function<Row, Object> column, PredicateEnum predicate, Object value) {
        ValueFilter<Row, Object> f = new ValueFilter<>();
        f.setFunction(column);
        f.setPredicate(predicate);
        f.setValue(value);
        return f;
    }

    @Test
    void quickSearchMatchesAnyFilteredColumnIgnoringCase() {
        filter.setCommonField("PC-0");
        assertEquals(List.of(pc1, pc2), shown());
        // "40" matches pc2 only through the calls column, so numbers are searched as text.
        filter.setCommonField("40");
        assertEquals(List.of(pc2), shown());
        // A null search term removes the quick search, and all three rows come back.
        filter.setCommonField(null);
        assertEquals(3, shown().size());
    }

    @Test
    void columnFiltersNeedEveryValueAndCombineWithSearch() {
        // A set of values means the host must contain both "pc" and "01", ignoring case, so only
        // "PC-01" passes.
        filter.setFilterColumnValue("host", Set.of("pc", "01"));
        assertEquals(List.of(pc1), shown());
        // Setting a new value replaces the old one, and the column filter and quick search must
        // both hold: "p" keeps pc1 and pc2, and "40" keeps only pc2.
        filter.setFilterColumnValue("host", "");
        filter.setFilterColumnValue("host", "p");
        filter.setCommonField("40");
        assertEquals(List.of(pc2), shown());
        filter.clearFilter();
        assertEquals(3, shown().size());
    }

    @Test // numbers come back from config.json as Double
    void advancedNumberComparisons() {
        // Double 5.0 is compared with Integer calls, so MORE keeps only the row with 40. NOT_EQUAL
        // still keeps admin, whose calls are null.
        filter.setAdvancedFilters(List.of(when(r -> r.calls(), PredicateEnum.MORE, 5.0)));
        assertEquals(List.of(pc2), shown());
        filter.setAdvancedFilters(List.of(when(r -> r.calls(), PredicateEnum.EQUAL, 5.0)));
        assertEquals(List.of(pc1), shown());
        filter.setAdvancedFilters(List.of(when(r -> r.calls(), PredicateEnum.NOT_EQUAL, 5.0)));
        assertEquals(List.of(pc2, admin), shown());
        filter.setAdvancedFilters(List.of(when(r -> r.calls(), PredicateEnum.NOT_FILLED, null)));
        assertEquals(List.of(admin), shown());
    }

    @Test // dates come back from config.json as "dd.MM.yyyy HH:mm:ss"; a zero date is empty
    void advancedDateAndTextComparisons() {
        // pc1's date is formatted in the same pattern the filter reads, so MORE keeps only the
        // later admin row.
        String at = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(pc1.at());
        filter.setAdvancedFilters(List.of(when(r -> r.at(), PredicateEnum.MORE, at)));
        assertEquals(List.of(admin), shown());
        // FILLED drops pc2 because its date is epoch zero.
        filter.setAdvancedFilters(List.of(when(r -> r.at(), PredicateEnum.FILLED, null)));
        assertEquals(List.of(pc1, admin), shown());
        // Conditions combine so that a row must pass all of them. pc1 is not earlier than its own
        // date, and pc2's date counts as empty, so no row remains.
        filter.setAdvancedFilters(List.of(when(r -> r.host(), PredicateEnum.CONTAIN, "PC"), when(r -> r.at(), PredicateEnum.LESS, at)));
        assertEquals(List.of(), shown());
        // A condition with a null column function is skipped. "pc-01" still matches "PC-01", so
        // text EQUAL ignores case.
        filter.setAdvancedFilters(List.of(when(r -> r.host(), PredicateEnum.EQUAL, "pc-01"), when(null, PredicateEnum.EQUAL, "x")));
        assertEquals(List.of(pc1), shown());
    }
}
