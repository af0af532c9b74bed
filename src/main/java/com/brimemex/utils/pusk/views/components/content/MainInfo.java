/*
 * Builds a page column with a centred block holding `MainInfoHtml` at 70% width, followed by a
 * full-size row that holds the footer. The footer is aligned to the row's end, so it sits at the
 * far edge of the row rather than directly under the block.
 */
package com.brimemex.utils.pusk.views.components.content;

import com.brimemex.utils.pusk.views.components.Footer;
import com.brimemex.utils.pusk.views.components.html.MainInfoHtml;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class MainInfo extends VerticalLayout {

    public MainInfo() {
        VerticalLayout infoLayout = new VerticalLayout();
        infoLayout.add(new MainInfoHtml());
        // The alignment is set on this layout for the child, so the block is centred within this
        // column, not within its own contents.
        setAlignSelf(FlexComponent.Alignment.CENTER, infoLayout);
        infoLayout.setWidth("70%");
        VerticalLayout footer = new Footer();
        footer.setWidthFull();
        HorizontalLayout horizontalLayout = new HorizontalLayout(footer);
        horizontalLayout.setAlignSelf(FlexComponent.Alignment.END, footer);
        // The row fills all available space, which gives the footer's END alignment room to take
        // effect.
        horizontalLayout.setSizeFull();
        add(infoLayout, horizontalLayout);
        setPadding(false);
    }
}
