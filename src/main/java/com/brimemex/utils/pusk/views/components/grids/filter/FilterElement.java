/*
 * Edits one ValueFilter as a row made of a column picker, an operator picker, a value field that
 * matches the chosen column's filter type, and a delete button. Choosing a column looks up its
 * ColumnPart, stores that part's filter function on the bean, swaps in the text, number or date
 * field and narrows the operator list. Choosing FILLED or NOT_FILLED clears and disables the value
 * field. Column and operator go through a BeanValidationBinder as required fields, while the value
 * is moved by hand between the bean and whichever field is shown; refresh() reads the bean back
 * into the row.
 */
package com.brimemex.utils.pusk.views.components.grids.filter;

import com.brimemex.utils.pusk.model.gridFilter.ValueFilter;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.AdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DateAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.DoubleAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.IntegerAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.LongAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.PredicateEnum;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.Map;
import java.util.Set;

public class FilterElement extends FormLayout {
    private ComboBox<String> columnComboBox = new ComboBox<>("Колонка");
    private ComboBox<PredicateEnum> predicateComboBox = new ComboBox<>("Оператор");
    private NumberValueField numberField = new NumberValueField();
    private TextValueField textField = new TextValueField();
    private DateValueField dateTimePicker = new DateValueField();
    private Button deleteBtn = new Button(VaadinIcon.TRASH.create());
    private BeanValidationBinder<ValueFilter> binder;
    private ValueFilter valueFilter;
    /**
     * Key set of the map given to the constructor; it is also the column combo box's item list.
     */
    private Set<String> columnsKey;
    /**
     * Filter of the selected column, null until a known column is chosen; every value read and
     * write dispatches on its subtype.
     */
    private AdvancedFilter currentAdvancedFilter;
    private FormLayout valueLayout = new FormLayout();

    public FilterElement(ValueFilter valueFilter, Map<String, ColumnPart> columnsParts) {
        binder = new BeanValidationBinder<>(ValueFilter.class);
        this.valueFilter = valueFilter;
        columnsKey = columnsParts.keySet();
        columnComboBox.setItems(columnsKey);
        // Switching column clears the newly shown field, so a value typed for the old column does
        // not stay in a field of another type.
        columnComboBox.addValueChangeListener(event -> {
            changeColumn(valueFilter, columnsParts, event.getValue());
            setValueToField(null);
        });

        predicateComboBox.setItems(PredicateEnum.values());

        // A null operator re-enables input; FILLED and NOT_FILLED take no operand, so the value is
        // cleared and all three value fields are locked.
        predicateComboBox.addValueChangeListener(event -> {
            if(event.getValue() == null){
                enabledValueFields(true);
                return;
            }

            switch (event.getValue()) {
                case FILLED:
                case NOT_FILLED:{
                    setValueToField(null);
                    enabledValueFields(false);
                    break;
                }
                default:
                    enabledValueFields(true);
            }
        });

        // Setting the column first fires the listener above, which sets currentAdvancedFilter and
        // the field. Only then can setValueToField dispatch on the right type. Because that
        // listener also clears the field, the saved value is restored right after.
        columnComboBox.setValue(valueFilter.getColumnKey());


        if(valueFilter.getValue() != null) {
            setValueToField(valueFilter.getValue());
        }


        // bind ends with readBean, which sets the operator and so fires the operator listener,
        // disabling the value field when the saved operator is FILLED or NOT_FILLED.
        bind(valueFilter);

        deleteBtn.addThemeVariants(ButtonVariant.LUMO_ERROR);

        textField.setWidthFull();
        numberField.setWidthFull();
        dateTimePicker.setWidthFull();
        dateTimePicker.getStyle().set("padding-top", "5px");

        // No known column was chosen, so changeColumn never filled valueLayout; the text field is
        // shown until a column is picked.
        if(currentAdvancedFilter == null) {
            valueLayout.add(textField);
        }

        add(
                columnComboBox,
                predicateComboBox,
                valueLayout,
                deleteBtn);

        // Twelve grid columns split 4 + 2 + 5 + 1, which adds up to exactly one row for the four
        // parts.
        setResponsiveSteps(new ResponsiveStep("0", 12));
        setColspan(columnComboBox, 4);
        setColspan(predicateComboBox, 2);
        setColspan(valueLayout, 5);
        setColspan(deleteBtn, 1);

    }

    private void enabledValueFields(boolean enabled){
        textField.setEnabled(enabled);
        numberField.setEnabled(enabled);
        dateTimePicker.setEnabled(enabled);
    }

