/*
 * Shows the assignment rules of an infobase in a grid and lets the user add, edit, reorder and
 * delete them. A fillGrid overload stores the connection config, cluster id and optional working
 * server, loads the rules, records which server each rule belongs to in workingServerInfoMap, and
 * passes the list to setGridItems. The column value providers, the add and refresh buttons and the
 * context menu actions all read this shared state, and rules and serverConfig are set only by
 * fillGrid. Menu actions call serverServiceHelper and fire UI events. While attached, the grid
 * listens for update events, which replace a rule in place, and for registration events, which
 * close the dialog.
 */
package com.brimemex.utils.pusk.views.components.grids;

import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.forms.AssignmentRuleForm;
import com.brimemex.utils.pusk.views.events.AssignmentRuleDeletedEvent;
import com.brimemex.utils.pusk.views.events.AssignmentRulePositionChangedEvent;
import com.brimemex.utils.pusk.views.events.AssignmentRuleRegEvent;
import com.brimemex.utils.pusk.views.events.AssignmentRuleUpdateEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.ColumnPart;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.IntegerAdvancedFilter;
import com.brimemex.utils.pusk.views.model.filter.advancedFilter.StringAdvancedFilter;
import com.brimemex.utils.pusk.views.utils.SettingsMenu;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Класс, описывающий таблицу для отображения правил назначения информационной базы.
 *
 */
public class AssignmentRulesGrid extends InfoGridLayout<IAssignmentRuleInfo> {

    /**
     * Форма для заполнения информации о правиле назначения информационной базы.
     */
    private AssignmentRuleForm assignmentRuleForm;

    /**
     * Диалоговое окно для вывода информационного сообщения.
     */
    private MessageDialog messageDialog;

    /**
     * Модельный класс для хранения информации по подключению к консоли кластеров.
     */
    private ServerConfig serverConfig;

    /**
     * Идентификатор кластера.
     */
    private UUID clusterId;

    /**
     * Ключ - айди правила назначения, значение - рабочий сервер.
     */
    private Map<UUID, WorkingServerDto> workingServerInfoMap;

    /**
     * Список правил назначения.
     */
    private List<IAssignmentRuleInfo> rules;

    /**
     * Диалоговое окно для формы создания/редактирования информации о правиле назначения.
     */
    private DraggableDialog ruleDialog;

    /**
     * Отображение объектов требования правил назначения.
     */
    private Map<String, String> objectTypeMap;

    /**
     * Рабочий сервер, на котором будут создано правило.
     */
    private WorkingServerDto serverDto;

    /**
     * Список рабочих серверов для создания (в случае отсутствия выбранного рабочего сервера).
     */
    private List<WorkingServerDto> workingServerInfos;

    /**
     * Подписки на события UI, снимаются при отсоединении таблицы.
     */
    private Registration ruleUpdateRegistration, ruleRegRegistration;

    /**
     * The constants below are the keys of the map built in loadColumnsParts; they are also the
     * column titles, in the order they are put there.
     */
    private static final String UUID = "UUID";

    private static final String NUMBER = "Номер";

    private static final String PRIORITY = "Приоритет";

    private static final String SERVER = "Сервер";

    private static final String OBJECT_TYPE = "Объект требования";

    private static final String RULE_TYPE = "Тип требования";

    private static final String INFOBASE_NAME = "ИБ";

    private static final String APPLICATION_EXT = "Значение дополнительного параметра";

    /**
     Конструктор для создания сетки с правилами назначения информационной базы.
     @param serverServiceHelper вспомогательный класс для предоставления
     запросов к серверным методам.
     */
    public AssignmentRulesGrid(ServerServiceHelper serverServiceHelper) {
        // The serverServiceHelper that later lambdas use is the inherited field, not this
        // constructor argument.
        super(serverServiceHelper, false);
        // The form and its dialog are built once here and reused for both creating and editing
        // rules.
        createDialog(serverServiceHelper);
        // Loaded before any rendering, because convertObjectTypeValue reads it for every row of
        // the object type column and its filter.
        objectTypeMap = ViewUtil.getAssignmentRuleObjectType();
        addMenuBarColumn();
        // Created here so that both fillGrid overloads can clear it and the server column can look
        // up each rule's host by rule id.
        workingServerInfoMap = new HashMap<>();
        createGridManagementSettings();
    }

