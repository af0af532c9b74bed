package com.brimemex.utils.pusk.views.components;

import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.AnchorTarget;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class Footer extends VerticalLayout {

    public Footer() {
        Anchor websiteAnchor = new Anchor();
        websiteAnchor.add("company.example");
        // The BLANK target opens the link in a new browser tab and leaves the app page in place.
        websiteAnchor.setTarget(AnchorTarget.BLANK);
        websiteAnchor.setHref("https://company.example/?utm_source=pusk_soft&utm_medium=organic&utm_campaign=pusk");
        websiteAnchor.addClassName("footer-info");

        Icon copyrightIcon = VaadinIcon.COPYRIGHT.create();
        copyrightIcon.setSize("13px");
        copyrightIcon.setColor("white");

        Span commonInfo = new Span("2017-2023. Компания-Пример. Все права защищены.");
        commonInfo.addClassName("footer-info");

        HorizontalLayout common = new HorizontalLayout(copyrightIcon, commonInfo);
        common.setAlignItems(FlexComponent.Alignment.CENTER);
        // A small gap keeps the icon close to its notice text.
        common.getStyle().set("gap", "5px");

        HorizontalLayout layout = new HorizontalLayout(common, new Separator(), websiteAnchor);
        add(layout);
        addClassName("it-expertise-background-color");
    }

    /**
     * Span holding a pipe padded with spaces, styled like the other footer text, placed between
     * the notice and the link.
     */
    private class Separator extends Span {
        public Separator() {
            super("   |   ");
            addClassName("footer-info");
        }
    }
}
