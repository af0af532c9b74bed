/*
 * Drives the working-process, working-server, assignment-rule, cluster-manager, cluster-service
 * and infobase-search views through Karibu-Testing, which runs Vaadin server-side with no browser.
 * Each test starts from connected() and reaches views by tree selection or context menus, then
 * fills fields, clicks buttons and checks notifications. Results are checked twice: once in the UI
 * (grids, forms, tree) and once through helper with config() and CLUSTER. The assertions assume
 * fixed starting data: two working processes, one working server "localhost" with one assignment
 * rule, one cluster manager and two cluster services.
 */
package com.brimemex.utils.pusk;

import com._1c.v8.ibis.admin.AssignmentRuleInfo;
import com._1c.v8.ibis.admin.IAssignmentRuleInfo;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.components.InfoBaseMenuSearch;
import com.brimemex.utils.pusk.views.components.content.ClusterManagerInfo;
import com.brimemex.utils.pusk.views.components.content.WorkingProcessList;
import com.brimemex.utils.pusk.views.components.content.WorkingServerInfo;
import com.brimemex.utils.pusk.views.components.content.WorkingServerList;
import com.brimemex.utils.pusk.views.components.dialogs.DeleteWorkingServerDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.dialogs.MessageDialog;
import com.brimemex.utils.pusk.views.components.forms.WorkingProcessForm;
import com.brimemex.utils.pusk.views.components.forms.WorkingServerForm;
import com.brimemex.utils.pusk.views.components.grids.AssignmentRulesGrid;
import com.brimemex.utils.pusk.views.components.grids.ClusterManagersGrid;
import com.brimemex.utils.pusk.views.components.grids.ClusterServicesGrid;
import com.brimemex.utils.pusk.views.model.treeItem.TreeItem;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.github.mvysny.kaributesting.v10.GridKt.*;
import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;

/** B6 and B7: working processes and servers, assignment rules, cluster managers and services, infobase search */
class WorkingServersTest extends PuskTest {

    @Test // jobs 30 and 31; the list shows the server reaction it sorts and filters by, as the details do
    void workingProcessListAndDetails() throws Exception {
        connected();
        select(cl("Рабочие процессы"));
        Grid<Object> grid = grid(WorkingProcessList.class);
        assertEquals(2, _size(grid));
        // _getFormattedRow returns cells in column order, so indexOf on the column found by key
        // turns the key into a position. The details check below compares this value with process
        // PID 4188, so row 0 must be that process.
        String reaction = _getFormattedRow(grid, 0).get(grid.getColumns().indexOf(grid.getColumnByKey("Реакция сервера")));
        select(cl("Рабочие процессы", "localhost:1560 PID:4188"));
        // Both fields are looked up by label inside the details form, so any label change has to
        // be made here too.
        assertEquals("4188", _get(_get(WorkingProcessForm.class), TextField.class, s -> s.withLabel("PID процесса ОС")).getValue());
        assertEquals(_get(_get(WorkingProcessForm.class), TextField.class, s -> s.withLabel("Реакция сервера")).getValue(), reaction);
    }

    @Test // job 32
    void workingServerListAndDetails() throws Exception {
        connected();
        select(cl("Рабочие серверы"));
        // After selecting the one server, its details grid shows the single rule that server
        // starts with.
        assertEquals(1, _size(grid(WorkingServerList.class)));
        select(cl("Рабочие серверы", "localhost"));
        assertEquals(1, _size(grid(AssignmentRulesGrid.class)));
    }

    /**
     * Connects, opens the add-server form from the servers node's context menu, and fills only
     * description and computer, leaving every other field at its default. Nothing is saved here:
     * callers either save as is or break fields first.
     */
    private WorkingServerForm newWorkingServer() throws Exception {
        connected();
        select(cl());
        menu("Добавить рабочий сервер", cl("Рабочие серверы"));
        WorkingServerForm form = _get(WorkingServerForm.class);
        _setValue(_get(form, TextField.class, s -> s.withLabel("Описание сервера")), "Второй");
        _setValue(_get(form, TextField.class, s -> s.withLabel("Компьютер")), "srv2");
        return form;
    }