    /**
     * Создание диалогового окна с формой правила назначения.
     */
    private void createDialog(ServerServiceHelper serverServiceHelper) {
        assignmentRuleForm = new AssignmentRuleForm(serverServiceHelper);
        // The form's buttons go in the dialog footer; Cancel only closes the dialog and calls the
        // server for nothing.
        ruleDialog = new DraggableDialog("Требование назначения функциональности", assignmentRuleForm, "30%");
        ruleDialog.getFooter().add(assignmentRuleForm.getBtnHorizontalLayout());
        assignmentRuleForm.getCancelBtn().addClickListener(e -> ruleDialog.close());
    }

    /**
     * Создание настроек таблицы с правилами назначения информационной базы.
     */
    private void createGridManagementSettings() {
        Button createBtn = new Button("Добавить", VaadinIcon.PLUS.create(), e -> {
            // Passes the number of rules currently shown to the form; rules is set only by
            // fillGrid.
            int existedRulesSize = rules.size() != 0 ? rules.size() : 0;
            // A non-null serverDto means the grid shows one server, so the new rule goes to that
            // server. Otherwise the form gets the server list saved by the two-argument fillGrid.
            if (serverDto != null) {
                assignmentRuleForm.createNew(serverConfig, clusterId, serverDto, existedRulesSize);
            } else {
                assignmentRuleForm.createNew(serverConfig, clusterId, existedRulesSize, workingServerInfos);
            }
            ruleDialog.open();
        });
        createBtn.addThemeVariants(ButtonVariant.LUMO_SMALL);

        Button refreshBtn = getRefreshBtn(
                e -> {
                    // Refresh repeats the mode of the last fillGrid call. A null serverDto reloads
                    // every working server of the cluster.
                    if (serverDto == null) {
                        fillGrid(serverConfig, clusterId);
                        return;
                    }
                    List<IAssignmentRuleInfo> assignmentRuleInfos = serverServiceHelper
                            .getAssignmentRules(serverConfig, clusterId, serverDto.getWorkingServerId());
                    // A null reply is replaced by an empty list, because fillGrid iterates the
                    // list at once.
                    fillGrid(serverConfig, clusterId, serverDto, assignmentRuleInfos != null ? assignmentRuleInfos : new ArrayList<>());
                });
        HorizontalLayout horizontalLayout = new HorizontalLayout(createBtn, refreshBtn);
        horizontalLayout.setWidthFull();
        horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        // The Add/Refresh row is placed above the grid, pushed to opposite ends by the BETWEEN
        // mode.
        addComponentAsFirst(horizontalLayout);
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The listener is registered on the UI, so any component firing AssignmentRuleUpdateEvent
        // there reaches it. It closes the edit dialog and swaps the matching rule at the same
        // index, so its number (index + 1) does not change.
        ruleUpdateRegistration = ComponentUtil.addListener(attachEvent.getUI(), AssignmentRuleUpdateEvent.class, event -> {
            ruleDialog.close();
            for (int i = 0; i < rules.size(); i++) {
                IAssignmentRuleInfo assignmentRuleInfo = rules.get(i);
                // Example: rules [A, B, C] and an update for B. B is removed at index 1 and the
                // new B is inserted at index 1, giving [A, B', C]. Rules whose id does not match
                // are left as they are.
                if (assignmentRuleInfo.getAssignmentRuleId().equals(event.getRule().getAssignmentRuleId())) {
                    rules.remove(assignmentRuleInfo);
                    rules.add(i, event.getRule());
                }
            }
            setGridItems(rules);
        });
        // A registration only closes the dialog; this listener does not add the new rule to rules.
        ruleRegRegistration = ComponentUtil.addListener(attachEvent.getUI(), AssignmentRuleRegEvent.class, event -> ruleDialog.close());
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Removing both registrations stops a detached grid from reacting to UI events. A later
        // attach registers them again in onAttach.
        ruleUpdateRegistration.remove();
        ruleRegRegistration.remove();
    }

