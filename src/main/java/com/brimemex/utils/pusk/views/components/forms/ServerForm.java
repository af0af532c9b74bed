/*
 * Edits a ServerConfig for a 1C administration server (ras) using two tabs: connect to a ras that
 * is already running, or start a local one. The second mode also needs the ras executable path and
 * the central 1C server address. Selecting a tab rebuilds the inner form and sets the useLocalRas
 * checkbox. The checkbox listener fills or clears the agent defaults and binds the fields again,
 * so the validators follow the mode. bind loads a config and writeBean validates it and writes it
 * back. The save and cancel buttons are exposed through getters and are not placed in this form's
 * own layout.
 */
package com.brimemex.utils.pusk.views.components.forms;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.utils.Utils;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.AnchorTarget;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.io.File;

public class ServerForm extends FormLayout {

    /**
     * Never added to a layout; it serves as the mode flag that setContent sets and the validators
     * in bindFields read.
     */
    private Checkbox useLocalRas = new Checkbox("Запускать локальный RAS");
    private TextField rasHost = new TextField("Адрес сервера ras");
    private IntegerField rasPort = new IntegerField("Порт");
    private TextField agentHost = new TextField("Адрес сервера 1С");
    private IntegerField agentPort = new IntegerField("Порт");
    private Button saveBtn = new Button("Сохранить");
    private Button cancelBtn = new Button("Отмена");
    private TextField description = new TextField("Описание");
    /**
     * Shared with SearchPathToExe1C, which writes the chosen version's path into it; the binder
     * validates what it holds.
     */
    private TextArea rasFilePath = new TextArea("");

    private BeanValidationBinder<ServerConfig> serverBinder;
    private FormLayout formLayout;
    private Tab alreadyRunning;
    private Tab runAutomatically;
    private static final String localIP = "localhost";
    private final ServerServiceHelper serverServiceHelper;
    private HorizontalLayout btnHorizontalLayout;
    private Tabs tabs;
    private SearchPathToExe1C pathToExeForm;


    public ServerForm(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        serverBinder = new BeanValidationBinder<>(ServerConfig.class);
        description.setWidthFull();
        // Runs only when the mode actually changes: it applies or clears the defaults, then binds
        // the fields again.
        useLocalRas.addValueChangeListener(event -> {
            setLocalSettings(event.getValue());
            bindFields();
        });

        formLayout = new FormLayout();

        H4 rasHeader = new H4("Сервер администрирования 1С (ras)");
        rasHeader.getStyle().set("margin-top", "16px");
        rasHeader.getStyle().set("font-weight", "bold");
        Icon icon = VaadinIcon.QUESTION_CIRCLE_O.create();
        icon.setSize("var(--lumo-icon-size-s)");
        Anchor anchor = new Anchor("doc/Окно подключения.pdf", icon);
        anchor.setTarget(AnchorTarget.BLANK);
        HorizontalLayout rasHeaderLayout = new HorizontalLayout(rasHeader, anchor);
        rasHeaderLayout.setAlignItems(FlexComponent.Alignment.CENTER);
        rasHeaderLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

        HorizontalLayout tabHorizontalLayout = new HorizontalLayout();
        alreadyRunning = new Tab("Уже запущен");
        runAutomatically = new Tab("Запускать автоматически");
        tabs = new Tabs();
        tabs.add(alreadyRunning, runAutomatically);
        tabs.setSizeFull();
        tabs.addClassName("pointer");
        // Deselection events carry a null tab and are ignored.
        tabs.addSelectedChangeListener(event -> {
            if (event.getSelectedTab() != null)
                setContent(event.getSelectedTab());
        });
        // Starts on the already-running tab. setContent sets useLocalRas to false, which is
        // already its value, so the checkbox listener does not run yet.
        setContent(alreadyRunning);
        tabHorizontalLayout.add(tabs);

        VerticalLayout verticalLayout = new VerticalLayout(tabHorizontalLayout, formLayout);
        verticalLayout.setPadding(false);
        verticalLayout.setWidthFull();
        verticalLayout.setSpacing(false);
        saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        btnHorizontalLayout = new HorizontalLayout(cancelBtn, saveBtn);
        btnHorizontalLayout.getStyle().set("align-self", "flex-end");
        btnHorizontalLayout.setWidthFull();
        btnHorizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        add(description, rasHeaderLayout, verticalLayout);
        setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
    }

    public HorizontalLayout getBtnHorizontalLayout() {
        return btnHorizontalLayout;
    }

