/*
 * Builds a notification pinned to the top centre and styled by the given theme variant, holding
 * the message in a row beside a close button that closes it. addMessage can append further lines
 * after construction.
 */
package com.brimemex.utils.pusk.views.components;

import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

/**
 *
 * Текст уведомления с возможностью закрытия.
 *
 */

public class ClosableNotification extends Notification {
  public ClosableNotification(String message, NotificationVariant theme) {
    addThemeVariants(theme);
    setPosition(Notification.Position.TOP_CENTER);

    Div text = new Div(new Text(message));

    Button closeButton = new Button(new Icon("lumo", "cross"));
    closeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
    closeButton.getElement().setAttribute("aria-label", "Close");
    // close() belongs to this notification, so the click dismisses the whole notification and not
    // just the row.
    closeButton.addClickListener(event -> {
      close();
    });

    HorizontalLayout layout = new HorizontalLayout(text, closeButton);
    layout.setAlignItems(FlexComponent.Alignment.CENTER);
    add(layout);
  }

  /**
   * Each call adds a new Div directly to the notification, below the message-and-button row, so
   * the close button stays beside the first message only.
   */
  public void addMessage(String message) {
    Div text = new Div(new Text(message));
    add(text);
  }
}
