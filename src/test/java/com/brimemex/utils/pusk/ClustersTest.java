/*
 * Karibu UI tests on the PuskTest fixture for the cluster part of the tree. Each test drives tree
 * selection, context menus and dialogs, then checks grids, tab texts, notifications, the tree, and
 * what helper reads back from config().
 */
package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.views.components.content.ClusterInfo;
import com.brimemex.utils.pusk.views.components.content.InfoBaseInfo;
import com.brimemex.utils.pusk.views.components.dialogs.DeleteClusterDialog;
import com.brimemex.utils.pusk.views.components.dialogs.DraggableDialog;
import com.brimemex.utils.pusk.views.components.forms.ClusterForm;
import com.brimemex.utils.pusk.views.components.grids.ClustersGrid;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import org.junit.jupiter.api.Test;

import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.LocatorJ.*;
import static org.junit.jupiter.api.Assertions.*;

/** B2 job 14 and B3: clusters */
class ClustersTest extends PuskTest {

    @Test // job 14
    void treeNodesOpenClusterListAndTabs() throws Exception {
        connected();
        select(at("Кластеры"));
        // The grid sits inside ClustersGrid, so two lookups are needed; one row stands for the
        // fixture's single cluster.
        assertEquals(1, _size(_get(_get(ClustersGrid.class), Grid.class)));
        select(cl());
        // Selecting the cluster node opens ClusterInfo with its sessions tab preselected; that
        // tab's text then holds the count 5 as a badge.
        assertTrue(_get(_get(ClusterInfo.class), Tab.class, s -> s.withLabel("Сеансы")).isSelected());
        assertTrue(_get(_get(ClusterInfo.class), Tab.class, s -> s.withLabel("Сеансы")).getElement().getTextRecursively().contains("5"));
        select(cl("Информационные базы", "zup"));
        // The infobase node opens InfoBaseInfo, and its sessions tab text contains 2.
        assertTrue(_get(_get(InfoBaseInfo.class), Tab.class, s -> s.withLabel("Сеансы")).getElement().getTextRecursively().contains("2"));
    }

    @Test // job 14: the count badge also goes to a tab with an icon and a label, and away again
    void badgeOnTabWithIconAndLabel() {
        Tab tab = new Tab(new Icon(VaadinIcon.USERS), new Span("Сеансы"));
        ViewUtil.setBadge(tab, 3);
        // A second setBadge replaces the first, so the text ends in 4, not 34.
        ViewUtil.setBadge(tab, 4);
        assertEquals("Сеансы4", tab.getElement().getTextRecursively());
        ViewUtil.deleteBadge(tab);
        // The icon adds no text, so only the label remains once the badge is gone.
        assertEquals("Сеансы", tab.getElement().getTextRecursively());
    }

    private void fillCluster(String name) {
        ClusterForm form = _get(ClusterForm.class);
        _setValue(_get(form, TextField.class, s -> s.withLabel("Имя кластера")), name);
        _setValue(_get(form, TextField.class, s -> s.withLabel("Компьютер")), "srv2");
        // The port goes into an IntegerField, so it is set as a number.
        _setValue(_get(form, IntegerField.class, s -> s.withLabel("IP Порт")), 2541);
    }

    @Test // job 15, with the central server login it needs
    void registerClusterAsksServerLoginAndAddsIt() throws Exception {
        connected();
        menu("Добавить кластер", at("Кластеры"));
        fillCluster("Новый");
        click(dialog(DraggableDialog.class, "Добавление нового кластера"), "Сохранить");
        // Saving opens the server authentication dialog; the success notice comes only after the
        // login below.
        dialog(DraggableDialog.class, "Аутентификация сервера");
        login("admin", "admin");
        assertTrue(notified("Кластер успешно добавлен"));
        assertNotNull(node(at("Кластеры", "Новый", "Информационные базы")));
    }

    @Test // job 15 after job 16 in the same session: the host and port of a new cluster can be filled in
    void registerClusterAfterEditingOne() throws Exception {
        connected();
        menu("Свойства", cl());
        // The edit dialog keeps its host field read-only, while fillCluster below sets that field
        // by label on the add form, so that state must not carry over.
        click(dialog(DraggableDialog.class, "Параметры кластера"), "Отмена");
        menu("Добавить кластер", at("Кластеры"));
        fillCluster("Новый");
        click(dialog(DraggableDialog.class, "Добавление нового кластера"), "Сохранить");
        login("admin", "admin");
        assertTrue(notified("Кластер успешно добавлен"));
    }

    @Test // job 15 checks
    void clusterFormRequiresItsFields() throws Exception {
        connected();
        menu("Добавить кластер", at("Кластеры"));
        click(dialog(DraggableDialog.class, "Добавление нового кластера"), "Сохранить");
        // Validation refuses an empty form, and the cluster count stays at one.
        assertTrue(notified("Проверьте корректность введенных данных"));
        assertEquals(1, helper.getClusters(config()).size());
    }

    @Test // job 16
    void editClusterRenamesItAndKeepsHostReadOnly() throws Exception {
        connected();
        select(cl());
        menu("Свойства", cl());
        DraggableDialog dialog = dialog(DraggableDialog.class, "Параметры кластера");
        // The host is read-only when editing, so only the name is changed.
        assertTrue(_get(dialog, TextField.class, s -> s.withLabel("Компьютер")).isReadOnly());
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("Имя кластера")), "Переименованный");
        click(dialog, "Сохранить");
        login("admin", "admin");
        assertTrue(notified("Кластер успешно изменен"));
        // The same CLUSTER key still finds the cluster, now under the new name, and the tree node
        // is renamed too.
        assertEquals("Переименованный", helper.getClusterInfo(config(), CLUSTER).getName());
        assertNotNull(node(at("Кластеры", "Переименованный")));
    }

    @Test // job 17
    void deleteClusterRemovesIt() throws Exception {
        connected();
        menu("Удалить кластер", cl());
        click(_get(DeleteClusterDialog.class), "Удалить");
        assertTrue(notified("Кластер успешно удален"));
        assertTrue(helper.getClusters(config()).isEmpty());
        // The removal shows both in the config and as an empty Clusters node in the tree.
        assertTrue(tree().getTreeData().getChildren(node(at("Кластеры"))).isEmpty());
    }

    @Test // job 18
    void applyAssignmentRules() throws Exception {
        connected();
        select(cl());
        // The full variant is chosen from the cluster's context menu.
        menu("Применить требования назначения функциональности (полное)", cl());
        assertTrue(notified("Требования назначения функциональности успешно применены"));
    }
}