    @Test // job 33
    void addWorkingServer() throws Exception {
        WorkingServerForm form = newWorkingServer();
        // These are the form's default values, since newWorkingServer leaves both fields
        // untouched.
        assertEquals(1540, _get(form, IntegerField.class, s -> s.withLabel("IP Порт")).getValue());
        assertEquals("1560:1591", _get(form, TextField.class, s -> s.withLabel("Диапазоны IP портов")).getValue());
        // The Save button is in the form's parent (the dialog), not in the form; orElseThrow fails
        // fast if the form is not attached.
        click(form.getParent().orElseThrow(), "Сохранить");
        assertTrue(notified("Рабочий сервер успешно добавлен"));
        // The count goes from 1 to 2 because the new server joins "localhost".
        assertEquals(2, helper.getWorkingServers(config(), CLUSTER).size());
        // The tree labels the new node with the description "Второй", not with the host "srv2".
        assertNotNull(node(cl("Рабочие серверы", "Второй")));
    }

    @Test // job 33 checks
    void workingServerFormChecksPortAndRanges() throws Exception {
        WorkingServerForm form = newWorkingServer();
        // Port 0 fails the non-zero check, and a dash-separated range fails the format check that
        // the colon default "1560:1591" passes.
        _setValue(_get(form, IntegerField.class, s -> s.withLabel("IP Порт")), 0);
        _setValue(_get(form, TextField.class, s -> s.withLabel("Диапазоны IP портов")), "1560-1591");
        click(form.getParent().orElseThrow(), "Сохранить");
        assertTrue(notified("Проверьте корректность введенных данных"));
        assertEquals("Изменения не сохранены! Для порта укажите значение, не равное нулю",
                _get(form, IntegerField.class, s -> s.withLabel("IP Порт")).getErrorMessage());
        assertEquals("Неверный формат", _get(form, TextField.class, s -> s.withLabel("Диапазоны IP портов")).getErrorMessage());
        // The count stays at 1, which shows a failed check saves nothing.
        assertEquals(1, helper.getWorkingServers(config(), CLUSTER).size());
    }

    @Test // job 34
    void deleteWorkingServer() throws Exception {
        connected();
        select(cl());
        // Deleting the only server must empty both the backend list and the servers node in the
        // tree.
        menu("Удалить рабочий сервер", cl("Рабочие серверы", "localhost"));
        click(_get(DeleteWorkingServerDialog.class), "Удалить");
        assertTrue(notified("Рабочий сервер успешно удален"));
        assertTrue(helper.getWorkingServers(config(), CLUSTER).isEmpty());
        assertTrue(tree().getTreeData().getChildren(node(cl("Рабочие серверы"))).isEmpty());
    }

    private WorkingServerDto central() {
        // Takes the first entry of the server list; with the starting data that is "localhost".
        return helper.getWorkingServers(config(), CLUSTER).get(0);
    }

    @Test // job 35
    void addAssignmentRule() throws Exception {
        connected();
        select(cl());
        menu("Добавить требования назначения функциональности", cl("Рабочие серверы", "localhost"));
        // The dialog is saved with its default fields, which is enough to register one rule.
        click(dialog(DraggableDialog.class, "Требование назначения функциональности"), "Сохранить");
        assertTrue(notified("Функциональные требования успешно добавлены"));
        // One starting rule plus the new one gives 2.
        assertEquals(2, helper.getAssignmentRules(config(), CLUSTER, central().getWorkingServerId()).size());
    }

    @Test // job 35 from the cluster's rules grid after an edit there: the rule goes to the server picked in the form
    @SuppressWarnings("unchecked")
    void addAssignmentRuleToPickedServer() throws Exception {
        // A second server is saved first so that the rule form's "Сервер" combo box can offer it.
        click(newWorkingServer().getParent().orElseThrow(), "Сохранить");
        WorkingServerDto second = helper.getWorkingServers(config(), CLUSTER).stream()
                .filter(s -> "srv2".equals(s.getHostName())).findFirst().orElseThrow();
        select(cl("Требования назначения функциональности"));
        Grid<IAssignmentRuleInfo> grid = grid(AssignmentRulesGrid.class);
        // The edit dialog is opened and cancelled before adding, so that the add dialog starts
        // after an edit.
        menu(menuOf(grid), _get(grid, 0), "Редактировать");
        DraggableDialog dialog = dialog(DraggableDialog.class, "Требование назначения функциональности");
        click(dialog, "Отмена");
        click(_get(AssignmentRulesGrid.class), "Добавить");
        // The same dialog reference is used after Cancel and "Добавить", so the grid is expected
        // to reuse one DraggableDialog for editing and adding.
        _setValue(_get(dialog, ComboBox.class, s -> s.withLabel("Сервер")), second);
        click(dialog, "Сохранить");
        // srv2 starts with no rules, so exactly 1 shows the rule went to the picked server and not
        // to "localhost".
        assertEquals(1, helper.getAssignmentRules(config(), CLUSTER, second.getWorkingServerId()).size());
    }

