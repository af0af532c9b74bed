/*
 * Converts between a megabyte field value and a kilobyte count in the model, at 1024 KB per
 * megabyte.
 */
package com.brimemex.utils.pusk.views.model.converter;

import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;

/**
 * Поле в МБ, модель в КБ
 */
public class KbToMbConverter implements Converter<Double, Integer> {

    @Override
    public Result<Integer> convertToModel(Double mb, ValueContext context) {
        // An empty field stores 0; 0.7 MB gives round(716.8) = 717 KB, then narrowed to int.
        return Result.ok(mb == null ? 0 : (int) Math.round(mb * 1024));
    }

    @Override
    public Double convertToPresentation(Integer kb, ValueContext context) {
        return ViewUtil.round(ViewUtil.getMBfromKb(kb));
    }
}