    /**
     * Hands the value to the field for the current filter type and tells the number field which
     * numeric class to use; with no filter or an unknown subtype nothing happens.
     */
    private void setValueToField(Object value){

        if(currentAdvancedFilter instanceof StringAdvancedFilter) {
            textField.setValueWrapper(new ValueWrapper(value));
        }

        if(currentAdvancedFilter instanceof IntegerAdvancedFilter) {
            numberField.setValueWrapper(new ValueWrapper(value), Integer.class);
        }
        if(currentAdvancedFilter instanceof DoubleAdvancedFilter) {
            numberField.setValueWrapper(new ValueWrapper(value), Double.class);
        }
        if(currentAdvancedFilter instanceof LongAdvancedFilter) {
            numberField.setValueWrapper(new ValueWrapper(value), Long.class);
        }
        if(currentAdvancedFilter instanceof DateAdvancedFilter) {
            dateTimePicker.setValueWrapper(new ValueWrapper(value));
        }

    }

    /**
     * readBean may change the column and so clear the value field through the column listener,
     * which is why the bean's value is pushed back afterwards.
     */
    public void refresh(){
        binder.readBean(valueFilter);
        if(valueFilter.getValue() != null) {
            setValueToField(valueFilter.getValue());
        }
    }

    /**
     * Only column and operator are bound, so this checks that both are set; the value field is not
     * part of this check.
     */
    public boolean validate() {
        binder.validate();
        return binder.isValid();
    }

    /**
     * The value is copied from the visible field onto the bean first, by hand and regardless of
     * the binder's result; the binder then writes column and operator only when both pass.
     */
    public void writeBeanIfValid(){

        if(currentAdvancedFilter instanceof StringAdvancedFilter) {
            valueFilter.setValue(textField.writeBeanIfValid());
        }

        if(currentAdvancedFilter instanceof IntegerAdvancedFilter ||
                currentAdvancedFilter instanceof DoubleAdvancedFilter ||
                currentAdvancedFilter instanceof LongAdvancedFilter) {
            valueFilter.setValue(numberField.writeBeanIfValid());
        }

        if(currentAdvancedFilter instanceof DateAdvancedFilter) {
            valueFilter.setValue(dateTimePicker.writeBeanIfValid());
        }

        binder.writeBeanIfValid(valueFilter);
    }

    /**
     * An unknown key returns early and keeps the previous filter and field. Otherwise the matching
     * field replaces the old one and the operator choices are narrowed. For example, a date column
     * offers MORE, LESS, EQUAL, NOT_EQUAL, FILLED and NOT_FILLED but not CONTAIN, while numeric
     * columns get every PredicateEnum value.
     */
    private void changeColumn(ValueFilter valueFilter, Map<String, ColumnPart> columnsParts, String columnKey){

        ColumnPart cp = columnsParts.get(columnKey);

        if (cp == null) return;

        currentAdvancedFilter = cp.getFilter();
        // The column's filter function goes onto the bean at once, outside the binder, so it
        // changes even if the row is never written.
        valueFilter.setFunction(cp.getFilter().getFilterFunction());

        valueLayout.removeAll();

        if(currentAdvancedFilter instanceof StringAdvancedFilter) {

            valueLayout.add(textField);

            predicateComboBox.setItems(
                    PredicateEnum.EQUAL,
                    PredicateEnum.NOT_EQUAL,
                    PredicateEnum.CONTAIN,
                    PredicateEnum.FILLED,
                    PredicateEnum.NOT_FILLED);
        }else if(currentAdvancedFilter instanceof IntegerAdvancedFilter ||
                currentAdvancedFilter instanceof DoubleAdvancedFilter ||
                currentAdvancedFilter instanceof LongAdvancedFilter) {

            valueLayout.add(numberField);

            predicateComboBox.setItems(PredicateEnum.values());
            // The suffix is set to null when absent, so a suffix from an earlier numeric column
            // does not linger.
            if (currentAdvancedFilter.getSuffixText() != null) {
                numberField.setSuffixComponent(new Div(new Text(currentAdvancedFilter.getSuffixText())));
            }else{
                numberField.setSuffixComponent(null);
            }
        }else if(currentAdvancedFilter instanceof DateAdvancedFilter) {

            valueLayout.add(dateTimePicker);

            predicateComboBox.setItems(
                    PredicateEnum.MORE,
                    PredicateEnum.LESS,
                    PredicateEnum.EQUAL,
                    PredicateEnum.NOT_EQUAL,
                    PredicateEnum.FILLED,
                    PredicateEnum.NOT_FILLED);
        }
    }

    public Button getDeleteBtn() {
        return deleteBtn;
    }

    public void bind(ValueFilter valueFilter){
        binder.forField(columnComboBox)
                .asRequired("Обязательное поле")
                .bind(ValueFilter::getColumnKey, ValueFilter::setColumnKey);

        binder.forField(predicateComboBox)
                .asRequired("Обязательное поле")
                .bind(ValueFilter::getPredicate, ValueFilter::setPredicate);

        binder.readBean(valueFilter);
    }

    /**
     * Reads the bean, not the combo box, so it reflects the column last read or written; a fresh
     * bean with no column key counts as empty.
     */
    public boolean isEmptyObject(){
        return valueFilter.getColumnKey() == null;
    }

    public ValueFilter getValueFilter() {
        return valueFilter;
    }
}
