/*
 * Binds the main-info custom element from the main-info.ts module to a server-side Vaadin
 * LitTemplate component.
 */
package com.brimemex.utils.pusk.views.components.html;

import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.littemplate.LitTemplate;

/**
 * The tag must match the element name that the TypeScript module registers.
 */
@Tag("main-info")
@JsModule("./src/main-info.ts")
public class MainInfoHtml extends LitTemplate {
}