    @Test // job 36
    void deleteAssignmentRuleFromGrid() throws Exception {
        connected();
        select(cl("Требования назначения функциональности"));
        Grid<IAssignmentRuleInfo> grid = grid(AssignmentRulesGrid.class);
        // The context menu is opened on row 0, and the deletion only happens after the
        // MessageDialog confirmation.
        menu(menuOf(grid), _get(grid, 0), "Удалить");
        click(_get(MessageDialog.class), "Удалить");
        assertTrue(notified("Требования назначения функциональности успешно удалены"));
        // The first server's list ends up empty, so the deleted grid row was its only rule.
        assertTrue(helper.getAssignmentRules(config(), CLUSTER, central().getWorkingServerId()).isEmpty());
    }

    @Test // job 36: "Обновить" shows the rules added meanwhile, numbered and with their server
    void refreshShowsNewRules() throws Exception {
        connected();
        select(cl("Требования назначения функциональности"));
        // The rule is registered through helper at position 1, bypassing the UI, so the grid does
        // not show it until refreshed.
        helper.regAssignmentRule(config(), CLUSTER, central().getWorkingServerId(), new AssignmentRuleInfo(), 1);
        click(_get(AssignmentRulesGrid.class), "Обновить");
        Grid<IAssignmentRuleInfo> grid = grid(AssignmentRulesGrid.class);
        assertEquals(2, _size(grid));
        // subList(1, 4) skips the first cell and takes cells 1 to 3 of the second row: its number
        // "2", then "0", then the server name.
        assertEquals(List.of("2", "0", "localhost"), _getFormattedRow(grid, 1).subList(1, 4));
    }

    @Test // job 37
    void clusterManagersListAndDetails() throws Exception {
        connected();
        select(cl("Менеджеры кластера"));
        assertEquals(1, _size(grid(ClusterManagersGrid.class)));
        // The manager node is labelled host:port, PID and "Главный"; its details grid then holds
        // two rows.
        select(cl("Менеджеры кластера", "localhost:1541 PID:4120 Главный"));
        assertEquals(2, _size(grid(ClusterManagerInfo.class)));
    }

    @Test // job 38, with the right-click on a row that once failed (filter menu item absent without header filters)
    void clusterServicesList() throws Exception {
        connected();
        select(cl("Сервисы кластера"));
        Grid<Object> grid = grid(ClusterServicesGrid.class);
        assertEquals(2, _size(grid));
        // There is no assertion here: the test passes when opening the row's context menu throws
        // nothing.
        ContextMenuKt.setOpened(menuOf(grid), true, _get(grid, 0)); // right-click on a row
    }

    @Test // job 39
    @SuppressWarnings("unchecked")
    void infobaseSearchSelectsTheFoundInfobase() throws Exception {
        connected();
        // the cell component the tree renders for the "Информационные базы" node
        Component cell = ((ComponentRenderer<Component, TreeItem>) tree().getColumns().get(0).getRenderer())
                .createComponent(node(cl("Информационные базы")));
        List<Icon> icons = _find(cell, Icon.class);
        // The last icon in that cell opens the search menu, and menuOf returns its
        // InfoBaseMenuSearch content.
        InfoBaseMenuSearch search = menuOf(icons.get(icons.size() - 1), InfoBaseMenuSearch.class);
        _setValue(_get(search, TextField.class, s -> s.withLabel("Инфобаза")), "ZU");
        // "ZU" finds nothing while "zu" below finds "zup", so these assertions expect a
        // case-sensitive match.
        assertTrue(_get(search, Span.class, s -> s.withText("Ничего не найдено")).isVisible());
        _setValue(_get(search, TextField.class, s -> s.withLabel("Инфобаза")), "zu");
        ListBox<TreeItem> found = _get(search, ListBox.class);
        // Choosing a node in the results list must select the same node in the tree, which is
        // checked through the tree's first selected item.
        _setValue(found, node(cl("Информационные базы", "zup")));
        assertEquals(node(cl("Информационные базы", "zup")), tree().getSelectedItems().iterator().next());
    }
}
