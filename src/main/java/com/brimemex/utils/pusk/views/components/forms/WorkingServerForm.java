/*
 * Builds a Vaadin form that edits an existing working server of a cluster or registers a new one,
 * backed by a WorkingServerDto. The caller first calls createNew or the public bind, which store
 * serverConfig, clusterId and the isNew mode and then hand a DTO to the private bind. The private
 * bind rebuilds every field binding and attaches the DTO, so each valid edit lands in it directly.
 * Save validates the binder and passes the DTO to ServerServiceHelper to register or update the
 * server; registration also fires WorkingServerCreatedEvent on the UI. Refresh reloads the server
 * from the helper and binds it again.
 */
package com.brimemex.utils.pusk.views.components.forms;

import com._1c.v8.ibis.admin.IPortRangeInfo;
import com._1c.v8.ibis.admin.PortRangeInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.events.WorkingServerCreatedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.converter.ByteToMbConverter;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The form is its own root layout. The bound DTO, serverConfig, clusterId and isNew together
 * decide what Save and Refresh act on, so one of the public bind methods or createNew must run
 * before either button is used.
 */
public class WorkingServerForm extends FormLayout {

    //Основные поля рабочего сервера
    private TextField name = new TextField("Описание сервера");
    private TextField hostName = new TextField("Компьютер");
    private IntegerField mainPort = new IntegerField("IP Порт");
    /**
     * Holds a single range as text in the form "low:high". The binding built in bind turns it into
     * a one-element list of IPortRangeInfo.
     */
    private TextField portRanges = new TextField("Диапазоны IP портов");

    //Поля раздела Настройки рабочих процессов
    private NumberField safeCallMemoryLimit = new NumberField("Безопасный расход памяти за один вызов");
    private NumberField criticalProcessesTotalMemory = new NumberField("Критический объем памяти процессов");
    private NumberField temporaryAllowedProcessesTotalMemory = new NumberField("Временно допустимый объем памяти процессов");
    private NumberField temporaryAllowedProcessesTotalMemoryTimeLimit = new NumberField("Интервал превышения допустимого объема памяти процессов");
    private Span settingsSpan = new Span("Параметры рабочих процессов");
    private IntegerField infoBasesPerWorkingProcessLimit = new IntegerField("Количество ИБ на процесс");
    private IntegerField connectionsPerWorkingProcessLimit = new IntegerField("Количество соединений на процесс");

    //Поле для главного сервера
    private IntegerField clusterMainPort = new IntegerField("Порт главного менеджера кластера");

    //Флаговые поля
    private Checkbox dedicatedManagers = new Checkbox("Менеджер под каждый сервис");
    private Checkbox mainServer = new Checkbox("Центральный сервер");


    //Вспомогательные поля
    private BeanValidationBinder<WorkingServerDto> binder;
    /**
     * Set, together with clusterId, only by bind or createNew, and passed to every
     * ServerServiceHelper call made by Refresh and Save.
     */
    private ServerConfig serverConfig;

    private UUID clusterId;

    private Button saveBtn = new Button("Сохранить");
    private Button cancelBtn = new Button("Отмена");

    private HorizontalLayout btnHorizontalLayout;
    /**
     * Hidden by createNew because the refresh handler looks the server up by the bean's
     * working-server id.
     */
    private HorizontalLayout refreshBtnsLayout;

    private final ServerServiceHelper serverServiceHelper;

    /**
     * Определяет создание нового рабочего сервера, а не редактирование.
     * Если true, то будет показана кнопка отмены, видимость поля Главный Менеджер кластера
     * и недоступность флагового поля Центральный сервер
     */
    private boolean isNew;

