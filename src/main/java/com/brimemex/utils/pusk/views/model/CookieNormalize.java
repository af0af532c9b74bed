package com.brimemex.utils.pusk.views.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Cookie с декодированными именем и значением
 */
@Getter
@AllArgsConstructor
public class CookieNormalize {
    private final String name;
    private final String value;
}
