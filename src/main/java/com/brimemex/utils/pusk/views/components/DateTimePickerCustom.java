/*
 * Combines a date picker and a time picker under a label into one java.util.Date value, converting
 * through the system default time zone. bind pushes the getter's current value into the pickers
 * once, then registers listeners so that any change to either picker rebuilds a Date and hands it
 * to the setter. Each call to bind adds another pair of listeners.
 */
package com.brimemex.utils.pusk.views.components;

import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.timepicker.TimePicker;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DateTimePickerCustom extends FormLayout {


    private Label label = new Label();
    private DatePicker datePicker = new DatePicker();
    private TimePicker timePicker = new TimePicker();

    private ZoneId zoneId = ZoneId.systemDefault();


    public DateTimePickerCustom(String header) {
        super();

        label.setText(header);
        label.setClassName("label");
        datePicker.setClearButtonVisible(true);
        timePicker.setClearButtonVisible(true);

        datePicker.setMinWidth("130px");


        add(label, datePicker, timePicker);
        // Two columns at every width; the label spans both, so the two pickers share the second
        // row.
        setResponsiveSteps(new ResponsiveStep("0", 2));
        setColspan(label, 2);
    }

    /**
     * With no date picked the setter receives null even if a time is set; a date with an empty
     * time uses LocalTime.MIN, so it becomes that date at 00:00 in zoneId.
     */
    private void setValue(Consumer<Date> setter) {
        Date currentDate=null;
        if (datePicker.getValue() != null) {
            LocalDateTime currentLocalDateTime = datePicker.getValue().atTime(timePicker.getValue() != null ? timePicker.getValue() : LocalTime.MIN);
            currentDate = Date.from(currentLocalDateTime.atZone(zoneId).toInstant());
        }
        setter.accept(currentDate);
    }

    public void bind(Consumer<Date> setter, Supplier<Date> getter) {
        // The initial value is loaded before the listeners are added, so filling the pickers here
        // does not call the setter back.
        setValue(getter.get());
        datePicker.addValueChangeListener(e -> this.setValue(setter));
        timePicker.addValueChangeListener(e -> this.setValue(setter));
    }

    private void setValue(Date localDateTime) {
        if (localDateTime == null) {
            datePicker.setValue(null);
            timePicker.setValue(null);
            return;
        }
        // The epoch date is treated as "no value"
        if(localDateTime.equals(new Date(0))) {
            datePicker.setValue(null);
            timePicker.setValue(null);
            return;
        }
        // Converts in the same zoneId as the setter path, so reading a value and writing it back
        // use one zone.
        ZonedDateTime zonedDateTime = Instant.ofEpochMilli(localDateTime.getTime()).atZone(zoneId);
        datePicker.setValue(zonedDateTime.toLocalDate());
        timePicker.setValue(zonedDateTime.toLocalTime());
    }
}