    public WorkingServerForm(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        this.binder = new BeanValidationBinder<>(WorkingServerDto.class);

        // Reloads the server by the id of the currently bound bean and rebinds it through the
        // private bind, which leaves isNew, serverConfig and clusterId unchanged. It needs a bean
        // bound earlier, since getBean() returns null until then.
        var refreshBtn = ViewUtil.getRefreshBtn(e-> {
            var server = serverServiceHelper.getWorkingServer(serverConfig, clusterId, binder.getBean().getWorkingServerId());
            bind(server);
        });
        refreshBtnsLayout = new HorizontalLayout(refreshBtn);
        refreshBtnsLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        // The suffixes only label the units; the values themselves pass through the converters set
        // up in bind.
        safeCallMemoryLimit.setSuffixComponent(new Span("Мб"));
        criticalProcessesTotalMemory.setSuffixComponent(new Span("Мб"));
        temporaryAllowedProcessesTotalMemory.setSuffixComponent(new Span("Мб"));
        temporaryAllowedProcessesTotalMemoryTimeLimit.setSuffixComponent(new Span("секунд"));

        var settingBlockHorizontalLayout = new HorizontalLayout();
        settingBlockHorizontalLayout.setWidthFull();
        var settingsFormLayout = new FormLayout();
        settingsFormLayout.setWidthFull();
        // The span acts as a heading across both columns at 500px and wider, with the two
        // per-process limits side by side under it.
        settingsFormLayout.add(settingsSpan, infoBasesPerWorkingProcessLimit, connectionsPerWorkingProcessLimit);
        settingsFormLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2));
        settingsFormLayout.setColspan(settingsSpan, 2);
        settingBlockHorizontalLayout.add(settingsFormLayout);
        settingBlockHorizontalLayout.addClassName("thick-border");
        settingBlockHorizontalLayout.setWidthFull();

        var checkboxLayout = new FormLayout(dedicatedManagers, mainServer);
        checkboxLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2));
        checkboxLayout.setWidthFull();

        // Cancel starts hidden and is shown only by createNew; its click handling is left to
        // whoever gets it through getCancelBtn.
        configureSaveBtn();
        cancelBtn.setVisible(false);
        btnHorizontalLayout = new HorizontalLayout(cancelBtn, saveBtn);
        btnHorizontalLayout.setWidthFull();
        btnHorizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);

        // Registered once here rather than in bind, so rebinding does not add duplicate listeners.
        integerValueChangeListener();
        add(refreshBtnsLayout, name, hostName, mainPort, portRanges,
                safeCallMemoryLimit, criticalProcessesTotalMemory, temporaryAllowedProcessesTotalMemory, temporaryAllowedProcessesTotalMemoryTimeLimit, settingBlockHorizontalLayout,
                clusterMainPort, checkboxLayout, btnHorizontalLayout);
        setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2));
        // Rows with colspan 2 take the full width in the two-column step, while the remaining
        // fields flow two per row.
        setColspan(refreshBtnsLayout,2);
        setColspan(settingBlockHorizontalLayout, 2);
        setColspan(checkboxLayout, 2);
        setColspan(btnHorizontalLayout, 2);
        setWidth("70%");
        // The port is read-only for existing servers; only createNew enables it.
        mainPort.setEnabled(false);
    }

    public Button getCancelBtn() {
        return cancelBtn;
    }

    public HorizontalLayout getBtnHorizontalLayout() {
        return btnHorizontalLayout;
    }

    /**
     * Привязка формы к существующему рабочему серверу
     * @param serverConfig конфиг сервера
     * @param clusterId идентификатор кластера
     * @param serverDto программный объект рабочего сервера
     */
    public void bind(ServerConfig serverConfig, UUID clusterId, WorkingServerDto serverDto) {
        // Switches the form into edit mode, so Save calls updateWorkingServer instead of
        // regWorkingServer.
        isNew = false;
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        bind(serverDto);
    }

    /**
     * Конфигурация кнопки "Сохранить", а также непосредственно процедура
     * сохранения данных (создание или редактирование рабочего сервера в
     * зависимости от isNew)
     */
    private void configureSaveBtn() {
        saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        saveBtn.addClickListener(e -> {
            // validate() shows the error messages on the fields, and isValid() then decides
            // whether to go on, so an invalid form is never sent to the helper.
            binder.validate();
            if (!binder.isValid()) {
                ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
                return;
            }

            if (isNew) {
                // Because the binder is in bean mode, getBean() already holds every valid edit.
                // The id returned by the helper goes into the event so listeners can locate the
                // created server.
                var id = serverServiceHelper.regWorkingServer(serverConfig, clusterId, binder.getBean());
                ComponentUtil.fireEvent(UI.getCurrent(), new WorkingServerCreatedEvent(this, false, clusterId, id, serverConfig));
                ViewUtil.showSuccessNotification("Рабочий сервер успешно добавлен");
            } else {
                // A false result shows no notification from this form.
                if (serverServiceHelper.updateWorkingServer(serverConfig, clusterId, binder.getBean())) {
                    ViewUtil.showSuccessNotification("Рабочий сервер успешно изменен");
                }
            }
        });
    }

    /**
     * Привязка данных рабочего сервера к формам.
     * @param server рабочий сервер
     */
    private void bind(WorkingServerDto server) {
        // Every earlier binding is removed first so repeated calls do not bind a field twice.
        // toList copies the field stream before bindings are removed from the binder.
        binder.getFields().toList().forEach(binder::removeBinding);
        binder.forField(name).asRequired("Обязательное поле").bind(
                WorkingServerDto::getName,
                WorkingServerDto::setName);
        binder.forField(hostName).asRequired("Обязательное поле").bind(
                WorkingServerDto::getHostName,
                WorkingServerDto::setHostName);
        // asRequired rejects an empty field before the validator runs, so the validator only has
        // to reject 0.
        binder.forField(mainPort).asRequired("Обязательное поле")
                .withValidator(port -> port != 0,
                        "Изменения не сохранены! Для порта укажите значение, не равное нулю")
                .bind(
                        WorkingServerDto::getMainPort,
                        WorkingServerDto::setMainPort);
        binder.forField(clusterMainPort).asRequired("Обязательное поле").bind(
                WorkingServerDto::getClusterMainPort,
                WorkingServerDto::setClusterMainPort);
        // The regex demands two numbers of 4 or 5 digits joined by a colon, such as 1560:1591. A
        // string like 80:90 or 1560-1591 fails with the format error before the converter runs, so
        // the split in convertStringToPortRange always yields two parts.
        binder.forField(portRanges).asRequired("Обязательное поле")
                .withValidator(s -> Pattern.compile("^[0-9]{4,5}:[0-9]{4,5}$").matcher(s).find(), "Неверный формат")
                .withConverter(this::convertStringToPortRange, this::getPortRange)
                .bind(
                        WorkingServerDto::getPortRanges,
                        WorkingServerDto::setPortRanges);
        // ByteToMbConverter translates between the value shown with the Мб suffix and the value
        // kept in the DTO. The next two memory fields use the same scheme.
        binder.forField(safeCallMemoryLimit).withConverter(new ByteToMbConverter())
                .bind(
                        WorkingServerDto::getSafeCallMemoryLimit,
                        WorkingServerDto::setSafeCallMemoryLimit);
        binder.forField(criticalProcessesTotalMemory).withConverter(new ByteToMbConverter())
                .bind(
                        WorkingServerDto::getCriticalProcessesTotalMemory,
                        WorkingServerDto::setCriticalProcessesTotalMemory);
        binder.forField(temporaryAllowedProcessesTotalMemory).withConverter(new ByteToMbConverter())
                .bind(
                        WorkingServerDto::getTemporaryAllowedProcessesTotalMemory,
                        WorkingServerDto::setTemporaryAllowedProcessesTotalMemory);
        // Double::longValue truncates toward zero, so typing 300.9 stores 300 seconds; the reverse
        // direction widens the stored long back to a double.
        binder.forField(temporaryAllowedProcessesTotalMemoryTimeLimit)
                .withConverter(Double::longValue, Long::doubleValue)
                .bind(
                        WorkingServerDto::getTemporaryAllowedProcessesTotalMemoryTimeLimit,
                        WorkingServerDto::setTemporaryAllowedProcessesTotalMemoryTimeLimit);
        // These two limits have no converter, so their field values go to the DTO as they are.
        binder.forField(infoBasesPerWorkingProcessLimit).bind(
                WorkingServerDto::getInfoBasesPerWorkingProcessLimit,
                WorkingServerDto::setInfoBasesPerWorkingProcessLimit);
        binder.forField(connectionsPerWorkingProcessLimit).bind(
                WorkingServerDto::getConnectionsPerWorkingProcessLimit,
                WorkingServerDto::setConnectionsPerWorkingProcessLimit);

        // Picks up the remaining members, such as the two checkboxes, by matching field names to
        // DTO property names.
        binder.bindInstanceFields(this);
        // setBean fills the fields from server now. It also writes each later valid edit straight
        // into that same object, which is what Save sends.
        binder.setBean(server);
    }

    /**
     * Listener на числовые поля. При пустом значении подставляет 0
     */
    private void integerValueChangeListener() {
        // Clearing a field sets it back to 0. The resulting second change event carries 0, not
        // null, so the listener does not loop, and the DTO receives 0 instead of null.
        safeCallMemoryLimit.addValueChangeListener(e -> {
            if (e.getValue() == null) {
               safeCallMemoryLimit.setValue(0.0);
            }
        });
        criticalProcessesTotalMemory.addValueChangeListener(e -> {
            if (e.getValue() == null) {
                criticalProcessesTotalMemory.setValue(0.0);
            }
        });
        temporaryAllowedProcessesTotalMemory.addValueChangeListener(e -> {
            if (e.getValue() == null) {
                temporaryAllowedProcessesTotalMemory.setValue(0.0);
            }
        });
        temporaryAllowedProcessesTotalMemoryTimeLimit.addValueChangeListener(e -> {
            if (e.getValue() == null) {
                temporaryAllowedProcessesTotalMemoryTimeLimit.setValue(0.0);
            }
        });

        infoBasesPerWorkingProcessLimit.addValueChangeListener(e-> {
            if (e.getValue() == null) {
                infoBasesPerWorkingProcessLimit.setValue(0);
            }
        });
        connectionsPerWorkingProcessLimit.addValueChangeListener(e-> {
           if (e.getValue() == null) {
               connectionsPerWorkingProcessLimit.setValue(0);
           }
        });
    }

    /**
     * Splits on the colon the validator required. The second number becomes the first constructor
     * argument and the first number the second: "1560:1591" gives new PortRangeInfo(1591, 1560),
     * wrapped in a one-element list.
     */
    private List<IPortRangeInfo> convertStringToPortRange(String portRange) {
        var parts = portRange.split(":");
        return Collections.singletonList(new PortRangeInfo(Integer.valueOf(parts[1]), Integer.valueOf(parts[0])));
    }

    /**
     * Only the first range is shown, as low bound, colon, high bound. A null or empty list gives
     * an empty string, which the required check rejects on Save.
     */
    private String getPortRange(List<IPortRangeInfo> portRanges) {
        if (portRanges == null || portRanges.size() == 0) {
            return "";
        }
        var portRangesInfo = portRanges.get(0);
        return Integer.toString(portRangesInfo.getLowBound())
                .concat(":")
                .concat(Integer.toString(portRangesInfo.getHighBound()));
    }

    /**
     * True until bind or createNew has attached a bean.
     */
    public boolean isEmptyForm() {
        if (binder.getBean() == null) {
            return true;
        }
        return false;
    }

    /**
     * Puts the form in creation mode: Save will register a new server, the refresh row is hidden,
     * cancel is shown and the main-server flag is locked.
     */
    public void createNew(ServerConfig serverConfig, UUID clusterId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        refreshBtnsLayout.setVisible(false);
        isNew = true;
        cancelBtn.setVisible(true);
        clusterMainPort.setVisible(true);
        mainServer.setEnabled(false);
        mainPort.setEnabled(true);
        setSizeFull();
        var serverDto = new WorkingServerDto();
        // Defaults are applied after bind because setBean would otherwise overwrite them with the
        // empty DTO's values. Setting them now also writes them into that DTO through bean mode.
        bind(serverDto);
        setDefaultValues();
    }

    private void setDefaultValues() {
        // Starting values for a new server. "1560:1591" passes the port-range pattern and becomes
        // a single range through convertStringToPortRange.
        mainPort.setValue(1540);
        temporaryAllowedProcessesTotalMemoryTimeLimit.setValue(300.0); //5 минут по умолчанию
        infoBasesPerWorkingProcessLimit.setValue(8);
        connectionsPerWorkingProcessLimit.setValue(256);
        portRanges.setValue("1560:1591");
    }

}
