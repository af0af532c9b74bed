/*
 * An edit dialog for the ras service that adds a port and the address of the agent to the shared
 * ServiceDialog form. bind marks the inherited fields and both additions as required, checks the
 * executable path with isValidBinPath, binds the rest by name and attaches the RasService with
 * setBean. getService returns that bean, validate blocks invalid input with an error notification,
 * and getNewService provides an empty RasService.
 */
package com.brimemex.utils.pusk.views.components.services;

import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.model.service.RasService;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

public class RasServiceDialog extends ServiceDialog {

    public static final String RAS_EXE_NAME = "ras";

    private TextField agentAddress = new TextField("Адрес агента 1С");

    private IntegerField port = new IntegerField("Порт ras");

    protected final BeanValidationBinder<RasService> binder = new BeanValidationBinder<>(RasService.class);

    public RasServiceDialog(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, "Служба сервера администрирования 1С", RAS_EXE_NAME);
        additionalComponents.add(port, agentAddress);
        // One column at every width, with the port shown above the agent address.
        additionalComponents.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
    }

    @Override
    protected CommonService getService() {
        // Null until bind has called setBean.
        return binder.getBean();
    }

    @Override
    protected boolean validate() {
        // Marks invalid fields, then isValid decides the result and the notification.
        binder.validate();
        if (!binder.isValid()) {
            ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
            return false;
        }
        return true;
    }

    @Override
    protected CommonService getNewService() {
        return new RasService();
    }

    @Override
    protected void bind(CommonService service) {
        binder.forField(name)
                .asRequired("Обязательное поле")
                .bind(CommonService::getName, CommonService::setName);

        // A filled-in path is still rejected unless isValidBinPath accepts it.
        binder.forField(binPath)
                .asRequired("Обязательное поле")
                .withValidator(path -> isValidBinPath(path),
                        "Отсутствует указанный путь")
                .bind(CommonService::getBinPath, CommonService::setBinPath);

        binder.forField(agentAddress)
                .asRequired("Обязательное поле")
                .bind(RasService::getAgentAddress, RasService::setAgentAddress);

        binder.forField(port)
                .asRequired("Обязательное поле")
                .bind(RasService::getPort, RasService::setPort);

        binder.forField(userName)
                .asRequired("Обязательное поле")
                .bind(CommonService::getUserName, CommonService::setUserName);

        binder.forField(password)
                .asRequired("Обязательное поле")
                .bind(CommonService::getPassword, CommonService::setPassword);

        // Leftover component fields whose names match RasService properties are bound here without
        // required checks.
        binder.bindInstanceFields(this);
        // The cast needs a RasService; after setBean, valid edits land in it immediately.
        binder.setBean((RasService) service);
    }
}