    /**
     * Clears and refills the inner form for the given tab. Already-running shows only ras host and
     * port in a three-column grid, with the host spanning two columns. Run-automatically also adds
     * the exe path picker and the central server block, each spanning a full row. The final
     * setValue on useLocalRas fires its listener only when the mode changes.
     */
    private void setContent(Tab tab) {
        formLayout.removeAll();

        if (tab.equals(this.alreadyRunning)) {
            formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 3));
            formLayout.setColspan(rasHost, 2);
            formLayout.add(rasHost, rasPort);
            useLocalRas.setValue(false);
        } else if (tab.equals(this.runAutomatically)) {
            // Created once on first use and then reused, so the picker's state and its settings
            // listener survive tab switches.
            if (pathToExeForm == null)
                pathToExeForm = new SearchPathToExe1C(serverServiceHelper, rasFilePath, "ras");

            HorizontalLayout remoteAgentBlockHorizontalLayout = new HorizontalLayout();
            remoteAgentBlockHorizontalLayout.setWidthFull();
            remoteAgentBlockHorizontalLayout.addClassName("thick-border");
            remoteAgentBlockHorizontalLayout.getStyle().set("margin-bottom", "16px");

            VerticalLayout remoteAgentBlockVerticalLayout = new VerticalLayout();
            remoteAgentBlockVerticalLayout.setPadding(false);
            Span remoteRasHeader = new Span("Центральный сервер 1С");
            remoteRasHeader.getStyle().set("font-weight", "bold");
            agentHost.getStyle().set("padding", "0px");
            agentPort.getStyle().set("padding", "0px");
            FormLayout remoteAgentLayout = new FormLayout(agentHost, agentPort);
            remoteAgentLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 3));
            remoteAgentLayout.setColspan(agentHost, 2);

            remoteAgentBlockVerticalLayout.add(remoteRasHeader, remoteAgentLayout);

            remoteAgentBlockHorizontalLayout.add(remoteAgentBlockVerticalLayout);
            formLayout.add(rasHost, rasPort, pathToExeForm, remoteAgentBlockHorizontalLayout);
            formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 3));
            formLayout.setColspan(rasHost, 2);
            formLayout.setColspan(agentHost, 2);
            formLayout.setColspan(pathToExeForm, 3);
            formLayout.setColspan(remoteAgentBlockHorizontalLayout, 3);
            useLocalRas.setValue(true);
        }
    }

    public Button getSaveBtn() {
        return saveBtn;
    }

    public Button getCancelBtn() {
        return cancelBtn;
    }

    /**
     * The order matters. The explicit bindings come first, so bindInstanceFields skips those
     * fields. readBean then loads the values. Only after that are the defaults (port 1545 for a
     * new server) and the tab applied, so they overwrite what was read.
     */
    public void bind(ServerConfig currentServer, boolean isNew) {
        bindFields();
        serverBinder.bindInstanceFields(this);
        serverBinder.readBean(currentServer);
        if (isNew)
            rasPort.setValue(1545);
        // Selecting the tab rebuilds the form and may flip useLocalRas, which fills or clears the
        // agent fields. The call below then applies the localhost defaults again for local mode.
        if (currentServer.isUseLocalRas())
            tabs.setSelectedTab(runAutomatically);
        else
            tabs.setSelectedTab(alreadyRunning);
        setLocalSettings(currentServer.isUseLocalRas());
        // The picker exists only if the run-automatically tab has been shown at least once; this
        // refreshes its version list against the newly loaded path.
        if (pathToExeForm != null)
            pathToExeForm.setValues();
    }

    /**
     * The agent and exe-path validators read useLocalRas when validation runs, not when they are
     * bound, so they apply only in local mode. Ras host and port are required in both modes. For
     * example, an empty agentHost passes while useLocalRas is false and fails once it is true.
     */
    private void bindFields() {
        serverBinder.forField(agentHost)
                .withValidator(s -> useLocalRas.getValue() ? (s != null && !s.isEmpty()) : true, "Обязательное поле")
                .bind(ServerConfig::getAgentHost, ServerConfig::setAgentHost);
        serverBinder.forField(agentPort)
                .withValidator(s -> useLocalRas.getValue() ? (s != null && s != 0) : true, "Обязательное поле")
                .bind(ServerConfig::getAgentPort, ServerConfig::setAgentPort);
        serverBinder.forField(rasFilePath)
                .withValidator(s -> useLocalRas.getValue() ? (s != null && !s.isEmpty()) : true, "Обязательное поле")
                .withValidator(s -> useLocalRas.getValue() ? (new File(s).exists() && (Utils.isWindows() ? s.endsWith("ras.exe") : s.endsWith("ras"))): true
                        , "Отсутствует указанный путь")
                .bind(ServerConfig::getRasFilePath, ServerConfig::setRasFilePath);
        serverBinder.forField(rasHost)
                .withValidator(s -> s != null && !s.isEmpty(), "Обязательное поле")
                .bind(ServerConfig::getRasHost, ServerConfig::setRasHost);
        serverBinder.forField(rasPort)
                .withValidator(s -> s != null && s != 0, "Обязательное поле")
                .bind(ServerConfig::getRasPort, ServerConfig::setRasPort);
    }

    /**
     * Shows an error notification and returns false when any binding fails. Otherwise it writes
     * every bound value into the given config and returns true.
     */
    public boolean writeBean(ServerConfig currentServer) {
        serverBinder.validate();
        if (!serverBinder.isValid()) {
            ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
            return false;
        }
        serverBinder.writeBeanIfValid(currentServer);
        return true;
    }

    /**
     * Local mode fills only an empty agent host, agent port or ras host, using localhost and port
     * 1540, so values already entered are kept. Leaving local mode clears the agent host and port,
     * while rasHost keeps its value.
     */
    private void setLocalSettings(boolean isUseLocalRas) {
        if (isUseLocalRas) {
            if (agentHost.getValue().isEmpty())
                agentHost.setValue(localIP);
            if (agentPort.getValue() == null) {
                agentPort.setValue(1540);
            }
            if (rasHost.getValue().isEmpty()) {
                rasHost.setValue(localIP);
            }
        } else {
            agentHost.setValue("");
            agentPort.setValue(null);
        }
    }
}
