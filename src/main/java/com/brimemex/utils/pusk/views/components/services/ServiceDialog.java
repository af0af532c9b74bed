/*
 * Base for dialogs that create or edit a Windows service. It holds the shared fields, the form
 * layout and the Save and Cancel buttons, while subclasses supply binding, validation, the
 * new-service template and the conversion back to a CommonService. create() or edit() must be
 * called before the dialog is used, because each one sets isNew and calls the subclass bind. Save
 * runs the subclass validate, then createService or saveService through the helper depending on
 * isNew. On success it closes the dialog and fires ServiceCreatedEvent or ServiceSavedEvent to the
 * listeners added with addSaveListener.
 */
package com.brimemex.utils.pusk.views.components.services;

import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.utils.Utils;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.forms.SearchPathToExe1C;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.shared.Registration;

import java.io.File;

/**
 * Базовый диалог создания и редактирования службы Windows.
 * Поля привязывает наследник в bind(), у каждого наследника свой binder.
 */
public abstract class ServiceDialog extends DraggableDialog {

    protected TextField name = new TextField("Имя службы");
    /**
     * Has no label of its own; it is wrapped in SearchPathToExe1C together with the executable
     * name.
     */
    protected TextArea binPath = new TextArea();
    protected TextField userName = new TextField("Пользователь");
    protected PasswordField password = new PasswordField("Пароль");
    /**
     * Sits between the path and the user fields, so subclass fields added here appear there;
     * addToForm appends after the password instead.
     */
    protected FormLayout additionalComponents = new FormLayout();

    private final FormLayout formLayout;
    private final Button saveBtn = new Button("Сохранить");
    private final Button cancelBtn = new Button("Отмена");
    private final String exeName;
    /**
     * Selects between creating and saving in save(); it stays false until create() is called.
     */
    private boolean isNew;
    private final ServerServiceHelper serverServiceHelper;

    protected ServiceDialog(ServerServiceHelper serverServiceHelper, String headerTitle, String exeName) {
        super(headerTitle);
        this.serverServiceHelper = serverServiceHelper;
        this.exeName = exeName;

        formLayout = new FormLayout(name, new SearchPathToExe1C(serverServiceHelper, binPath, exeName),
                additionalComponents, userName, password);
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        add(formLayout);

        saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        saveBtn.addClickListener(e -> save());
        cancelBtn.addClickListener(e -> close());
        HorizontalLayout horizontalLayout = new HorizontalLayout(cancelBtn, saveBtn);
        horizontalLayout.setWidthFull();
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        getFooter().add(horizontalLayout);

        setWidth("600px");
    }

    /** Создание новой службы */
    public void create() {
        isNew = true;
        bind(getNewService());
    }

    /** Редактирование существующей службы, имя менять нельзя */
    public void edit(CommonService service) {
        isNew = false;
        bind(service);
        name.setReadOnly(true);
    }

    private void save() {
        // When the subclass reports invalid input, nothing is sent and the dialog stays open.
        if (!validate()) {
            return;
        }
        if (isNew) {
            // On failure the helper shows an error and returns false, so the dialog stays open
            // with the entered values.
            if (serverServiceHelper.createService(getService())) {
                close();
                // The event fires after close, so listeners see the dialog already closed.
                fireEvent(new ServiceCreatedEvent(this));
            }
        } else if (serverServiceHelper.saveService(getService())) {
            close();
            fireEvent(new ServiceSavedEvent(this));
        }
    }

    protected void addToForm(Component... components) {
        formLayout.add(components);
    }

    /**
     * Accepts a path only when it is non-null, the file exists, and the path ends with the
     * executable name, plus ".exe" on Windows. With exeName "agent", "C:\bin\agent.exe" passes on
     * Windows if the file exists, while on other systems the path must end in "agent". The suffix
     * check is case-sensitive.
     */
    protected boolean isValidBinPath(String path) {
        return path != null && new File(path).exists()
                && path.endsWith(Utils.isWindows() ? exeName + ".exe" : exeName);
    }

    protected abstract CommonService getService();

    protected abstract boolean validate();

    protected abstract CommonService getNewService();

    protected abstract void bind(CommonService service);

    /**
     * This method is public because getEventBus is protected; the class argument chooses created
     * or saved events.
     */
    public <T extends ComponentEvent<?>> Registration addSaveListener(Class<T> eventType, ComponentEventListener<T> listener) {
        return getEventBus().addListener(eventType, listener);
    }

    public static class ServiceCreatedEvent extends ComponentEvent<ServiceDialog> {
        public ServiceCreatedEvent(ServiceDialog source) {
            super(source, false);
        }
    }

    public static class ServiceSavedEvent extends ComponentEvent<ServiceDialog> {
        public ServiceSavedEvent(ServiceDialog source) {
            super(source, false);
        }
    }
}
