/*
 * A text filter input bound to a ValueWrapper: setValueWrapper binds and loads the wrapper,
 * writeBeanIfValid writes the text back and returns the wrapper's value, and reset removes the
 * binding.
 */
package com.brimemex.utils.pusk.views.components.grids.filter;

import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

public class TextValueField extends TextField {

    private ValueWrapper valueWrapper;

    private BeanValidationBinder<ValueWrapper> binder;

    public TextValueField() {
        super();
        setLabel("Значение");
        setClearButtonVisible(true);
        binder = new BeanValidationBinder<>(ValueWrapper.class);
    }

    public void setValueWrapper(ValueWrapper valueWrapper) {
        bindTextField(valueWrapper);
        this.valueWrapper = valueWrapper;
    }

    private void bindTextField(ValueWrapper valueWrapper) {
        binder.forField(this)
                .bind(wrapper -> {
                            // Null shows as an empty string and other values through
                            // String.valueOf, e.g. 42 shows "42".
                            if(wrapper.getValue() == null) {
                                return "";
                            }
                            return String.valueOf(wrapper.getValue());
                                },
                        (wrapper, text) ->  wrapper.setValue(text)
        );
        binder.readBean(valueWrapper);
    }

    public Object writeBeanIfValid() {
        binder.writeBeanIfValid(valueWrapper);
        return valueWrapper.getValue();
    }

    public void reset() {
        binder.removeBinding(this);
    }
}