    /**
     * Метод для заполнения сетки правилами назначения информационной базы.
     *
     * @param serverConfig      модельный класс для хранения информации по подключению к консоли кластеров.
     * @param clusterId         идентификатор кластера.
     * @param serverDto         выбранный рабочий сервер.
     * @param assignmentRuleInfos список правил назначения ИБ.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId, WorkingServerDto serverDto,
            List<IAssignmentRuleInfo> assignmentRuleInfos) {
        // Kept so that refresh, the add button and the menu actions reuse the same cluster, config
        // and server.
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        this.serverDto = serverDto;

        workingServerInfoMap.clear();
        // In single-server mode every rule maps to the one given server, which the server column
        // and the menu actions read.
        assignmentRuleInfos.forEach(a -> workingServerInfoMap.put(a.getAssignmentRuleId(), serverDto));
        // rules refers to the passed list itself, so the in-place swaps done on update change that
        // list too.
        rules = assignmentRuleInfos;
        setGridItems(assignmentRuleInfos);
    }

    /**
     * Метод для заполнения сетки правилами назначения информационной базы.
     *
     * @param serverConfig модельный класс для хранения информации по подключению к консоли кластеров.
     * @param clusterId    идентификатор кластера.
     */
    public void fillGrid(ServerConfig serverConfig, UUID clusterId) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        // A null serverDto marks all-servers mode, which the add and refresh buttons check.
        this.serverDto = null;
        List<IAssignmentRuleInfo> assignmentRuleInfos = new ArrayList<>();
        workingServerInfoMap.clear();

        // Saved for the add button, which offers these servers when no single server is selected.
        List<WorkingServerDto> workingServerInfos = serverServiceHelper.getWorkingServers(serverConfig, clusterId);
        this.workingServerInfos = workingServerInfos;
        // Rules are concatenated in server order. Example: S1 with r1, r2 and S2 with r3 give
        // rules [r1, r2, r3], map r1→S1, r2→S1, r3→S2, numbered 1, 2, 3 across servers.
        workingServerInfos.forEach(w -> {
            List<IAssignmentRuleInfo> currentRules = serverServiceHelper
                                                             .getAssignmentRules(serverConfig, clusterId, w.getWorkingServerId());
            assignmentRuleInfos.addAll(currentRules);
            currentRules.forEach(a -> workingServerInfoMap.put(a.getAssignmentRuleId(), w));
        });

