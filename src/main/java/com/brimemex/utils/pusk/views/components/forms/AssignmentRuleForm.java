package com.brimemex.utils.pusk.views.components.forms;

import com._1c.v8.ibis.admin.AssignmentRuleInfo;
import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.events.AssignmentRuleRegEvent;
import com.brimemex.utils.pusk.views.events.AssignmentRuleUpdateEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Форма функциональных требований кластера.
 */
public class AssignmentRuleForm extends FormLayout {

    /**
     * Объект требования SessionDataService.
     */
    private static final String SESSION_DATA_SERVICE = "SessionDataService";
    /**
     * Объект требования Connection.
     */
    private static final String CONNECTION = "Connection";

    /**
     * Объект требования.
     */
    private ComboBox<String> objectType;
    /** Тип требования: не назначать, авто, назначать.
     */
    private ComboBox<Integer> ruleType;
    /** Имя информационной базы.
     */
    private ComboBox<String> infoBaseName;
    /** Значение дополнительного параметра.
     */
    private ComboBox<String> applicationExt;
    /**
     * Приоритет.
     */
    private IntegerField priority;
    /**
     * Кнопка сохранения.
     */
    private Button saveBtn;
    /**
     * Кнопка отмены.
     */
    private Button cancelBtn;
    /**
     * Рабочий сервер.
     */
    ComboBox<WorkingServerDto> serverComboBox;
    /**
     * Бин валидации данных формы.
     */
    private BeanValidationBinder<IAssignmentRuleInfo> binder;
    /**
     * Информация для подключения к данному кластеру.
     */
    private ServerConfig serverConfig;

    /**
     * Признак нового требования: от него зависит, добавляется требование или сохраняются изменения.
     */
    private boolean isNew;

    /**
     * Хелпер работы с кластерами.
     */
    private final ServerServiceHelper serverServiceHelper;

    /**
     * ID кластера.
     */
    private UUID clusterId;

    /**
     * ID рабочего сервера.
     */
    private UUID serverId;

    /**
     * Позиция.
     */
    private int position;

    /**
     * Горизонтальный макет кнопок для формы ввода/редактирования данных.
     */
    private HorizontalLayout btnHorizontalLayout;

    /**
     * Отображение типов требований в читаемое представление.
     */
    private Map<String, String> objectTypeMap;

    /**
     * Список рабочих серверов.
     */
    private List<WorkingServerDto> workingServers;

    /**
     *  Возможные значения дополнительного параметра для объекта Connection.
     */
    private Map<String, ApplicationExt> connectionApplicationExt;
    /**
     *  Возможные значения дополнительного параметра для объекта SessionDataService.
     */
    private Map<String, ApplicationExt> sessionDataServiceApplicationExt;
    /**
     * Значения дополнительного параметра для прочих объектов требования.
     */
    private HashSet<String> applicationExtList;



