/*
 * Mutable single-slot holder for an untyped value, with Lombok getter, setter and all-arguments
 * constructor.
 */
package com.brimemex.utils.pusk.views.components.grids.filter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Значение поля фильтра для BeanValidationBinder
 */
@Getter
@Setter
@AllArgsConstructor
public class ValueWrapper {
    private Object value;
}
