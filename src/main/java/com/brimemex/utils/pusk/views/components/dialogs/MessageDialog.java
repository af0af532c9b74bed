/*
 * Builds a non-modal dialog, 600px wide, with a column of headers, a section for extra content
 * below them, and a footer holding a cancel button and a primary OK button. The varargs
 * constructor builds the layout and turns each Message into an H4. The String overload also puts a
 * full-width text area, filled with the given text, into the extra section, and getMessage returns
 * its edited value. Cancel closes the dialog, but the OK button has no listener here, so callers
 * attach their action through getOkBtn.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

public class MessageDialog extends Dialog {
    private Button okBtn = new Button("Удалить");
    private Button cancelBtn = new Button("Отмена");
    /**
     * Placed in the dialog only by the String constructor; with the other constructor getMessage
     * reads a field that is never shown.
     */
    private TextArea textArea = new TextArea();
    private VerticalLayout verticalLayout;
    /**
     * Protected so subclasses can add their own components under the headers.
     */
    protected VerticalLayout additionalLayout;
    protected VerticalLayout messageLayout;

    public MessageDialog(String textFieldMessage, Message... messages) {
        // Delegating first builds additionalLayout; adding the text area before that would fail on
        // a null layout.
        this(messages);
        textArea.setWidthFull();
        textArea.setValue(textFieldMessage);
        additionalLayout.add(textArea);
    }

    public MessageDialog(Message... messages) {
        setModal(false);

        // Builds the footer and adds the content column first, so the two sections below have a
        // parent. messageLayout is added before additionalLayout, so headers appear above extra
        // content.
        verticalLayout = getContentVerticalLayout();
        verticalLayout.getStyle().set("gap", "5px");
        messageLayout = new VerticalLayout();
        messageLayout.getStyle().set("gap", "5px");
        messageLayout.setPadding(false);
        verticalLayout.add(messageLayout);

        additionalLayout = new VerticalLayout();
        additionalLayout.getStyle().set("gap", "5px");
        additionalLayout.setPadding(false);
        verticalLayout.add(additionalLayout);

        // Must run after messageLayout exists, because addHeaders appends into it.
        addHeaders(messages);
    }

    private VerticalLayout getContentVerticalLayout() {
        okBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        cancelBtn.addClickListener(e -> this.close());
        HorizontalLayout horizontalLayout = new HorizontalLayout(cancelBtn, okBtn);
        horizontalLayout.setWidthFull();
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        getFooter().add(horizontalLayout);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setPadding(false);
        this.setWidth("600px");
        this.add(verticalLayout);
        return verticalLayout;
    }

    /**
     * Public so callers can append more headers after construction; with no messages nothing is
     * added. A CSS class is applied only when it is non-blank, so Message("x", " ") gets a plain
     * header.
     */
    public void addHeaders(MessageDialog.Message... messages) {
        for (MessageDialog.Message message : messages) {
            H4 header = new H4(message.getMessage());
            header.getStyle().set("margin", "0");
            if (message.getClassName() != null && !message.getClassName().isBlank()) {
                header.addClassName(message.getClassName());
            }
            messageLayout.add(header);
        }
    }

    public void setVisibleCancelBtn(boolean flag) {
        cancelBtn.setVisible(flag);
    }

    public void setOkBtnText(String text) {
        okBtn.setText(text);
    }

    public void setCancelBtnText(String text) {
        cancelBtn.setText(text);
    }

    public Button getOkBtn() {
        return okBtn;
    }

    public String getMessage() {
        return textArea.getValue();
    }

    public static class Message {
        private String message;
        private String className;

        public Message(String message) {
            this.message = message;
        }

        public Message(final String message, final String className) {
            this.message = message;
            this.className = className;
        }

        public String getMessage() {
            return message;
        }

        public String getClassName() {
            return className;
        }
    }
}
