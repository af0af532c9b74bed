/*
 * An edit dialog for the crserver service that adds a port and a service directory to the shared
 * ServiceDialog form. bind makes the inherited fields and both additions required, checks the
 * executable path with isValidBinPath, binds the remaining fields by name and attaches the
 * CRServerService with setBean. getService returns that bean, validate gates it with an error
 * notification, and getNewService supplies an empty CRServerService.
 */
package com.brimemex.utils.pusk.views.components.services;

import com.brimemex.utils.pusk.model.service.CRServerService;
import com.brimemex.utils.pusk.model.service.CommonService;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

public class CRServerServiceDialog extends ServiceDialog {

    public static final String EXE_NAME = "crserver";

    private IntegerField port = new IntegerField("Порт");

    private TextField srvinfo = new TextField("Каталог службы");

    protected final BeanValidationBinder<CRServerService> binder = new BeanValidationBinder<>(CRServerService.class);

    public CRServerServiceDialog(ServerServiceHelper serverServiceHelper) {
        super(serverServiceHelper, "Cлужба сервера хранилища конфигурации 1С", EXE_NAME);
        additionalComponents.add(port, srvinfo);
        // A single column places port and directory one under the other.
        additionalComponents.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
    }

    @Override
    protected CommonService getService() {
        // Null until bind has attached a bean.
        return binder.getBean();
    }

    @Override
    protected boolean validate() {
        // Marks invalid fields first, then isValid decides whether to show the notification and
        // return false.
        binder.validate();
        if (!binder.isValid()) {
            ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
            return false;
        }
        return true;
    }

    @Override
    protected CommonService getNewService() {
        return new CRServerService();
    }

    @Override
    protected void bind(CommonService service) {
        binder.forField(name)
                .asRequired("Обязательное поле")
                .bind(CommonService::getName, CommonService::setName);

        // Both the required check and isValidBinPath must pass for the path to be accepted.
        binder.forField(binPath)
                .asRequired("Обязательное поле")
                .withValidator(path -> isValidBinPath(path),
                        "Отсутствует указанный путь")
                .bind(CommonService::getBinPath, CommonService::setBinPath);

        binder.forField(srvinfo)
                .asRequired("Обязательное поле")
                .bind(CRServerService::getSrvinfo, CRServerService::setSrvinfo);

        binder.forField(port)
                .asRequired("Обязательное поле")
                .bind(CRServerService::getPort, CRServerService::setPort);

        binder.forField(userName)
                .asRequired("Обязательное поле")
                .bind(CommonService::getUserName, CommonService::setUserName);

        binder.forField(password)
                .asRequired("Обязательное поле")
                .bind(CommonService::getPassword, CommonService::setPassword);

        // Binds leftover component fields whose names match CRServerService properties, skipping
        // those bound above.
        binder.bindInstanceFields(this);
        // The cast needs a CRServerService; after setBean, valid edits go directly into it.
        binder.setBean((CRServerService) service);
    }
}
