/*
 * Holds the settings for one grid column: the value provider, an optional comparator, a flag
 * marking the column as a component column, a filter, the text alignment and the tooltip type.
 * Only the nested builder creates instances, so the class has no setters.
 */
package com.brimemex.utils.pusk.views.model;

import com.brimemex.utils.pusk.views.model.filter.advancedFilter.AdvancedFilter;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.function.ValueProvider;

import java.util.Comparator;

public class ColumnPart<T, Z> {
    private ValueProvider<T, Z> columnProvider;
    private Comparator<T> comparator;
    private boolean isComponent;
    private AdvancedFilter filter;
    private ColumnTextAlign columnTextAlign;
    private GridTooltipType tooltipType;

    /**
     * The builder keeps the provider as ValueProvider<T, ?>, so this cast is not checked at
     * runtime; if the caller's Z differs from the provider's real value type, the error appears
     * only when a value is read.
     */
    @SuppressWarnings("unchecked")
    private ColumnPart(ColumnPartBuilder<T> columnPartBuilder) {
        this.columnProvider = (ValueProvider<T, Z>) columnPartBuilder.columnProvider;
        this.comparator = columnPartBuilder.comparator;
        this.isComponent = columnPartBuilder.isComponent;
        this.filter = columnPartBuilder.filter;
        this.columnTextAlign = columnPartBuilder.columnTextAlign;
        this.tooltipType = columnPartBuilder.tooltipType;
    }

    public ValueProvider<T, Z> getColumnProvider() {
        return columnProvider;
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    public boolean isComponent() {
        return isComponent;
    }

    public AdvancedFilter getFilter() {
        return filter;
    }

    public ColumnTextAlign getColumnTextAlign() {
        return columnTextAlign;
    }

    public GridTooltipType getTooltipType() {
        return tooltipType;
    }

    /**
     * Only the value provider is required, through the constructor; any setter left uncalled
     * leaves its field null, or false for the component flag. Each setter returns this, so calls
     * can be chained before build().
     */
    public static class ColumnPartBuilder<T> {
        private ValueProvider<T, ?> columnProvider;
        private Comparator<T> comparator;
        private boolean isComponent;
        private AdvancedFilter<T, ?> filter;
        private ColumnTextAlign columnTextAlign;
        private GridTooltipType tooltipType;

        public ColumnPartBuilder(ValueProvider<T, ?> columnProvider) {
            this.columnProvider = columnProvider;
        }

        public ColumnPartBuilder<T> setComparator(Comparator<T> comparator) {
            this.comparator = comparator;
            return this;
        }

        public ColumnPartBuilder<T> setComponent(boolean isComponent) {
            this.isComponent = isComponent;
            return this;
        }

        public ColumnPartBuilder<T> setFilter(AdvancedFilter<T, ?> filter) {
            this.filter = filter;
            return this;
        }

        public ColumnPartBuilder<T> setColumnTextAlign(ColumnTextAlign columnTextAlign) {
            this.columnTextAlign = columnTextAlign;
            return this;
        }

        public ColumnPartBuilder<T> setTooltipType(GridTooltipType tooltipType) {
            this.tooltipType = tooltipType;
            return this;
        }

        /**
         * Returns the raw ColumnPart type, so the caller chooses Z when assigning the result, with
         * an unchecked conversion.
         */
        public ColumnPart build() {
            return new ColumnPart(this);
        }
    }
}
