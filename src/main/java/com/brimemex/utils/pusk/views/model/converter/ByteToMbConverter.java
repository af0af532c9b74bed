/*
 * Converts between a megabyte field value and a byte count in the model, at 1024 × 1024 bytes per
 * megabyte.
 */
package com.brimemex.utils.pusk.views.model.converter;

import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;

/**
 * Поле в МБ, модель в байтах
 */
public class ByteToMbConverter implements Converter<Double, Long> {

    @Override
    public Result<Long> convertToModel(Double mb, ValueContext context) {
        // An empty field stores 0; 1.5 MB becomes round(1572864.0) = 1572864 bytes.
        return Result.ok(mb == null ? 0L : Math.round(mb * 1024 * 1024));
    }

    @Override
    public Double convertToPresentation(Long bytes, ValueContext context) {
        return ViewUtil.round(ViewUtil.getMbFromBytes(bytes));
    }
}
