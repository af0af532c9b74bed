/*
 * Collects a login and a password and writes them into an AuthorizationCredentials object supplied
 * by the caller. The caller attaches its own handlers to the OK and Cancel buttons returned by the
 * getters. From the OK handler it calls writeBean, which validates the fields, shows an error
 * notification if they are invalid and copies the values only when they pass.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

/**
 * Диалог ввода учетных данных. Действие по кнопке "ОК" задает вызывающий код.
 */
public class AuthorizationDialog extends DraggableDialog {

    private TextField login = new TextField("Имя пользователя");
    private PasswordField password = new PasswordField("Пароль");
    private Button okBtn = new Button("ОК");
    private Button cancelBtn = new Button("Отмена");
    private final BeanValidationBinder<AuthorizationCredentials> binder;

    public AuthorizationDialog(String headerTitle) {
        super(headerTitle);
        binder = new BeanValidationBinder<>(AuthorizationCredentials.class);
        // The login must be non-empty; the required check marks the field and makes writeBean
        // fail.
        binder.forField(login)
                .asRequired("Обязательное поле")
                .bind(AuthorizationCredentials::getLogin, AuthorizationCredentials::setLogin);
        // There is no required check here, so an empty password is written as it is.
        binder.forField(password)
                .bind(AuthorizationCredentials::getPassword, AuthorizationCredentials::setPassword);

        FormLayout formLayout = new FormLayout(login, password);
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        add(formLayout);

        okBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Pressing Enter fires the same click listeners that the caller added to the OK button.
        okBtn.addClickShortcut(Key.ENTER);
        HorizontalLayout horizontalLayout = new HorizontalLayout(cancelBtn, okBtn);
        horizontalLayout.setWidthFull();
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        getFooter().add(horizontalLayout);

        // пароль не сохраняется между открытиями
        addOpenedChangeListener(e -> {
            if (e.isOpened()) {
                password.clear();
            }
        });
        setWidth("400px");
    }

    public Button getOkBtn() {
        return okBtn;
    }

    public Button getCancelBtn() {
        return cancelBtn;
    }

    /**
     * Returns true only when the values were copied. For example, with an empty login it shows the
     * notification, returns false and leaves credentials untouched. validate() runs first so the
     * per-field error messages appear before isValid is read.
     */
    public boolean writeBean(AuthorizationCredentials credentials) {
        binder.validate();
        if (!binder.isValid()) {
            ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
            return false;
        }
        return binder.writeBeanIfValid(credentials);
    }
}
