/*
 * Edits the shared application Config through a bean-validation binder: a light/dark theme toggle,
 * the interface size, and two directory paths. The theme buttons change the UI theme list at once,
 * as a preview. close() always restores the theme stored in the config, so a preview that is not
 * saved is dropped. Save validates the fields and writes them into the config, records the current
 * theme, and persists through saveConfig. It then offers a page reload if the size was touched,
 * fires a SettingsSaveEvent on the UI and closes.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com.brimemex.utils.pusk.model.Config;
import com.brimemex.utils.pusk.model.Size;
import com.brimemex.utils.pusk.views.events.SettingsSaveEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;
import com.vaadin.flow.dom.ThemeList;

import java.io.File;

public class SettingsDialog extends DraggableDialog {
    private TextField filePathX64 = new TextField("Каталог расположения файлов 1С для 64-битной системы");
    private TextField filePathX32 = new TextField("Каталог расположения файлов 1С для 32-битной системы");
    private Button darkTheme = new Button("Темная тема");
    private Button lightTheme = new Button("Светлая тема");
    private ComboBox<Size> size = new ComboBox<>("Вариант интерфейса");
    /**
     * Set only by the size listener and read on save to decide whether to offer a reload.
     */
    private boolean styleIsChanged;
    private BeanValidationBinder<Config> binder;
    private final ServerServiceHelper serverServiceHelper;

    public SettingsDialog(ServerServiceHelper serverServiceHelper) {
        super("Настройки");
        this.serverServiceHelper = serverServiceHelper;
        binder = new BeanValidationBinder<>(Config.class);

        FormLayout mainLayout = new FormLayout();
        mainLayout.setWidthFull();

        HorizontalLayout horizontalLayout = new HorizontalLayout(lightTheme, darkTheme);
        // Runs before bind(), so the size combo already has its items when the binder reads the
        // stored size into it.
        setComponentSettings();

        bind();

        // Registered after bind() has read the bean, so loading the initial value does not set the
        // flag. Any later change sets it, even one back to the original size.
        size.addValueChangeListener(e -> styleIsChanged = true);

        mainLayout.add(horizontalLayout, size, filePathX64, filePathX32);
        mainLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1)
        );
        mainLayout.getStyle().set("padding-top", "16px");

        Button saveButton = createSaveButton();

        Button cancelButton = new Button("Отмена", e -> this.close());
        this.getFooter().add(cancelButton);
        this.getFooter().add(saveButton);

        this.add(mainLayout);
        closeButton.addClickListener(e -> this.close());

        this.setWidth("440px");
    }

    private void setComponentSettings() {
        // Acts only when dark is not already active, and swaps the primary highlight so exactly
        // one theme button stands out. The light listener mirrors it.
        darkTheme.addClickListener(e -> {
            final ThemeList themeList = UI.getCurrent().getElement().getThemeList();
            if (!themeList.contains("dark")) {
                themeList.add("dark");
                darkTheme.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
                lightTheme.removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
            }
        });
        lightTheme.addClickListener(e -> {
            final ThemeList themeList = UI.getCurrent().getElement().getThemeList();
            if (themeList.contains("dark")) {
                themeList.remove("dark");
                darkTheme.removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
                lightTheme.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            }
        });

        // Sets the starting highlight from the theme the UI shows now. The else branch needs no
        // removal because a new button has no variants.
        final ThemeList themeList = UI.getCurrent().getElement().getThemeList();
        if (themeList.contains("dark")) {
            darkTheme.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            lightTheme.removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
        } else lightTheme.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        size.setItems(Size.values());
        // SMALL gets one label and every other Size value gets the other.
        size.setItemLabelGenerator(item -> Size.SMALL.equals(item) ? "Компактный" : "Обычный");
        size.setHelperText("Изменение варианта интерфейса потребует перезапуска");
    }

    @Override
    public void close() {
        // Re-applies the saved theme on every close path: cancel, the inherited close button, and
        // the end of a save. After a save the config already holds the previewed theme, so the
        // preview stays.
        final ThemeList themeList = UI.getCurrent().getElement().getThemeList();
        if (!serverServiceHelper.getConfig().getStyleSettings().isDarkTheme()) themeList.remove("dark");
        else themeList.add("dark");
        super.close();
    }

    private void bind() {
        // Size lives in the nested style settings, so it is bound with lambdas rather than Config
        // property references.
        binder.forField(size).bind(config -> config.getStyleSettings().getSize(), (config, size) -> config.getStyleSettings().setSize(size));
        // An empty or null path is accepted. Otherwise the directory must exist on the file system
        // of the JVM running the server; for example, a path that is missing there fails with the
        // shown message.
        binder.forField(filePathX32)
                .withValidator(s -> s == null || s.isEmpty() || new File(s).exists(), "Отсутствует указанный путь")
                .bind(Config::getFilePathX32, Config::setFilePathX32);
        binder.forField(filePathX64)
                .withValidator(s -> s == null || s.isEmpty() || new File(s).exists(), "Отсутствует указанный путь")
                .bind(Config::getFilePathX64, Config::setFilePathX64);
        // Binds the remaining fields by name to Config properties; fields already bound above are
        // left as they are.
        binder.bindInstanceFields(this);
        // readBean copies values into the fields, so edits do not touch the config until it is
        // written on save.
        binder.readBean(serverServiceHelper.getConfig());
    }

    private Button createSaveButton() {
        Button saveButton = new Button("Сохранить", e -> {
            // validate() marks invalid fields in the form; returning leaves the dialog open for
            // correction.
            binder.validate();
            if (!binder.isValid()) {
                ViewUtil.showNotification("Проверьте корректность введенных данных");
                return;
            }

            binder.writeBeanIfValid(serverServiceHelper.getConfig());

            final ThemeList themeList = UI.getCurrent().getElement().getThemeList();
            // The theme is not a bound field, so it is taken from the UI theme list that the
            // buttons changed.
            if (themeList.contains("dark")) serverServiceHelper.getConfig().getStyleSettings().setDarkTheme(true);
            else serverServiceHelper.getConfig().getStyleSettings().setDarkTheme(false);
            serverServiceHelper.saveConfig();

            // The reload prompt is a separate dialog that stays open after this one closes; its OK
            // button, relabelled, reloads the page.
            if (styleIsChanged) {
                MessageDialog messageDialog = new MessageDialog(
                        new MessageDialog.Message("Для применения новых параметров перезагрузить страницу сейчас?")
                );
                messageDialog.setOkBtnText("Да");
                messageDialog.getOkBtn().addClickListener(event -> {
                    UI.getCurrent().getPage().reload();
                });
                messageDialog.open();
            }
            // Отправляем событие изменения настроек
            ComponentUtil.fireEvent(UI.getCurrent(), new SettingsSaveEvent(this, false));

            // Closing re-applies the theme from the config, which now matches the one just saved.
            this.close();
        });
        saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        return saveButton;
    }
}
