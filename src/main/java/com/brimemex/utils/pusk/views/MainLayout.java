/*
 * Builds the application's top navigation bar: a clickable logo and title on the left, and info
 * and settings icons on the right, spread apart in one full-width row. The injected
 * ServerServiceHelper is kept and handed to each dialog the icons open. Clicking the logo fires a
 * LogoClickEvent on the current UI, so views listening there can react without holding a reference
 * to this layout.
 */
package com.brimemex.utils.pusk.views;

import com.brimemex.utils.pusk.views.components.dialogs.AboutDialog;
import com.brimemex.utils.pusk.views.components.dialogs.SettingsDialog;
import com.brimemex.utils.pusk.views.events.LogoClickEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class MainLayout extends AppLayout {
  private final ServerServiceHelper serverServiceHelper;

  public MainLayout(ServerServiceHelper serverServiceHelper) {
    this.serverServiceHelper = serverServiceHelper;

    Image logo = new Image("logo/logo full.png", "Acme Systems");
    logo.setWidth("135px");
    logo.getStyle().set("margin", "16px");
    logo.addClassName("pointer");
    // The event is fired on the current UI rather than on the logo, so only listeners registered
    // on that UI through ComponentUtil receive it; the false flag is passed through unchanged.
    logo.addClickListener(e -> ComponentUtil.fireEvent(UI.getCurrent(), new LogoClickEvent(this, false)));

    H1 header = new H1("Панель Управления Сервисами и Компонентами");
    header.addClassNames("text-l", "m-m");

    HorizontalLayout logoLayout = new HorizontalLayout(logo, header);
    logoLayout.setAlignItems(FlexComponent.Alignment.CENTER);

    Icon infoIcon = CustomIcon.INFO.create();
    infoIcon.addClassName("info-icon");
    infoIcon.addClickListener(e -> {
      // Each click constructs and opens a new dialog instead of reusing one, and the settings icon
      // below does the same.
      AboutDialog aboutDialog = new AboutDialog(serverServiceHelper);
      aboutDialog.open();
    });

    Icon settingsIcon = VaadinIcon.COG.create();
    settingsIcon.addClassName("info-icon");
    settingsIcon.addClickListener(e -> {
      SettingsDialog settingsDialog = new SettingsDialog(serverServiceHelper);
      settingsDialog.open();
    });

    HorizontalLayout btnLayout = new HorizontalLayout(infoIcon, settingsIcon);

    HorizontalLayout headerLayout = new HorizontalLayout(logoLayout, btnLayout);
    // Because headerLayout is full width, BETWEEN pushes logoLayout to the left edge and btnLayout
    // to the right edge.
    headerLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

    headerLayout.setMinHeight("78px");
    // Centres the logo group and the icons vertically within the 78px minimum height.
    headerLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
    headerLayout.setWidthFull();
    headerLayout.addClassNames("py-0", "px-m");
    addToNavbar(headerLayout);
  }
}