    /**
     * Конструктор.
     * @param serverServiceHelper Хелпер работы с кластерами.
     */
    public AssignmentRuleForm(ServerServiceHelper serverServiceHelper) {
        // задаём объект для работы с сервером
        this.serverServiceHelper = serverServiceHelper;

        // Биндер
        binder = new BeanValidationBinder<>(IAssignmentRuleInfo.class);

        objectTypeMap = ViewUtil.getAssignmentRuleObjectType();
        infoBaseName = new ComboBox<>("Имя информационной базы");
        infoBaseName.setItems(new ArrayList<>());

        // Получаю возможные значения дополнительного параметра.
        sessionDataServiceApplicationExt = getSessionDataServiceApplicationExt();
        connectionApplicationExt = getConnectionApplicationExt();
        applicationExtList = new HashSet<>();

        objectType = new ComboBox<>("Объект требования");
        objectType.setItems(objectTypeMap.keySet());
        objectType.setItemLabelGenerator(item -> objectTypeMap.get(item));
        // Any change of the object type, whether by the user or by binder.setBean, first swaps the
        // item list and then clears the extra parameter value, so a value chosen for one object
        // type never carries over to another.
        objectType.addValueChangeListener(valueChange -> {
            // Заполняю список значений дополнительного параметра
            setApplicationExtItems(valueChange.getValue());
            // Сбрасываю значение дополнительного параметра
            applicationExt.setValue(null);
        });

        ruleType = new ComboBox<>("Тип требования");
        // These three codes match the labels in getRuleType.
        ruleType.setItems(Arrays.asList(0, 1, 2));
        ruleType.setItemLabelGenerator(item -> getRuleType(item));

        applicationExt = new ComboBox<>("Значение дополнительного параметра");
        applicationExt.setItems(new ArrayList<>());
        // Иначе можно ввести только строки из списка
        applicationExt.setAllowCustomValue(true);
        // Only SessionDataService and Connection have described values. For other object types,
        // and for typed values that are not in the map, the value is kept as entered.
        applicationExt.addValueChangeListener(e -> {
            ApplicationExt currentApplicationExt = null;
            if (SESSION_DATA_SERVICE.equals(objectType.getValue())) {
                currentApplicationExt = sessionDataServiceApplicationExt.get(e.getValue());
            } else if (CONNECTION.equals(objectType.getValue())) {
                currentApplicationExt = connectionApplicationExt.get(e.getValue());
            } else {
                return;
            }
            if (currentApplicationExt != null) {
                // Entries flagged for editing hold a placeholder in angle brackets that the user
                // has to replace with a real name.
                if (currentApplicationExt.isValueNeededEditing()) {
                    // Значение с шаблоном показываю как есть, чтобы его можно было отредактировать
                    applicationExt.setValue(e.getValue());
                }
            }

        });
        // Принимаю введённое пользователем значение.
        applicationExt.addCustomValueSetListener(customValue -> {
            // Typed text is stored verbatim, so the saved value may not match any key in the item
            // list.
            applicationExt.setValue(customValue.getDetail());
        });

        priority = new IntegerField("Приоритет");

        saveBtn = new Button("Сохранить");
        cancelBtn = new Button("Отмена");

        // Данная конфигурация задаёт правила для кнопки сохранения.
        configureSaveBtn();

        // Отобразим в виде горизонтального макета
        btnHorizontalLayout = new HorizontalLayout(cancelBtn, saveBtn);
        btnHorizontalLayout.setWidthFull();
        // размещение кнопок
        btnHorizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);

        serverComboBox = new ComboBox<>("Сервер");
        serverComboBox.setItems(new ArrayList<>());
        serverComboBox.setItemLabelGenerator(item -> item.getHostName());

