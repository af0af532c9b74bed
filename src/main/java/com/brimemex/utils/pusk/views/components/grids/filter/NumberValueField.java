/*
 * A numeric filter input that edits the value inside a ValueWrapper through a Vaadin binder,
 * converting between the field's Double and the wrapper's Integer, Long or other number.
 * setValueWrapper must come first: it binds the field, loads the wrapper into it and records the
 * target class used when writing back. writeBeanIfValid then pushes the field into that same
 * wrapper and returns its value. reset removes the binding so that binding again does not stack a
 * second binding on this field. Conversion errors are logged and shown as a notification instead
 * of being thrown.
 */
package com.brimemex.utils.pusk.views.components.grids.filter;

import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberValueField extends NumberField {

    private ValueWrapper valueWrapper;

    private BeanValidationBinder<ValueWrapper> binder;

    private Class classType;

    public static final String DATA_ERROR = "Ошибка преобразования данных";

    private static final Logger LOGGER = LoggerFactory.getLogger(NumberField.class);

    public NumberValueField() {
        super();
        setLabel("Значение");
        setClearButtonVisible(true);
        binder = new BeanValidationBinder<>(ValueWrapper.class);
    }

    public void setValueWrapper(ValueWrapper value, Class classType) {
        // Binding before classType is assigned works because readBean only runs the getter; the
        // setter reads classType when a value is written back.
        bindNumberField(value);
        this.valueWrapper = value;
        this.classType = classType;
    }

    private void bindNumberField(ValueWrapper valueWrapper) {
        binder.forField(this)
                .bind(wrapper -> {
                    try {
                        if(wrapper.getValue() == null) {
                            return null;
                        }
                        // Integer and Long are widened to double, e.g. 5 shows as 5.0; any other
                        // type is cast to Double, so a value of another class fails here, is
                        // logged and reported, and the field shows empty.
                        if (wrapper.getValue() instanceof Integer) {
                            return ((Integer) wrapper.getValue()).doubleValue();
                        } else if (wrapper.getValue() instanceof Long) {
                            return ((Long) wrapper.getValue()).doubleValue();
                        } else {
                            return (Double) wrapper.getValue();
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error binding value " + wrapper.getValue() + " to number field", e);
                        ViewUtil.showErrorNotification(DATA_ERROR);
                    }
                    return null;
                },
                        (wrapper, number) -> {
                            try {
                                if (number == null) {
                                    wrapper.setValue(null);
                                } else if (isInteger(classType)) {
                                    wrapper.setValue(number.intValue());
                                } else if (isLong(classType)) {
                                    wrapper.setValue(number.longValue());
                                } else {
                                    wrapper.setValue(number);
                                }
                            } catch (Exception e) {
                                LOGGER.error("Error binding value " + number + " from number field", e);
                                ViewUtil.showErrorNotification(DATA_ERROR);
                            }
                            }
        );
        binder.readBean(valueWrapper);
    }

    private boolean isInteger(Class classType) {
        return Integer.class.isAssignableFrom(classType);
    }

    private boolean isLong(Class classType) {
        return Long.class.isAssignableFrom(classType);
    }

    public Object writeBeanIfValid() {
        // If validation fails the wrapper is left untouched, so its previous value is returned.
        binder.writeBeanIfValid(valueWrapper);
        return valueWrapper.getValue();
    }

    public void reset() {
        binder.removeBinding(this);
    }
}
