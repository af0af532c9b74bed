/*
 * Builds a column header: a small label over a full-width filter field, with an optional tooltip
 * on the whole header. The four-argument form ties the field to a filter map keyed by label text,
 * reading its value on creation and on refreshHeader and sending each edit to a consumer as a
 * (label, value) pair.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com.brimemex.utils.pusk.views.model.filter.GridFilter;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class GridHeader extends HorizontalLayout {
    private final String labelText;

    /**
     * Stays null when the two-argument constructor is used, which turns refreshHeader into a
     * no-op.
     */
    private Supplier<Map<String, GridFilter.Filter>> filterGetSupplier;
    private TextField textField = new TextField();

    public GridHeader(String labelText, String tooltipText, BiConsumer<String, String> filterChangeConsumer, Supplier<Map<String, GridFilter.Filter>> filterGetSupplier) {
        this(labelText, tooltipText);
        this.filterGetSupplier = filterGetSupplier;
        // The map must hold an entry for labelText, since the lookup result is used directly; a
        // null first value is shown as an empty field.
        String value = filterGetSupplier.get().get(labelText).getFirstFilterValue();
        if (value == null) textField.setValue("");
        else textField.setValue(value);
        // Registered after the initial value is set, so that value is not sent back to the
        // consumer.
        textField.addValueChangeListener(
                e -> filterChangeConsumer.accept(labelText, e.getValue()));
    }

    public GridHeader(String labelText, String tooltipText) {
        this.labelText = labelText;

        Label label = new Label(labelText);
        label.getStyle()
                .set("padding-top", "var(--lumo-space-m)")
                .set("font-size", "var(--lumo-font-size-xs)");
        textField.setValue("");
        // EAGER sends each keystroke as a value change, so the filter updates while typing.
        textField.setValueChangeMode(ValueChangeMode.EAGER);
        textField.setClearButtonVisible(true);
        textField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        textField.setWidthFull();
        textField.getStyle().set("max-width", "100%");

        VerticalLayout layout = new VerticalLayout(label, textField);
        // Replaces the layout's default theme spacing with extra-small spacing.
        layout.getThemeList().clear();
        layout.getThemeList().add("spacing-xs");

        if (tooltipText != null && !tooltipText.isEmpty())
            Tooltip.forComponent(this).withText(tooltipText).withPosition(Tooltip.TooltipPosition.TOP_START);

        add(layout);
    }

    public void setValue(String value) {
        textField.setValue(value);
    }

    public void refreshHeader() {
        if (filterGetSupplier == null) return;
        String value = filterGetSupplier.get().get(labelText).getFirstFilterValue();
        if (value == null) textField.setValue("");
        else textField.setValue(value);
    }

    public void setFilterFieldVisible(boolean visible) {
        textField.setVisible(visible);
    }

    public boolean isFilterFieldVisible() {
        return textField.isVisible();
    }
}
