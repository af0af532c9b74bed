/*
 * Lets the user set the path to an executable either by picking a detected installed version in a
 * combo box or by typing into a text area the caller supplies, and keeps the two controls in step.
 * The constructor wires listeners in both directions. setValues then loads the version map from
 * the config and rebuilds the helper line under the combo box. setLocalSettings matches the
 * current path to a version, or picks the only version when the path is empty. While the component
 * is attached, each SettingsSaveEvent on the UI reruns setValues, so changed search folders reload
 * the list.
 */
package com.brimemex.utils.pusk.views.components.forms;

import com.brimemex.utils.pusk.views.components.dialogs.SettingsDialog;
import com.brimemex.utils.pusk.views.events.SettingsSaveEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.util.HashMap;
import java.util.Map;

public class SearchPathToExe1C extends HorizontalLayout {

    private final ServerServiceHelper serverServiceHelper;
    private ComboBox<String> localRasV8version = new ComboBox<>("Версия V8");
    /**
     * Maps each version label shown in the combo box to its executable path. setValues replaces
     * the whole map, and the listeners read this field on every event, so they see the latest map.
     */
    private Map<String, String> localRasVersions = new HashMap<>();
    private TextArea filePath;
    private final String exeName;
    private Registration settingsSaveRegistration;

    public SearchPathToExe1C(ServerServiceHelper serverServiceHelper, TextArea filePath, String exeName) {
        this.serverServiceHelper = serverServiceHelper;
        this.filePath = filePath;
        this.exeName = exeName;

        // Choosing a version writes its path into the text area. Clearing the selection looks up a
        // null key, finds no path and leaves the text as it is.
        localRasV8version.addValueChangeListener(event -> {
            var pathToRas = localRasVersions.get(event.getValue());
            if (pathToRas != null)
                filePath.setValue(pathToRas);
        });

        // EAGER fires the listener below on every keystroke, so the combo box follows a typed path
        // at once instead of waiting for blur.
        filePath.setValueChangeMode(ValueChangeMode.EAGER);
        // Keep the version selector in sync with a manually entered path
        filePath.addValueChangeListener(event -> {
            // A path that matches a known version selects that version. Any other text clears the
            // selection, and setLocalSettings may then reselect the single version if the field
            // has become empty.
            if (localRasVersions.containsValue(event.getValue())) {
                setLocalRasV8Version(event.getValue());
            } else {
                localRasV8version.setValue(null);
                setLocalSettings();
            }
        });
        // Loads the versions before the layout is built; setValues itself ends by calling
        // setLocalSettings.
        setValues();
        setWidthFull();
        addClassName("thick-border");

        VerticalLayout remoteRasBlockVerticalLayout = new VerticalLayout();
        remoteRasBlockVerticalLayout.setPadding(false);

        Span exePathSpan = new Span("Путь к исполняемому файлу " + exeName);
        exePathSpan.getStyle().set("font-weight", "bold");
        localRasV8version.getStyle().set("padding", "0px");
        localRasV8version.setWidthFull();
        filePath.getStyle().set("padding", "0px");
        filePath.setWidthFull();
        remoteRasBlockVerticalLayout.add(exePathSpan, localRasV8version, filePath);
        add(remoteRasBlockVerticalLayout);
        setLocalSettings();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The registration is kept so onDetach can remove it; otherwise a detached picker would
        // keep reloading on every settings save in that UI.
        settingsSaveRegistration = ComponentUtil.addListener(attachEvent.getUI(), SettingsSaveEvent.class, e ->
                setValues());
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        settingsSaveRegistration.remove();
    }

    /**
     * Reloads the map for exeName from the current config and makes the combo box read-only when
     * nothing was found. It also builds a new helper component on each call, so the listed search
     * folders match the latest config.
     */
    public void setValues() {
        localRasVersions = ViewUtil.getInstalledV8Versions(serverServiceHelper.getConfig(), exeName);
        localRasV8version.setItems(localRasVersions.keySet());
        localRasV8version.setReadOnly(localRasVersions.isEmpty());
        filePath.setPlaceholder(!localRasVersions.isEmpty() ? "Выберите версию 1С в выпадающем списке выше, либо укажите путь к " + exeName + " в этом поле самостоятельно"
                : "Укажите путь к " + exeName);
        var versionHelperText = new Span("Версии ищутся по пути: "
                + serverServiceHelper.getConfig().getFilePathX64()
                + "; " + serverServiceHelper.getConfig().getFilePathX32());
        var editPath = new Span("изменить");
        editPath.setClassName("href");
        editPath.addClickListener(e -> {
            // A new settings dialog is created on each click.
            var settingsDialog = new SettingsDialog(serverServiceHelper);
            settingsDialog.open();
        });
        var horizontalLayout = new HorizontalLayout(versionHelperText, editPath);
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        localRasV8version.setHelperComponent(horizontalLayout);

        setLocalSettings();
    }

    private void setLocalRasV8Version(String exeFilePath) {
        // Reverse lookup by path, taking the first entry whose value equals it. If two labels
        // share a path, HashMap iteration order decides which one is chosen; with no match the
        // selection is left unchanged.
        var value = localRasVersions.entrySet().stream().filter(k -> k.getValue().equals(exeFilePath)).findFirst().orElse(null);
        if (value != null)
            localRasV8version.setValue(value.getKey());
    }

    private void setLocalSettings() {
        if (!filePath.getValue().isEmpty())
            setLocalRasV8Version(filePath.getValue());
        // A version is selected automatically only when the field is empty and exactly one version
        // exists. Through the combo listener this also fills in the path. With two or more
        // versions the user must choose.
        if (filePath.getValue().isEmpty() && localRasVersions.size() == 1) {
            localRasV8version.setValue(localRasVersions.keySet().stream().findFirst().get());
        }
    }
}
