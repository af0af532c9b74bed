/*
 * Date-time picker that reads and writes the value held by a ValueWrapper. setValueWrapper hands
 * the parent's bind a setter that stores the picked Date in the wrapper and a getter that turns
 * the wrapper's value into a Date. String values are parsed with the fixed pattern dd.MM.yyyy
 * HH:mm:ss and other values are cast. Any conversion error is logged and shown as an error
 * notification instead of being thrown.
 */
package com.brimemex.utils.pusk.views.components.grids.filter;

import com.brimemex.utils.pusk.views.components.DateTimePickerCustom;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.textfield.NumberField;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateValueField extends DateTimePickerCustom {

    private ValueWrapper valueWrapper;
    public static final String DATA_ERROR = "Ошибка преобразования данных";

    public DateValueField() {
        super("Значение");
    }

    /**
     * Must be called before writeBeanIfValid, because the valueWrapper field stays null until this
     * assignment runs.
     */
    public void setValueWrapper(ValueWrapper valueWrapper) {
        bind(date -> {
            try {
                valueWrapper.setValue(date);
            } catch (Exception e) {
                LOGGER.error("Error binding value " + date + " from date time picker", e);
                ViewUtil.showErrorNotification(DATA_ERROR);
            }
        }, () -> {
            try {
                // Only String values are parsed; a String in any other pattern throws
                // ParseException, which the catch below turns into a null date.
                if (valueWrapper.getValue() instanceof String) {
                    return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(String.valueOf(valueWrapper.getValue()));
                } else {
                    // A null value passes the cast and yields null; a value of any type other than
                    // Date or String throws ClassCastException, which is caught below.
                    return (Date) valueWrapper.getValue();
                }
            } catch (Exception e) {
                LOGGER.error("Error binding value " + valueWrapper.getValue() + " to date time picker", e);
                ViewUtil.showErrorNotification(DATA_ERROR);
            }
            return null;
        });
        this.valueWrapper = valueWrapper;
    }

    /**
     * Returns the wrapper's current value as it stands, without running any validation.
     */
    public Object writeBeanIfValid() {
        return valueWrapper.getValue();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(NumberField.class);

}