        this.add(serverComboBox, objectType, ruleType, infoBaseName, applicationExt, priority);
        // A single column at every width.
        this.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
    }

    /**
     * Задаёт возможные значения для дополнительного параметра ApplicationExt в зависимости от выбранного объекта требования.
     *
     * @param objectType Объект требования.
     */
    private void setApplicationExtItems(String objectType) {
        if (SESSION_DATA_SERVICE.equals(objectType)) {
            setItemsToApplicationExt(sessionDataServiceApplicationExt);
        } else if (CONNECTION.equals(objectType)) {
            setItemsToApplicationExt(connectionApplicationExt);
        } else {
            // For other object types the items come from applicationExtList, which starts empty,
            // so only typed values are possible there.
            applicationExt.setItems(applicationExtList);
        }
    }

    /**
     * Назначение коллекции items для applicationExt.
     *
     * @param itemsMap Возможные значения для дополнительного параметра ApplicationExt.
     */
    private void setItemsToApplicationExt(Map<String, ApplicationExt> itemsMap) {
        applicationExt.setItems(itemsMap.keySet());
        applicationExt.setItemLabelGenerator(
                item -> {
                        ApplicationExt currentApplicationExt = itemsMap.get(item);
                        if (currentApplicationExt != null) {
                            // Показываю описание, если значение не требует редактирования или сейчас не выбрано.
                            if (!currentApplicationExt.isValueNeededEditing() || item == null || !item.equals(applicationExt.getValue()))
                                return currentApplicationExt.getDescription();
                        }
                        return item;
                    }
        );
    }

    /**
     * Получаю описание значений для типа "Connection"
     *
     * @return Описание значений для типа "Connection".
     */
    private Map<String, ApplicationExt> getConnectionApplicationExt() {
        // The LinkedHashMap keeps insertion order, which is the order of the dropdown. The keys
        // are the exact strings offered as the extra parameter value.
        return new LinkedHashMap<String, ApplicationExt>() {
            {
                put("Designer", new ApplicationExt("Конфигуратор"));
                put("1CV8", new ApplicationExt("Толстый клиент"));
                put("1CV8C", new ApplicationExt("Тонкий клиент"));
                put("1CV8CDirect", new ApplicationExt("Тонкий клиент в случае прямого подключения к серверу «1С:Предприятия»"));
                put("COMConnection", new ApplicationExt("COM-соединение"));
                put("WebServerExtension", new ApplicationExt("Соединение с информационной базой через веб-сервер"));
                put("BackgroundJob.ScheduledJob.<Имя объекта конфигурации>", new ApplicationExt("Регламентное задание", true));
                put("BackgroundJob.CommonModule.<Имя модуля>.<Имя метода>", new ApplicationExt("Фоновое задание, запущенное из встроенного языка", true));
                put("BackgroundJob.FullTextSearchIndexUpdate", new ApplicationExt("Фоновое задание индексации полнотекстового поиска"));
                put("BackgroundJob.GenerateReport.<Полное имя объекта конфигурации>", new ApplicationExt("Фоновое задание построения отчёта (включая внешний отчет)", true));
                put("BackgroundJob.InputByString.<Полное имя объекта конфигурации>", new ApplicationExt("Фоновое задание ввода по строке", true));
                put("BackgroundJob.DynamicListSearch.<Полное имя формы>.<Имя таблицы формы связанной со списком>", new ApplicationExt("Фоновое задание поиска в списке", true));
                put("BackgroundJob.DBCopiesFilling", new ApplicationExt("Фоновое задание первоначального заполнения копии базы данных"));
                put("BackgroundJob.DBCopiesNotification", new ApplicationExt("Фоновое задания обновления копий базы данных"));
                put("BackgroundJob.UpdateDataHistoryImmediatelyAfterWrite", new ApplicationExt("Фоновое задание, выполняющее обновление истории данных сразу после записи версионируемого объекта"));
                put("BackgroundJob.AfterWriteDataHistoryVersionsProcessing", new ApplicationExt("Фоновое задание, выполняющее обработку после записи версий"));
                put("BackgroundJob.GlobalSearchFunctionsMenu", new ApplicationExt("Фоновое задание, используемое механизмом глобального поиска для поиска по меню функций"));
                put("BackgroundJob.GlobalSearchFullTextSearch", new ApplicationExt("Фоновое задание, используемое механизмом глобального поиска для поиска по данным"));
                put("BackgroundJob.GlobalSearchHelp", new ApplicationExt("Фоновое задание, используемое механизмом глобального поиска для поиска по справке"));
                put("BackgroundJob.GlobalSearchAllFunctions", new ApplicationExt("Фоновое задание, используемое механизмом глобального поиска для поиска по метаданным"));
                put("BackgroundJob.GlobalSearch.<имя модуля>.<имя метода>", new ApplicationExt("Фоновое задание, вызывающее в фоновом режиме процедуру поиска, реализованную на встроенном языке и указанную в плане глобального поиска", true));
                put("SystemBackgroundJob.DBConfigUpdate", new ApplicationExt("Фоновая реструктуризация"));
                put("SystemBackgroundJob.RecalcTotals", new ApplicationExt("Фоновое задание пересчета итогов"));
                put("BackgroundJob.StandaloneExchange", new ApplicationExt("Работа с автономной информационной базой"));
            }
        };
    }

    /**
     * Получаю описание значений для типа "SessionDataService".
     *
     * @return Описание значений для типа "SessionDataService".
     */
    private Map<String, ApplicationExt> getSessionDataServiceApplicationExt() {
        // This set differs from the Connection set. For example, WebClient appears only here, and
        // the background-job placeholder has a different form.
        return new LinkedHashMap<String, ApplicationExt>() {
            {
                put("Designer", new ApplicationExt("Конфигуратор"));
                put("1CV8", new ApplicationExt("Толстый клиент"));
                put("1CV8C", new ApplicationExt("Тонкий клиент"));
                put("1CV8CDirect", new ApplicationExt("Тонкий клиент в случае прямого подключения к серверу «1С:Предприятия»"));
                put("WebClient", new ApplicationExt("Веб-клиент"));
                put("COMConnection", new ApplicationExt("COM-соединение"));
                put("WSConnection", new ApplicationExt("Вызов Web-сервиса"));
                put("HTTPServiceConnection", new ApplicationExt("Вызов HTTP-сервиса"));
                put("ODataConnection", new ApplicationExt("Вызов стандартного интерфейса OData"));
                put("BotConnection", new ApplicationExt("Бот системы взаимодействия"));
                put("MobileClient", new ApplicationExt("Мобильный клиент"));
                put("AnalyticsSystemClient", new ApplicationExt("Клиент системы «1С:Аналитика»"));
                put("AnalyticsSystemQuery", new ApplicationExt("Запрос системы 1С:Аналитика"));
                put("SystemBackgroundJob", new ApplicationExt("Системное фоновое задание"));
                put("<Имя общего модуля>.<Имя метода>", new ApplicationExt("Фоновое задание, исполняющее метод встроенного языка", true));
                put("BackgroundJob", new ApplicationExt("Другое фоновое задание"));
            }
        };
    }

    /**
     * Получаю горизонтальный макет кнопок.
     *
     * @return Горизонтальный макет кнопок.
     */
    public HorizontalLayout getBtnHorizontalLayout() {
        return this.btnHorizontalLayout;
    }

    /**
     * Задаёт правила для кнопки сохранения.
     */
    private void configureSaveBtn() {
        // Делаем кнопку основной
        saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Логика для кнопки сохранения
        saveBtn.addClickListener(clickEvent -> {
            // Проверим форму
            binder.validate();
            // Заполнены все поля или нет?
            if (!binder.isValid()) {
                ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
                return;
            }
            // serverId is null only after the multi-server createNew. Because serverComboBox is
            // required, its value cannot be null once validation passes. The id chosen here stays
            // in place for later saves until bind or createNew resets it.
            if ( serverId == null) {
                // Берём сервер, выбранный в списке
                serverId = serverComboBox.getValue().getWorkingServerId();
            }

            // Данные формы заполнены, в зависимости от isNew добавляем требование или сохраняем изменения
            if (isNew) {
                // A null id means the rule was not registered. No event is fired then, and the
                // form keeps its data.
                UUID id = serverServiceHelper.regAssignmentRule(serverConfig, clusterId, serverId, binder.getBean(), position);
                // При удачном добавлении оповещаем об этом событием
                if (id != null) {
                    ViewUtil.showSuccessNotification("Функциональные требования успешно добавлены");

                    // The event is fired on the current UI, so only listeners registered on that
                    // UI receive it.
                    ComponentUtil.fireEvent(UI.getCurrent(), new AssignmentRuleRegEvent(this, false, clusterId, serverId, id, serverConfig));
                }
            } else {
                if (serverServiceHelper.updateAssignmentRule(serverConfig, clusterId, serverId, binder.getBean(), position)) {
                    ViewUtil.showSuccessNotification("Функциональные требования успешно изменены");
                    // The bean already holds the edited values because the binder writes valid
                    // changes into it directly.
                    ComponentUtil.fireEvent(UI.getCurrent(), new AssignmentRuleUpdateEvent(this, false, binder.getBean()));
                }
            }
        });
    }

    /**
     * Получаю название правила назначения требования.
     * @param ruleType Тип правила назначения требования.
     * @return Возвращаю значение по типу, иначе "Назначать".
     */
    private String getRuleType(int ruleType) {
        // Code 2, and any value outside 0..2, is shown as "Назначать".
        switch (ruleType) {
            case 0:
                return "Не назначать";
            case 1:
                return "Авто";
            default:
                return "Назначать";
        }
    }

    /**
     * Данный метод привязывает форму к существующему функциональному требованию.
     *
     * @param serverConfig Информация для подключения к серверу.
     * @param clusterId  ID кластера.
     * @param workingServerInfo Информация о рабочем сервере.
     * @param assignmentRuleInfo Функциональное требование.
     * @param position Позиция требования.
     */
    public void bind
            (
                    ServerConfig serverConfig
                    , UUID clusterId
                    , WorkingServerDto workingServerInfo
                    , IAssignmentRuleInfo assignmentRuleInfo
                    , int position
            ) {
        // fillInfoBaseNames must run before this.clusterId is updated, because it compares the new
        // cluster with the previous one to decide whether to reload the infobase list.
        isNew = false;
        fillInfoBaseNames(serverConfig, clusterId);
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.serverId = workingServerInfo.getWorkingServerId();
        // A one-element list makes getServerComboBoxValue hide the server field and prefill it.
        workingServers = Collections.singletonList(workingServerInfo);
        this.position = position;
        bind(assignmentRuleInfo);
    }

    /**
     * Установка значения для ComboBox рабочих серверов; в требование значение не записывается.
     * @param workingServerInfo Информация о рабочем сервере.
     */
    private void setServerComboBoxValue(WorkingServerDto workingServerInfo) {
    }

    /**
     * Получение значения для ComboBox рабочих серверов.
     * При единственном сервере список скрывается.
     * @return Значение для ComboBox рабочих серверов.
     */
    private WorkingServerDto getServerComboBoxValue () {
        // The binder calls this getter when reading the bean. With exactly one server the field
        // receives that server and is hidden. With several servers the field is emptied, so the
        // required check makes the user pick one.
        serverComboBox.setVisible(workingServers.size() != 1);
        if ( workingServers.size() == 1) {
            return workingServers.get(0);
        }
        return null;
    }

    /**
     * Данный метод биндит данные формы.
     *
     * @param assignmentRuleInfo Функциональное требование.
     *
     */
    private void bind(IAssignmentRuleInfo assignmentRuleInfo) {
        // Removing the old binding first keeps repeated bind calls from stacking bindings on the
        // same field.
        binder.removeBinding(serverComboBox);
        binder.forField(serverComboBox)
                .asRequired("Обязательное поле")
                .bind(
                        rule -> getServerComboBoxValue(),
                        (rule, newValue) -> setServerComboBoxValue(newValue)
                );

        // Остальные поля формы связываются с одноимёнными свойствами требования
        binder.bindInstanceFields(this);
        // setBean copies the bean into the fields and fires their value change listeners. From
        // then on, valid edits are written straight into this bean.
        binder.setBean(assignmentRuleInfo);

    }

    /**
     * Данный метод проверяет, задано ли требование в форме.
     *
     * @return true, если требование не задано.
     */
    public boolean isEmptyForm() {
        // The bean stays null until bind or createNew has been called.
        if (binder.getBean() == null) {
            return true;
        }
        return false;
    }

    /**
     * Получаю кнопку отмены.
     * @return Кнопка Отмена.
     */
    public Button getCancelBtn() {
        return cancelBtn;
    }

    /**
     * Данный метод создаёт новое функциональное требование.
     *
     * @param serverConfig Информация для подключения к серверу.
     * @param clusterId  ID кластера.
     * @param workingServerInfo Информация о рабочем сервере.
     * @param position Позиция требования.
     */
    public void createNew
            (
                    ServerConfig serverConfig,
                    UUID clusterId,
                    WorkingServerDto workingServerInfo,
                    int position
            ) {
        this.serverId = workingServerInfo.getWorkingServerId();
        workingServers = Collections.singletonList(workingServerInfo);

        createNew(serverConfig, clusterId, position);
        // The value is set after binding so that the binder's read of the bean does not replace
        // it.
        serverComboBox.setValue(workingServerInfo);
    }

    private void createNew
            (
                    ServerConfig serverConfig,
                    UUID clusterId,
                    int position
            ) {
        // As in bind, the infobase list is filled before this.clusterId changes so that reopening
        // the form for the same cluster skips the reload.
        fillInfoBaseNames(serverConfig, clusterId);
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.position = position;

        isNew = true;
        AssignmentRuleInfo rule = new AssignmentRuleInfo();
        rule.setObjectType("");
        // Установим по умолчанию Авто
        rule.setRuleType(1);
        // Приоритет по умолчанию 0
        rule.setPriority(0);
        // Items are set before binding so that the server the binder reads is already in the list.
        serverComboBox.setItems(workingServers);

        bind(rule);
    }

    /**
     * Получение списка ИБ.
     * @param serverConfig Конфигурация сервера.
     * @param clusterId ID кластера.
     */
    private void fillInfoBaseNames(ServerConfig serverConfig, UUID clusterId) {
        // The list is reloaded only when the cluster changes. On the first call this.clusterId is
        // null, so the list always loads. The clusterId argument must not be null.
        if (clusterId.equals(this.clusterId)) {
            return;
        }
        try {
            infoBaseName.setItems(serverServiceHelper.getInfoBasesShort(serverConfig, clusterId).stream().map(i -> i.getName()).toList());
        } catch (ClusterAuthenticationException e) {
            // On an authentication failure the previous infobase list stays in the combo box.
            ViewUtil.showErrorNotification("Не удалось получить список инфобаз");
        }
    }

    /**
     * Создание формы для рабочих серверов.
     * @param serverConfig Конфигурация сервера.
     * @param clusterId ID кластера.
     * @param position Позиция требования.
     * @param workingServers Рабочие серверы.
     */
    public void createNew
            (
                    ServerConfig serverConfig,
                    UUID clusterId,
                    int position,
                    List<WorkingServerDto> workingServers
            ) {
        // A null serverId makes the save button take the server from the combo box.
        this.serverId = null;
        this.workingServers = workingServers;
        createNew(serverConfig, clusterId, position);
    }


    /**
     * This pairs a readable description with a flag that marks values containing a placeholder to
     * be filled in. It is a non-static inner class, so every instance refers to its form.
     */
    private class ApplicationExt {

        private String description;
        // Если true, значение содержит шаблон, который нужно отредактировать
        private boolean valueNeededEditing;

        public ApplicationExt(String description) {
            this.description = description;
            this.valueNeededEditing = false;
        }

        public String getDescription() {
            return description;
        }

        public boolean isValueNeededEditing() {
            return valueNeededEditing;
        }

        public ApplicationExt(final String description, final boolean valueNeededEditing) {
            this.description = description;
            this.valueNeededEditing = valueNeededEditing;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (!(o instanceof AssignmentRuleForm.ApplicationExt))
                return false;
            final AssignmentRuleForm.ApplicationExt other = (AssignmentRuleForm.ApplicationExt) o;
            // canEqual is checked in both directions so that equals stays symmetric if a subclass
            // narrows canEqual.
            if (!other.canEqual((Object) this))
                return false;
            if (this.isValueNeededEditing() != other.isValueNeededEditing())
                return false;
            final Object this$description = this.getDescription();
            final Object other$description = other.getDescription();
            if (this$description == null ? other$description != null : !this$description.equals(other$description))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof AssignmentRuleForm.ApplicationExt;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            // Example: with the flag false and a null description, the hash is ((1*59 + 97)*59) +
            // 43 = 9247.
            result = result * PRIME + (this.isValueNeededEditing() ? 79 : 97);
            final Object $description = this.getDescription();
            result = result * PRIME + ($description == null ? 43 : $description.hashCode());
            return result;
        }
    }
}
