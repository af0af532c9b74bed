/*
 * An edit dialog for the ragent service that adds agent port, manager port, a port range, a
 * service directory and a debug checkbox to the shared ServiceDialog form. bind sets up required
 * fields and a path check, binds the rest by name and attaches the AgentService with setBean, so
 * field edits go straight into that bean. getService returns the same bean, validate reports
 * invalid input with a notification, and getNewService supplies an empty AgentService to bind.
 */
package com.brimemex.utils.pusk.views.components.services;

import com.brimemex.utils.pusk.model.service.AgentService;
import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

public class AgentServiceDialog extends ServiceDialog {

    public static final String RAGENT_EXE_NAME = "ragent";

    private IntegerField agentPort = new IntegerField("Порт агента");

    private IntegerField managerPort = new IntegerField("Порт менеджера");

    private Span portRangeSpan = new Span("Диапозон портов");

    private IntegerField portRangeStart = new IntegerField();

    private IntegerField portRangeEnd = new IntegerField();

    protected Checkbox debug = new Checkbox("Отладка");

    protected final BeanValidationBinder<AgentService> binder = new BeanValidationBinder<>(AgentService.class);

    private TextField srvinfo = new TextField("Каталог службы");

    public AgentServiceDialog(ServerServiceHelper serverServiceHelper) {
        // Passes the dialog title and the executable name to the base dialog.
        super(serverServiceHelper, "Служба сервера приложений 1С", RAGENT_EXE_NAME);

        FormLayout portHorizontalLayout = new FormLayout(portRangeStart, portRangeEnd);
        // One step at width 0 keeps the two range fields side by side at every width.
        portHorizontalLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2));

        VerticalLayout portVerticalLayout = new VerticalLayout(portRangeSpan, portHorizontalLayout);
        portVerticalLayout.setPadding(false);
        portVerticalLayout.setSpacing(false);
        portVerticalLayout.setWidthFull();

        additionalComponents.add(agentPort, managerPort, portVerticalLayout, srvinfo);
        // A single column stacks the extra fields one under another.
        additionalComponents.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

        debug.getStyle().set("padding-top", "8px");
        addToForm(debug);
    }

    @Override
    protected CommonService getService() {
        // Returns null until bind has attached a bean with setBean.
        return binder.getBean();
    }

    @Override
    protected boolean validate() {
        // validate marks invalid fields in the form; isValid then gives the overall result.
        binder.validate();
        if (!binder.isValid()) {
            ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
            return false;
        }
        return true;
    }

    @Override
    protected CommonService getNewService() {
        return new AgentService();
    }

    @Override
    protected void bind(CommonService service) {
        binder.forField(name)
                .asRequired("Обязательное поле")
                .bind(CommonService::getName, CommonService::setName);

        // The path must be filled in and must also pass isValidBinPath, otherwise the message says
        // the path is missing.
        binder.forField(binPath)
                .asRequired("Обязательное поле")
                .withValidator(path -> isValidBinPath(path),
                        "Отсутствует указанный путь")
                .bind(CommonService::getBinPath, CommonService::setBinPath);

        binder.forField(agentPort)
                .asRequired("Обязательное поле")
                .bind(AgentService::getAgentPort, AgentService::setAgentPort);

        binder.forField(srvinfo)
                .asRequired("Обязательное поле")
                .bind(AgentService::getSrvinfo, AgentService::setSrvinfo);

        binder.forField(userName)
                .asRequired("Обязательное поле")
                .bind(CommonService::getUserName, CommonService::setUserName);

        binder.forField(password)
                .asRequired("Обязательное поле")
                .bind(CommonService::getPassword, CommonService::setPassword);

        // Any remaining component field whose name matches an AgentService property is bound here
        // without a required check; fields bound above are skipped.
        binder.bindInstanceFields(this);
        // The cast needs the service to be an AgentService, such as the one from getNewService;
        // with setBean, valid edits are written to it at once.
        binder.setBean((AgentService) service);
    }
}
