/*
 * A Lit template element whose span with id system_info is injected by Vaadin and filled with the
 * text given to the constructor.
 */
package com.brimemex.utils.pusk.views.components.html;

import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.littemplate.LitTemplate;
import com.vaadin.flow.component.template.Id;

@Tag("about-info")
@JsModule("./src/about-info.ts")
public class AboutInfoHtml extends LitTemplate {

    @Id("system_info")
    private Span systemInfo;

    public AboutInfoHtml(String systemInfo) {
        this.systemInfo.setText(systemInfo);
    }

}