        rules = assignmentRuleInfos;
        setGridItems(assignmentRuleInfos);
    }

    @Override
    protected String setClassNameGenerator(IAssignmentRuleInfo i) {
        // No per-row CSS class name is generated.
        return null;
    }

    /**
     * Selection in this grid triggers no action.
     */
    @Override
    protected void addSelectionListener(SelectionEvent<Grid<IAssignmentRuleInfo>, IAssignmentRuleInfo> e) {
    }

    /**
     * Item clicks trigger no action; actions come only from the context menu.
     */
    @Override
    protected void addItemClickListener(ItemClickEvent<IAssignmentRuleInfo> e) {
    }

    @Override
    protected Map<String, ColumnPart> loadColumnsParts() {
        // LinkedHashMap keeps the put order for whoever iterates this map.
        Map<String, ColumnPart> columnsParts = new LinkedHashMap<>();

        columnsParts.put(UUID,
                new ColumnPart.ColumnPartBuilder<IAssignmentRuleInfo>(
                        s -> s.getAssignmentRuleId().toString())
                        .setFilter(new StringAdvancedFilter<>(s -> s.getAssignmentRuleId().toString()))
                        .setColumnTextAlign(ColumnTextAlign.END).build());
        // The number is worked out at render time as the rule's position in rules plus one, found
        // by a linear indexOf. The third rule shows 3, and the filter matches on the same value.
        columnsParts.put(NUMBER,
                new ColumnPart.ColumnPartBuilder<IAssignmentRuleInfo>(
                        s -> rules.indexOf(s) + 1)
                        .setFilter(new IntegerAdvancedFilter<>(s -> rules.indexOf(s) + 1))
                        .setColumnTextAlign(ColumnTextAlign.END).build());
        columnsParts.put(PRIORITY,
                new ColumnPart.ColumnPartBuilder<>(
                        IAssignmentRuleInfo::getPriority)
                        .setFilter(new IntegerAdvancedFilter<>(IAssignmentRuleInfo::getPriority))
                        .setColumnTextAlign(ColumnTextAlign.END).build());
        // The host comes from the server recorded for the rule id by fillGrid.
        columnsParts.put(SERVER,
                new ColumnPart.ColumnPartBuilder<IAssignmentRuleInfo>(
                        s -> workingServerInfoMap.get(s.getAssignmentRuleId()).getHostName())
                        .setFilter(new StringAdvancedFilter<>(s -> workingServerInfoMap
                                .get(s.getAssignmentRuleId()).getHostName()))
                        .build());
        // The raw object type is shown through convertObjectTypeValue, and the filter matches on
        // the converted text.
        columnsParts.put(OBJECT_TYPE,
                new ColumnPart.ColumnPartBuilder<IAssignmentRuleInfo>(
                        s -> convertObjectTypeValue(s.getObjectType()))
                        .setFilter(new StringAdvancedFilter<>(s -> convertObjectTypeValue(s.getObjectType())))
                        .build());
        columnsParts.put(RULE_TYPE,
                new ColumnPart.ColumnPartBuilder<IAssignmentRuleInfo>(
                        s -> getRuleTypeString(s.getRuleType()))
                        .setFilter(new StringAdvancedFilter<>(s -> getRuleTypeString(s.getRuleType())))
                        .build());
        // An empty infobase name is shown as «Для всех»; other names are shown as they are.
        columnsParts.put(INFOBASE_NAME,
                new ColumnPart.ColumnPartBuilder<IAssignmentRuleInfo>(
                        s -> convertValue(s.getInfoBaseName()))
                        .setFilter(new StringAdvancedFilter<>(s -> convertValue(s.getInfoBaseName())))
                        .build());
        // The additional parameter value is shown and filtered without conversion.
        columnsParts.put(APPLICATION_EXT,
                new ColumnPart.ColumnPartBuilder<>(
                        IAssignmentRuleInfo::getApplicationExt)
                        .setFilter(new StringAdvancedFilter<>(IAssignmentRuleInfo::getApplicationExt))
                        .build());
        return columnsParts;
    }

    /**
     * Метод, конвертирующий объект требования.
     *
     * @param objectType объект требования.
     * @return конвертированный объект требований.
     */
    private String convertObjectTypeValue(String objectType) {
        // An empty object type is shown as «Для всех». Any other value is looked up in
        // objectTypeMap, and a key that is not there gives null.
        if ("".equals(objectType)) {
            return "Для всех";
        }
        return objectTypeMap.get(objectType);
    }

    /**
     * Метод, заменяющий пустое значение на «Для всех».
     *
     * @param value исходное значение.
     * @return исходное значение или «Для всех», если оно пустое.
     */
    private String convertValue(String value) {
        if ("".equals(value)) {
            return "Для всех";
        }
        return value;
    }

    /**
     * Получение типа требований назначения вычислительного ресурса.
     *
     * @param ruleType тип требования.
     * @return тип требования в виде строки.
     */
    private String getRuleTypeString(int ruleType) {
        // Only 0 and 1 have their own labels; every other value, negative ones included, is shown
        // as «Назначать». For example, 2 gives «Назначать».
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
     * Метод для добавления контекстного меню с действиями над правилами назначения.
     */
    private void addMenuBarColumn() {

        GridContextMenu<IAssignmentRuleInfo> contextMenu = addContextMenuToGrid();

        // Opening the menu on a row selects that row.
        contextMenu.addGridContextMenuOpenedListener(e -> selectItem(e.getItem().get()));

        // Runs on every menu opening. A null item, when no row is under the pointer, returns false
        // so no menu is shown. Otherwise the items are rebuilt so their actions capture the
        // clicked rule and its server.
        contextMenu.setDynamicContentHandler(
                        ruleInfo -> {
                            if (ruleInfo == null) {
                                return false;
                            }
                            contextMenu.removeAll();
                            // The server is looked up once per opening and shared by all actions
                            // of this menu.
                            WorkingServerDto currentServerInfo = workingServerInfoMap
                                    .get(ruleInfo.getAssignmentRuleId());

                            ViewUtil.addItemsToContextMenu(
                                    contextMenu,
                                    new SettingsMenu<>(
                                            VaadinIcon.ANGLE_UP,
                                            "Повысить приоритет требования",
                                            e -> {
                                                // Raising priority asks the server to move the rule
                                                // to its current index minus one; the rule at index
                                                // 2 goes to 1. Only on success is a notification
                                                // shown and a position-changed event fired with the
                                                // server and rule ids; rules itself is not reordered
                                                // here.
                                                if (serverServiceHelper.updateAssignmentRule(serverConfig, clusterId,
                                                        currentServerInfo.getWorkingServerId(), ruleInfo, rules.indexOf(ruleInfo) - 1)) {
                                                    ViewUtil.showSuccessNotification("Приоритет требования назначения функциональности успешно повышен");
                                                    ComponentUtil.fireEvent(UI.getCurrent(),
                                                            new AssignmentRulePositionChangedEvent(this, false, clusterId,
                                                                    currentServerInfo.getWorkingServerId(), ruleInfo.getAssignmentRuleId(), serverConfig));
                                                }
                                            }
                                    ),
                                    new SettingsMenu<>(
                                            VaadinIcon.ANGLE_DOWN,
                                            "Понизить приоритет требования",
                                            e -> {
                                                // Lowering priority asks for the current index plus
                                                // one; the rule at index 1 goes to 2, with the same
                                                // success handling as raising.
                                                if (serverServiceHelper.updateAssignmentRule(serverConfig, clusterId,
                                                        currentServerInfo.getWorkingServerId(), ruleInfo, rules.indexOf(ruleInfo) + 1)) {
                                                    ViewUtil.showSuccessNotification("Приоритет требования назначения функциональности успешно понижен");
                                                    ComponentUtil.fireEvent(UI.getCurrent(),
                                                            new AssignmentRulePositionChangedEvent(this, false, clusterId,
                                                                    currentServerInfo.getWorkingServerId(), ruleInfo.getAssignmentRuleId(), serverConfig));
                                                }
                                            }
                                    ),
                                    new SettingsMenu<>(),
                                    new SettingsMenu<>(
                                            CustomIcon.EDIT,
                                            "Редактировать",
                                            e -> {
                                                // Editing loads the rule, its server and its current
                                                // index into the form before the dialog opens.
                                                assignmentRuleForm.bind(serverConfig, clusterId, currentServerInfo, ruleInfo, rules.indexOf(ruleInfo));
                                                ruleDialog.open();
                                            }
                                    ),
                                    new SettingsMenu<>(),
                                    new SettingsMenu<>(
                                            CustomIcon.DELETE,
                                            "Удалить",
                                            e -> {
                                                // A new confirmation dialog is built on each click,
                                                // so OK listeners do not pile up across deletions.
                                                messageDialog = new MessageDialog(
                                                        new MessageDialog.Message("Удалить требования назначения функциональности?"));

                                                messageDialog.getOkBtn().addClickListener(ev -> {
                                                    // The dialog closes and the deleted event fires only
                                                    // when unregistration succeeds; on failure the
                                                    // dialog stays open. rules is not changed here.
                                                    if (serverServiceHelper.unregAssignmentRule(serverConfig, clusterId,
                                                            currentServerInfo.getWorkingServerId(), ruleInfo.getAssignmentRuleId())) {
                                                        messageDialog.close();
                                                        ViewUtil.showSuccessNotification("Требования назначения функциональности успешно удалены");
                                                        ComponentUtil.fireEvent(UI.getCurrent(),
                                                                new AssignmentRuleDeletedEvent(this, false, clusterId,
                                                                        currentServerInfo.getWorkingServerId(), ruleInfo.getAssignmentRuleId(), serverConfig));
                                                    }
                                                });
                                                messageDialog.open();
                                            }
                                    )
                            );
                            // Returning true lets the rebuilt menu open.
                            return true;
                        });
    }

}
