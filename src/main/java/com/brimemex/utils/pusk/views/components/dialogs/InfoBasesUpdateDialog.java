/*
 * Builds a draggable dialog that applies one set of settings to every infobase in a selected group
 * on a 1C cluster. The form has four bordered blocks (license issuing, scheduled job lock, session
 * start lock, external session management). Each block is preceded by an unlabeled selector
 * checkbox that enables its fields and marks the block to be applied. All fields write into one
 * InfoBasesUpdate bean through the binder. After confirmation, updateInfoBases copies only the
 * marked blocks onto each infobase's IInfoBaseInfo, sends each one through ServerServiceHelper and
 * collects the failures per infobase.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com.brimemex.utils.pusk.exceptions.UnknownException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.ClosableNotification;
import com.brimemex.utils.pusk.views.components.DateTimePickerCustom;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.InfoBaseInfoWrapper;
import com.brimemex.utils.pusk.views.model.InfoBasesUpdate;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class InfoBasesUpdateDialog extends DraggableDialog {
    /**
     * Holds the single InfoBasesUpdate bean set in bind(); because setBean is used, every field
     * edit is written straight into that bean, which updateInfoBases later reads back with
     * getBean.
     */
    private final BeanValidationBinder<InfoBasesUpdate> binder;

    //LicenseDistributionAllowed
    private Checkbox licenseDistributionAllowed = new Checkbox("Разрешить выдачу лицензий сервером 1С:Предприятия");

    /**
     * Session-lock block fields; all six start disabled and are switched together by
     * setSessionsDeniedFieldsEnabled.
     */
    private Checkbox sessionsDenied = new Checkbox("Блокировка начала сеансов");
    private DateTimePickerCustom deniedFromCustom = new DateTimePickerCustom("Начало");
    private DateTimePickerCustom deniedToCustom = new DateTimePickerCustom("Окончание");
    private TextField deniedMessage = new TextField("Сообщение");
    private TextField permissionCode = new TextField("Код разрешения");
    private TextField deniedParameter = new TextField("Параметр блокировки");

    private Checkbox scheduledJobsDenied = new Checkbox("Блокировка регламентных заданий включена");
    private TextField externalSessionManagerConnectionString = new TextField("Внешнее управление сеансами");
    private Checkbox externalSessionManagerRequired = new Checkbox("Обязательное использование внешнего управления");

    /**
     * Per-block selectors; bindInstanceFields binds them by name to the bean's use flags, and only
     * blocks whose flag is true reach the infobases. Each one also enables or disables its block
     * through a listener added in the matching layout builder.
     */
    private Checkbox useLicenseDistributionAllowed = new Checkbox();
    private Checkbox useScheduledJobsDenied = new Checkbox();
    private Checkbox useSessionsDenied = new Checkbox();
    private Checkbox useExternalSessionManager = new Checkbox();

    private Button okBtn = new Button("Выполнить");
    private Button cancelBtn = new Button("Отмена");

    public InfoBasesUpdateDialog(ServerServiceHelper serverServiceHelper, ServerConfig serverConfig, UUID clusterId,
                                 String headerTitle, Set<InfoBaseInfoWrapper> infoBaseInfoWrappers) {
        super(headerTitle);

        // Each builder disables its block's fields and wires its selector, so every block opens
        // disabled until its selector is ticked.
        HorizontalLayout licenceLayout = getLicenseLayout();
        HorizontalLayout scheduledJobsDeniedLayout = getScheduledJobsDeniedLayout();
        HorizontalLayout sessionsDeniedLayout = getSessionsDeniedLayout();
        HorizontalLayout externalSessionManagerRequiredLayout = getExternalSessionManagerRequiredLayout();

        VerticalLayout formLayout = new VerticalLayout(licenceLayout, scheduledJobsDeniedLayout,
                sessionsDeniedLayout, externalSessionManagerRequiredLayout);
        add(formLayout);

        setWidth("700px");

        // bind() relies on this binder, so it has to be created first.
        binder = new BeanValidationBinder<>(InfoBasesUpdate.class);
        bind();

        okBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        okBtn.addClickListener(
                e -> {
                    // Reads the selector checkboxes directly; if all four are false, nothing would
                    // be applied, so the click stops with an error and no confirmation is shown.
                    if (!(useLicenseDistributionAllowed.getValue() ||
                            useScheduledJobsDenied.getValue() ||
                            useSessionsDenied.getValue() ||
                            useExternalSessionManager.getValue())) {
                        ViewUtil.showErrorNotification("Для групповой обработки инфобаз необходимо выбрать хотя бы один блок");
                        return;
                    }

                    // The confirmation reports how many infobases are selected, e.g. three
                    // wrappers give "(3 шт.)".
                    MessageDialog messageDialog = new MessageDialog(
                            new MessageDialog.Message(
                                    String.format("Будут выполнены групповые операции над выбранными информационными базами " +
                                            "(%s шт.)", infoBaseInfoWrappers.size())),
                            new MessageDialog.Message("Продолжить?")
                    );

                    messageDialog.setOkBtnText("Да");
                    messageDialog.setCancelBtnText("Нет");
                    // The update runs only from the confirmation's OK; updateInfoBases closes this
                    // dialog itself, and the confirmation is closed afterwards.
                    messageDialog.getOkBtn().addClickListener(event -> {
                        updateInfoBases(serverServiceHelper, serverConfig, clusterId, infoBaseInfoWrappers);
                        messageDialog.close();
                    });

                    messageDialog.open();
                }
        );
        // Closes without touching the bean or any infobase.
        cancelBtn.addClickListener(e -> close());
        HorizontalLayout horizontalLayout = new HorizontalLayout(cancelBtn, okBtn);
        horizontalLayout.setWidthFull();
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);

        getFooter().add(horizontalLayout);
    }

    /**
     * Applies the bound settings to each wrapper in turn and reports the outcome once all have
     * been tried. The setters are called on the IInfoBaseInfo obtained from each wrapper, and that
     * object is then passed to updateInfoBaseUnsafe.
     */
    private void updateInfoBases(ServerServiceHelper serverServiceHelper, ServerConfig serverConfig, UUID clusterId,
                                 Set<InfoBaseInfoWrapper> infoBaseInfoWrappers) {
        // Keyed by infobase name, so two infobases with the same name keep only the last error;
        // HashMap gives the later report no fixed order.
        Map<String, String> unsuccessfullyUpdatedList = new HashMap<>();

        InfoBasesUpdate infoBasesUpdate = binder.getBean();
        infoBaseInfoWrappers.forEach(i -> {
            IInfoBaseInfo infoBaseInfo = i.getInfoBaseInfo();

            // Each block is copied only when its use flag is set, e.g. ticking only the scheduled
            // job block changes only ScheduledJobsDenied and leaves the other settings as the
            // infobase object already had them.
            if (infoBasesUpdate.isUseLicenseDistributionAllowed()) {
                infoBaseInfo.setLicenseDistributionAllowed(infoBasesUpdate.getLicenseDistributionAllowed());
            }
            if (infoBasesUpdate.isUseScheduledJobsDenied()) {
                infoBaseInfo.setScheduledJobsDenied(infoBasesUpdate.isScheduledJobsDenied());
            }
            // The session-lock block passes all six form values together, empty or not, to the
            // setters.
            if (infoBasesUpdate.isUseSessionsDenied()) {
                infoBaseInfo.setSessionsDenied(infoBasesUpdate.isSessionsDenied());
                infoBaseInfo.setDeniedFrom(infoBasesUpdate.getDeniedFrom());
                infoBaseInfo.setDeniedTo(infoBasesUpdate.getDeniedTo());
                infoBaseInfo.setDeniedMessage(infoBasesUpdate.getDeniedMessage());
                infoBaseInfo.setDeniedParameter(infoBasesUpdate.getDeniedParameter());
                infoBaseInfo.setPermissionCode(infoBasesUpdate.getPermissionCode());
            }
            if (infoBasesUpdate.isUseExternalSessionManager()) {
                infoBaseInfo.setExternalSessionManagerConnectionString(infoBasesUpdate.getExternalSessionManagerConnectionString());
                infoBaseInfo.setExternalSessionManagerRequired(infoBasesUpdate.isExternalSessionManagerRequired());
            }

            // Only UnknownException is caught and recorded, so after such a failure the loop moves
            // on to the next infobase; any other exception leaves this forEach.
            try {
                serverServiceHelper.updateInfoBaseUnsafe(serverConfig, clusterId, infoBaseInfo);
            } catch (UnknownException ex) {
                unsuccessfullyUpdatedList.put(infoBaseInfo.getName(), ex.getMessage());
            }
        });

        // One success notification when nothing failed; otherwise one closable error notification
        // lists each failed infobase as "name: message".
        if (unsuccessfullyUpdatedList.size() == 0) {
            ViewUtil.showSuccessNotification("Все объекты обработаны корректно");
        } else {
            ClosableNotification closableNotification = new ClosableNotification(
                    "Не удалось обработать следующие объекты: ", NotificationVariant.LUMO_ERROR);
            unsuccessfullyUpdatedList.forEach((k, v) -> closableNotification.addMessage(k + ": " + v));
            closableNotification.open();
        }
        // The dialog closes in both cases, after the notification has been opened.
        close();
    }

    /**
     * Wires all fields to a fresh InfoBasesUpdate. The date pickers get setter and getter lambdas
     * that capture the same instance later passed to setBean, so their values land in the bean the
     * binder exposes.
     */
    private void bind() {
        InfoBasesUpdate infoBasesUpdate = new InfoBasesUpdate();

        deniedFromCustom.bind(
                date -> infoBasesUpdate.setDeniedFrom(date),
                () -> infoBasesUpdate.getDeniedFrom());

        deniedToCustom.bind(
                date -> infoBasesUpdate.setDeniedTo(date),
                () -> infoBasesUpdate.getDeniedTo());

        // The bean holds license issuing as an integer: ticked maps to 1 and unticked to 0, and on
        // read 1 gives true while any other number gives false. This field is bound explicitly
        // before bindInstanceFields, which skips fields that are already bound.
        binder.forField(licenseDistributionAllowed)
                .withConverter(value -> value ? 1 : 0,
                        value -> value == 1)
                .bind(
                        InfoBasesUpdate::getLicenseDistributionAllowed,
                        InfoBasesUpdate::setLicenseDistributionAllowed);

        // Binds the remaining fields to bean properties with matching names, including the use
        // selectors; BeanValidationBinder also applies the bean's validation annotations.
        binder.bindInstanceFields(this);

        // Set last, once every binding exists, so the fields are loaded from this bean and later
        // edits write into it.
        binder.setBean(infoBasesUpdate);
    }

    /**
     * Builds the external session manager block: a one-column form with the connection string and
     * the required flag, disabled until useExternalSessionManager is ticked.
     */
    private HorizontalLayout getExternalSessionManagerRequiredLayout() {
        setExternalSessionManagerFieldsEnabled(false);

        HorizontalLayout externalSessionManagerRequiredHorizontalLayout = new HorizontalLayout();
        externalSessionManagerRequiredHorizontalLayout.addClassNames("thick-border");
        externalSessionManagerRequiredHorizontalLayout.setWidthFull();

        FormLayout formLayout = new FormLayout(externalSessionManagerConnectionString, externalSessionManagerRequired);
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1));
        formLayout.setWidthFull();
        formLayout.setColspan(sessionsDenied, 2);

        externalSessionManagerRequiredHorizontalLayout.add(formLayout);

        useExternalSessionManager.addValueChangeListener(e -> setExternalSessionManagerFieldsEnabled(e.getValue()));

        HorizontalLayout externalSessionManagerRequiredLayout =
                new HorizontalLayout(useExternalSessionManager, externalSessionManagerRequiredHorizontalLayout);
        externalSessionManagerRequiredLayout.setWidthFull();
        externalSessionManagerRequiredLayout.setAlignItems(FlexComponent.Alignment.BASELINE);

        return externalSessionManagerRequiredLayout;
    }

    /**
     * Switches both external session manager fields together.
     */
    private void setExternalSessionManagerFieldsEnabled(boolean enabled) {
        externalSessionManagerConnectionString.setEnabled(enabled);
        externalSessionManagerRequired.setEnabled(enabled);
    }

    /**
     * Includes the sessionsDenied checkbox itself, so the lock flag can only be changed while its
     * block is selected.
     */
    private void setSessionsDeniedFieldsEnabled(boolean enabled) {
        sessionsDenied.setEnabled(enabled);
        deniedFromCustom.setEnabled(enabled);
        deniedToCustom.setEnabled(enabled);
        deniedMessage.setEnabled(enabled);
        permissionCode.setEnabled(enabled);
        deniedParameter.setEnabled(enabled);
    }

    /**
     * Builds the scheduled job lock block around its single checkbox, which stays disabled until
     * useScheduledJobsDenied is ticked.
     */
    private HorizontalLayout getScheduledJobsDeniedLayout() {
        scheduledJobsDenied.setEnabled(false);
        scheduledJobsDenied.setWidthFull();
        HorizontalLayout horizontalLayout = new HorizontalLayout(scheduledJobsDenied);
        horizontalLayout.addClassNames("thick-border");
        horizontalLayout.setWidthFull();

        useScheduledJobsDenied.addValueChangeListener(e -> scheduledJobsDenied.setEnabled(e.getValue()));

        HorizontalLayout sessionsDeniedLayout = new HorizontalLayout(useScheduledJobsDenied, horizontalLayout);
        sessionsDeniedLayout.setWidthFull();
        // Baseline alignment lines the selector up with the block's first row.
        sessionsDeniedLayout.setAlignItems(FlexComponent.Alignment.BASELINE);

        return sessionsDeniedLayout;
    }

    /**
     * Builds the session lock block, the only block whose form switches between one and two
     * columns.
     */
    private HorizontalLayout getSessionsDeniedLayout() {
        setSessionsDeniedFieldsEnabled(false);

        HorizontalLayout deniesHorizontalLayout = new HorizontalLayout();
        deniesHorizontalLayout.addClassNames("thick-border");
        deniesHorizontalLayout.setWidthFull();

        // Removes the checkbox's top padding inside the form.
        sessionsDenied.getStyle().set("padding-top", "0px");

        FormLayout formLayout = new FormLayout(sessionsDenied, deniedFromCustom, deniedToCustom, deniedMessage,
                permissionCode, deniedParameter);
        // One column below 500px of form width, two from 500px up; the lock flag and the message
        // span both columns, so the two dates and then the code and parameter fields sit side by
        // side.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2));
        formLayout.setWidthFull();
        formLayout.setColspan(sessionsDenied, 2);
        formLayout.setColspan(deniedMessage, 2);

        deniesHorizontalLayout.add(formLayout);

        // Selecting the block enables all six fields; clearing it disables them again but keeps
        // their values in the bean.
        useSessionsDenied.addValueChangeListener(e -> setSessionsDeniedFieldsEnabled(e.getValue()));

        HorizontalLayout scheduledJobsDeniedLayout = new HorizontalLayout(useSessionsDenied, deniesHorizontalLayout);
        scheduledJobsDeniedLayout.setWidthFull();
        scheduledJobsDeniedLayout.setAlignItems(FlexComponent.Alignment.BASELINE);


        return scheduledJobsDeniedLayout;
    }

    /**
     * Builds the license issuing block; its checkbox starts disabled and follows
     * useLicenseDistributionAllowed.
     */
    private HorizontalLayout getLicenseLayout() {
        licenseDistributionAllowed.setEnabled(false);
        HorizontalLayout horizontalLayout = new HorizontalLayout(licenseDistributionAllowed);
        horizontalLayout.addClassNames("thick-border");
        horizontalLayout.setWidthFull();

        useLicenseDistributionAllowed.addValueChangeListener(e -> licenseDistributionAllowed.setEnabled(e.getValue()));

        HorizontalLayout licenceLayout = new HorizontalLayout(useLicenseDistributionAllowed, horizontalLayout);
        licenceLayout.setWidthFull();
        // Same baseline alignment as the other blocks, so every selector lines up with the block
        // beside it.
        licenceLayout.setAlignItems(FlexComponent.Alignment.BASELINE);

        return licenceLayout;
    }
}
